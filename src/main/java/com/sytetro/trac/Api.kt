/*
 * Wraps the server's device endpoints (bind, status, telemetry upload, ACK lookup) in plain
 * HttpURLConnection calls that never throw to the caller. Each public method builds a URL and
 * optional body and hands them to request together with a parse lambda. request rejects plain http
 * addresses, sends the request and reads the body through readBody, then either runs parse on a
 * 2xx response or maps the failure to an ApiError wrapped in Outcome.Fail. bind and status share
 * pickTime to read race time windows from several alias keys, and upload and fetchAck share
 * parseAck. The only shared state is the JVM-wide connection properties set once in the object's
 * initializer.
 */
package com.sytetro.trac

import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * 服务器 API 客户端（HttpURLConnection，无第三方依赖）。
 *
 * 端点：
 * - `POST {base}/api/device/bind`                     body {code, device_id} → 绑定
 * - `GET  {base}/api/device/status`                   → 绑定/赛程状态
 * - `POST {base}/api/v1/device/telemetry`             body = STUP v1 协议包 → 上传
 * - `GET  {base}/api/v1/device/telemetry-ack?deviceEpoch=N` → 补查某会话最新 ack
 *
 * 所有请求都经 [request]：10s 连接超时 / 15s 读超时，不跟随重定向，拒绝 http 明文地址。
 */
object Api {

    private const val TAG = "SyteTro"
    /**
     * Sent as the Content-Type of upload, whose body is the raw binary packet rather than JSON.
     */
    private const val CONTENT_TYPE_STUP = "application/vnd.sytetro.upload-v1"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Limits error bodies only: readBody keeps reading chunks while the running total stays at or
     * below this many bytes, while success bodies have no limit.
     */
    private const val MAX_ERROR_BODY = 1024

    /**
     * Runs once, on first access to Api and so before any request, setting process-wide properties
     * that also affect every other HttpURLConnection user in the app.
     */
    init {
        System.setProperty("http.keepAlive", "true")
        System.setProperty("http.maxConnections", "5")
    }

    /** 统一错误类型。 */
    data class ApiError(val http: Int, val code: String, val message: String)

    /** 成功/失败封装。 */
    sealed class Outcome<out T> {
        /**
         * Carries the value returned by the parse lambda of a 2xx response.
         */
        data class Ok<T>(val value: T) : Outcome<T>()
        /**
         * Being Outcome<Nothing> and with T declared out, a Fail can be returned from any
         * Outcome<T> function without a cast.
         */
        data class Fail(val error: ApiError) : Outcome<Nothing>()
    }

    /** 绑定响应（binding + race 摘要）。 */
    data class BindInfo(
        val bindingId: String,
        val token: String,  // device_token
        val boatName: String,
        val sailNo: String,
        val raceName: String,
        val venue: String,
        val roundName: String,
        val roundStatus: String,
        val raceStartMs: Long,   // 开始时间（毫秒时间戳），未知为 0
        val raceEndMs: Long,     // 结束时间，同上
        val raceId: String = "", // 赛事 id（race 存在时取 race.id，否则用 race_id）
        val liveUrl: String = "", // 实时地图页地址（响应 live_url 或 race.live_url）
        val groupName: String = "", // 组别/级别（响应 team.group_name 等；空串=未设置）
    )

    /** ACK 响应。 */
    data class Ack(
        val deviceEpoch: Int,
        val acceptedSeq: Long,
        val durableSeq: Long,
        val clientSyncTs: Long,
        val recommendedIntervalMs: Long,
        val pointsProcessed: Int,
    )

    /** 设备绑定状态对齐响应（GET /api/device/status）。 */
    data class StatusInfo(
        val bindingActive: Boolean,
        val roundStatus: String,
        val raceStatus: String,
        val roundName: String,
        val boatName: String,
        val sailNo: String,
        val raceName: String,
        val venue: String,
        val raceStartMs: Long,
        val raceEndMs: Long,
        val raceId: String = "", // 赛事 id（race.id；race 为空时回退 race_id）
        val liveUrl: String = "", // 实时地图页（response.live_url 或 race.live_url）
    )

    /**
     * 绑定：POST {base}/api/device/bind  body {code, device_id}
     *
     * - code 会 trim + 大写。
     *
     * @param baseUrl 服务器地址（无尾斜杠）
     * @param code 绑定码
     * @param deviceId 设备 id
     */
    fun bind(baseUrl: String, code: String, deviceId: String): Outcome<BindInfo> {
        /**
         * Normalises user input, for example " ab12 " becomes "AB12". uppercase() is
         * locale-invariant, so the result does not depend on the device language.
         */
        val cleaned = code.trim().uppercase()
        val body = JSONObject()
            .put("code", cleaned)
            .put("device_id", deviceId)
            .toString()
        /**
         * Token is null, so no Authorization header is sent; the device token only exists after
         * this call succeeds.
         */
        return request(
            method = "POST",
            url = "$baseUrl/api/device/bind",
            token = null,
            contentType = "application/json",
            body = body.toByteArray(Charsets.UTF_8),
            parse = { resp ->
                val json = JSONObject(resp)
                if (!json.optBoolean("success", false)) {
                    // request catches any exception thrown inside parse and returns BAD_RESPONSE
                    // with the 2xx code. This includes this one and the JSONException from
                    // getString when binding_id or device_token is missing.
                    throw IllegalStateException("服务端返回 success=false")
                }
                val team = json.optJSONObject("team")
                val race = json.optJSONObject("race")
                val round = json.optJSONObject("round")
                // 赛事 id：race 对象存在时取 race.id，否则用顶层 race_id；liveUrl 顶层为空白时取 race.live_url
                val raceId = race?.optString("id", "")
                    ?: json.optString("race_id", "")
                val liveUrl = json.optString("live_url", "").ifBlank {
                    race?.optString("live_url", "") ?: ""
                }
                // 组别/级别字段兼容：依次尝试 group_name / groupName / class_name / className；
                // 字符串 "default" 统一视为未设置（空串）
                val rawGroup = team?.optString("group_name", "")
                    ?.ifBlank { team.optString("groupName", "") }
                    ?.ifBlank { team.optString("class_name", "") }
                    ?.ifBlank { team.optString("className", "") }
                    ?: ""
                val groupName = if (rawGroup.trim().equals("default", ignoreCase = true)) "" else rawGroup.trim()
                BindInfo(
                    bindingId = json.getString("binding_id"),
                    token = json.getString("device_token"),
                    boatName = team?.optString("name", "") ?: "",
                    sailNo = team?.optString("sail_no", "") ?: "",
                    raceName = race?.optString("name", "") ?: "",
                    venue = race?.optString("venue_name", "") ?: "",
                    roundName = round?.optString("name", "") ?: "",
                    roundStatus = round?.optString("status", "") ?: "",
                    raceStartMs = pickTime(race, json, "recording_start_at", "start_time", "starts_at", "start_at", "startTime", "race_start_time"),
                    raceEndMs = pickTime(race, json, "recording_end_at", "end_time", "ends_at", "end_at", "endTime", "race_end_time"),
                    raceId = raceId,
                    liveUrl = liveUrl,
                    groupName = groupName,
                )
            },
        )
    }

    /**
     * GET /api/device/status：绑定后拉取赛程/绑定状态。
     *
     * 字段解析兼容 bind 的同一套多别名（race/round/team）+ 时间窗解析。
     */
    fun status(baseUrl: String, token: String): Outcome<StatusInfo> {
        // Unlike bind, this sends the device token as a Bearer header.
        val url = "$baseUrl/api/device/status"
        return request(
            method = "GET",
            url = url,
            token = token,
            contentType = null,
            body = null,
            parse = { resp ->
                val json = JSONObject(resp)
                val binding = json.optJSONObject("binding")
                val team = json.optJSONObject("team")
                val race = json.optJSONObject("race")
                val round = json.optJSONObject("round")
                // 赛事 id：race 对象存在时取 race.id，否则用顶层 race_id；liveUrl 顶层为空白时取 race.live_url
                val raceId = race?.optString("id", "")
                    ?: json.optString("race_id", "")
                val liveUrl = json.optString("live_url", "").ifBlank {
                    // raceName and venue below fall back to top-level race_name and venue_name
                    // only when the race object is absent. A race object without those keys yields
                    // empty strings instead.
                    race?.optString("live_url", "") ?: ""
                }
                StatusInfo(
                    bindingActive = binding?.optBoolean("is_active", false) ?: false,
                    roundStatus = round?.optString("status", "") ?: "",
                    raceStatus = race?.optString("status", "") ?: "",
                    roundName = round?.optString("name", "") ?: "",
                    boatName = team?.optString("name", "") ?: "",
                    sailNo = team?.optString("sail_no", "") ?: "",
                    raceName = race?.optString("name", "") ?: json.optString("race_name", ""),
                    venue = race?.optString("venue_name", "") ?: json.optString("venue_name", ""),
                    raceStartMs = pickTime(race, json, "recording_start_at", "start_time", "starts_at", "start_at", "startTime", "race_start_time"),
                    raceEndMs = pickTime(race, json, "recording_end_at", "end_time", "ends_at", "end_at", "endTime", "race_end_time"),
                    raceId = raceId,
                    liveUrl = liveUrl,
                )
            },
        )
    }

    /**
     * 上传：POST {base}/api/v1/device/telemetry  body=STUP v1 包
     *
     * Content-Type: application/vnd.sytetro.upload-v1（二进制）。
     * 通过 [request] 发送。
     * 2xx → 解析 ACK；网络/超时 → Outcome.Fail。
     */
    fun upload(baseUrl: String, token: String, packet: ByteArray): Outcome<Ack> {
        // The packet is written unchanged, so the caller must have built the complete protocol
        // packet before calling.
        return request(
            method = "POST",
            url = "$baseUrl/api/v1/device/telemetry",
            token = token,
            contentType = CONTENT_TYPE_STUP,
            body = packet,
            parse = { resp -> parseAck(resp) },
        )
    }

    /**
     * 补查 ACK：GET {base}/api/v1/device/telemetry-ack?deviceEpoch=N
     *
     * Bearer token 鉴权（用 [request] 发送）。
     * 2xx → 解析 ACK；网络失败或 4xx/5xx → Outcome.Fail。
     */
    fun fetchAck(baseUrl: String, token: String, epoch: Int): Outcome<Ack> {
        // epoch is an Int, so interpolating it into the query string needs no escaping.
        return request(
            method = "GET",
            url = "$baseUrl/api/v1/device/telemetry-ack?deviceEpoch=$epoch",
            token = token,
            contentType = null,
            body = null,
            parse = { resp -> parseAck(resp) },
        )
    }

    // ---- 内部 helper（私有方法，不外露）----

    /** 按候选字段取时间戳：支持 ms 数值 / 秒数值 / ISO8601 字符串，解析失败跳过该字段。 */
    private fun pickTime(race: JSONObject?, root: JSONObject, vararg keys: String): Long {
        // Scans the race object before the root, so any matching key in race wins over every key
        // in root. Within each object, keys are tried in the order given.
        for (json in listOfNotNull(race, root)) {
            for (k in keys) {
                // Keys that are absent are skipped, so the sentinel below is only compared for
                // keys that exist.
                if (!json.has(k)) continue
                // Long.MIN_VALUE marks a value that could not be read as a number, for example an
                // ISO date string. That case falls through to the string branch.
                val numeric = json.optLong(k, Long.MIN_VALUE)
                if (numeric != Long.MIN_VALUE) {
                    // 粗略位数判断秒/毫秒（10~12 位数值视为秒时间戳）
                    val ms = if (numeric in 1_000_000_000L..999_999_999_999L) numeric * 1000L else numeric
                    // Zero or negative numbers are not accepted here and fall through to the
                    // string attempt on the same key.
                    if (ms > 0) return ms
                }
                val str = json.optString(k, "")
                if (str.isNotBlank()) {
                    val parsed = TimeFmt.parseIso(str)
                    // Only a positive result from TimeFmt.parseIso counts as a match; otherwise
                    // the next key is tried.
                    if (parsed > 0) return parsed
                }
            }
        }
        // 0 means no usable time was found, matching the "unknown is 0" convention in BindInfo.
        return 0L
    }

    /** 解析 ACK 响应体（snake_case / camelCase 多别名容错）。 */
    private fun parseAck(resp: String): Ack {
        // Logs the whole body at info level before parsing, so it appears even when parsing then
        // fails.
        Log.i(TAG, "STUP ACK 原始响应 Body: $resp")
        val json = JSONObject(resp)
        // The first alias that exists wins even if its value is not numeric, in which case the
        // result is 0 and later aliases are not tried. A field missing under every alias also
        // reads as 0.
        fun JSONObject.optLongMulti(vararg keys: String): Long {
            for (k in keys) if (has(k)) return optLong(k, 0)
            return 0
        }

        fun JSONObject.optIntMulti(vararg keys: String): Int {
            for (k in keys) if (has(k)) return optInt(k, 0)
            return 0
        }

        // deviceEpoch is read as a Long and narrowed with toInt, so values outside Int range wrap.
        return Ack(
            deviceEpoch = json.optLongMulti("device_epoch", "deviceEpoch").toInt(),
            acceptedSeq = json.optLongMulti("accepted_seq", "acceptedSeq"),
            durableSeq = json.optLongMulti("durable_seq", "durableSeq"),
            clientSyncTs = json.optLongMulti("client_sync_ts", "clientSyncTs"),
            recommendedIntervalMs = json.optLongMulti("recommended_interval_ms", "recommendedIntervalMs"),
            pointsProcessed = json.optIntMulti("points_processed", "pointsProcessed"),
        )
    }

    /**
     * 通用请求执行器（GET/POST 均用此 helper）。
     *
     * - 每请求 openConnection，Connection: Keep-Alive
     * - connectTimeout 10s / readTimeout 15s
     * - http 明文地址 → HTTPS_REQUIRED；网络异常 → NETWORK_ERROR（并断开连接）
     * - 2xx 响应交给 parse，解析异常 → BAD_RESPONSE
     */
    private inline fun <T> request(
        method: String,
        url: String,
        token: String?,
        contentType: String?,
        body: ByteArray?,
        parse: (String) -> T,
    ): Outcome<T> {
        // A malformed URL yields "" and passes this check. The URL constructor below then throws
        // MalformedURLException, an IOException, which becomes NETWORK_ERROR.
        val protocol = runCatching { URL(url).protocol }.getOrDefault("")
        if (protocol == "http") {
            return Outcome.Fail(ApiError(0, "HTTPS_REQUIRED", "发布版只允许 HTTPS 服务器地址"))
        }
        // Declared outside try so the IOException handler can still reach the connection.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx response reaches the error branch and is
                // returned as a failure with that code.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "SyteTro-Android/1.0")
                setRequestProperty("Connection", "Keep-Alive")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (contentType != null) setRequestProperty("Content-Type", contentType)
                // doOutput must be set before outputStream is requested, or writing the body
                // fails.
                if (body != null) {
                    doOutput = true
                    doInput = true
                }
            }
            if (body != null) {
                // Closing the stream via use completes the body before responseCode is read.
                conn.outputStream.use { it.write(body) }
            }
            // Reading responseCode performs the exchange and throws IOException on connect or read
            // timeouts and network errors.
            val code = conn.responseCode
            val resp = readBody(conn, code)
            if (code in 200..299) {
                try {
                    // Because request is inline, the parse lambda is inlined here. Any Exception
                    // it throws, not only JSONException, becomes BAD_RESPONSE.
                    Outcome.Ok(parse(resp))
                } catch (e: Exception) {
                    Log.w(TAG, "解析响应失败($code): ${e.message}")
                    Outcome.Fail(ApiError(code, "BAD_RESPONSE", "响应解析失败: ${e.message}"))
                }
            } else {
                // 错误响应：取服务端 code/message，message 取不到时用响应体前 200 字
                val errCode = runCatching { JSONObject(resp).optString("code", "") }.getOrDefault("")
                // Falls back to the first 200 characters only when the body is not JSON. A JSON
                // body without "message" yields "".
                val errMsg = runCatching { JSONObject(resp).optString("message", "") }.getOrDefault(resp.take(200))
                Log.w(TAG, "$method $url -> HTTP $code [$errCode] $errMsg")
                // The real HTTP status is kept so callers can tell 401, 404 and 5xx apart from
                // network failures, which use 0.
                Outcome.Fail(ApiError(code, errCode, errMsg))
            }
        } catch (e: IOException) {
            // Disconnects only on failure. Successful connections are left open so keep-alive can
            // reuse the socket.
            conn?.disconnect()
            Log.w(TAG, "网络异常: ${e.javaClass.simpleName}: ${e.message}")
            // http 0 signals that no HTTP status was received.
            Outcome.Fail(ApiError(0, "NETWORK_ERROR", e.message ?: "网络错误"))
        }
    }

    /** 读取响应体：2xx 走 inputStream，否则 errorStream（错误响应最多读 MAX_ERROR_BODY 字节防 OOM）；读取异常返回空串。 */
    private fun readBody(conn: HttpURLConnection, code: Int): String {
        // Read errors return "". For a 2xx response, parse then receives an empty string, and JSON
        // parsing fails with BAD_RESPONSE.
        return try {
            // errorStream can be null when the server sent no body, which yields "".
            val stream: InputStream = if (code in 200..299) conn.inputStream else conn.errorStream ?: return ""
            ByteArrayOutputStream().use { baos ->
                stream.use {
                    val buf = ByteArray(2048)
                    var total = 0
                    while (true) {
                        val n = it.read(buf)
                        if (n < 0) break
                        // Example for an error response: reads of 600 and then 600 bytes give a
                        // running total of 1200. The second chunk is dropped, so 600 bytes are
                        // kept.
                        total += n
                        // 错误响应最多读 1KB 防 OOM；成功响应不设上限
                        if (total > MAX_ERROR_BODY && code !in 200..299) break
                        baos.write(buf, 0, n)
                    }
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                String(baos.toByteArray(), StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            ""
        }
    }
}

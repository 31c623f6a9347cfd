/*
 * Wraps the device endpoints of the v2 HTTP API as blocking calls that return an Outcome instead
 * of throwing. Each public method builds a JSON or binary body and passes it, with the URL and
 * headers, to request. request adds the bearer token, runs exchange on a fresh HttpURLConnection,
 * then feeds a 2xx body to an endpoint parser or a non-2xx body to failure. Network exceptions and
 * parse exceptions are turned into Fail values with negative status codes. Every call except bind
 * sends a token. No mutable state is kept between calls, and network I/O runs on the calling
 * thread.
 */
package com.sytetro.trac

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiV2 {
    private const val TAG = "SurgeTrackV2"
    /**
     * Connecting may take up to 10 s and each read up to 30 s before the call fails as an
     * IOException, which request reports as NETWORK_ERROR.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 30_000

    /**
     * Fail is an Outcome<Nothing>, so the same Fail value fits any Outcome<T> thanks to the out
     * variance.
     */
    sealed class Outcome<out T> {
        data class Ok<T>(val value: T) : Outcome<T>()
        data class Fail(val error: ApiError) : Outcome<Nothing>()
    }

    /**
     * http is the HTTP status, or -1 for an IOException and -2 for any other exception thrown
     * while sending or parsing. code is either the server's own code or HTTP_<status>.
     */
    data class ApiError(val http: Int, val code: String, val message: String)

    /**
     * parseBind requires protocolVersion, bindingId, bindingVersion, deviceToken and expiresAtMs.
     * Every other field falls back to the defaults below when the response leaves it out.
     */
    data class BindResultV2(
        val protocolVersion: Int,
        val bindingId: String,
        val bindingVersion: Int,
        val deviceToken: String,
        val expiresAtMs: Long,
        val streamId: String,
        val eventId: String,
        val boatId: String,
        val boatName: String = "",
        val sailNo: String = "",
        val eventName: String = "",
        val eventState: String = "SCHEDULED",
        val startTimeMs: Long = 0L,
        val endTimeMs: Long = 0L,
        val liveUrl: String = "",
        val role: String = "primary",
        val recommendedIntervalMs: Long = 10_000L,
        val groupName: String = ""
    )

    /**
     * startAtMs and endAtMs are null when the key is missing or holds JSON null.
     */
    data class CollectionPolicy(
        val revision: Int,
        val enabled: Boolean,
        val startAtMs: Long?,
        val endAtMs: Long?
    )

    /**
     * Built by parseStatus, which tolerates missing keys, so every field has a value even when the
     * response body is {}.
     */
    data class StatusResultV2(
        val protocolVersion: Int,
        val bindingId: String,
        val bindingVersion: Int,
        val eventId: String,
        val boatId: String,
        val expiresAtMs: Long,
        val serverTimeMs: Long,
        val collectionPolicy: CollectionPolicy,
        val uploadEnabled: Boolean,
        val eventStatus: String,
        val eventState: String = "LIVE",
        val startTimeMs: Long = 0L,
        val endTimeMs: Long = 0L,
        val action: String? = null
    )

    /**
     * Filled leniently by parseBatchAck: an empty object {} yields ok=false with status
     * "COMMITTED", so matches still rejects it.
     */
    data class BatchAckV2(
        val ok: Boolean,
        val status: String,
        val batchId: String,
        val batchSeq: Int,
        val action: String? = null,
        val rejected: Set<Long> = emptySet(),
        val rejectedReasons: Map<Long, String> = emptyMap(),
        val streamId: String = "",
        val bodySha256: String = ""
    ) {
        /**
         * Accepts only the receipt of this very batch: committed, same batch id and sequence,
         * every rejected seq among the batch's points, and the stream id and body SHA-256 wherever
         * the receipt carries them (the stream id only when one is stored to compare with).
         */
        fun matches(streamId: String, batchId: String, packetSequence: Int, bytes: ByteArray, pointSequences: List<Long>): Boolean =
            ok && status == "COMMITTED" && this.batchId == batchId && batchSeq == packetSequence &&
                pointSequences.containsAll(rejected) &&
                (this.streamId.isBlank() || streamId.isBlank() || this.streamId == streamId) &&
                (bodySha256.isBlank() || bodySha256.equals(StageContract.sha256(bytes), ignoreCase = true))
    }

    /**
     * Every field is required by parseReceipt. rawJson holds the response body exactly as
     * received.
     */
    data class AckReceiptV2(
        val protocolVersion: Int,
        val status: String,
        val streamId: String,
        val batchId: String,
        val bodySha256: String,
        val pointCount: Int,
        val storedCount: Int,
        val rejected: List<RejectedPoint>,
        val committedAtMs: Long,
        val rawJson: String
    )

    data class RejectedPoint(val seq: Long, val code: String)

    data class StreamResultV2(
        val protocolVersion: Int,
        val streamId: String,
        val state: String
    )

    /**
     * The timestamps are null when the key is missing or not positive. authoritative is null when
     * the stream object or its value is missing.
     */
    data class HealthResult(
        val serverTimeMs: Long,
        val lastTelemetryAtMs: Long?,
        val lastPointAtMs: Long?,
        val disposition: String,
        val authoritative: Boolean?,
        val rejectedPointCount: Int
    )

    /**
     * Only bind sends no token. The client object advertises protocol version 2, and role is also
     * the fallback when the response has no role.
     */
    fun bind(
        baseUrl: String,
        code: String,
        deviceId: String,
        requestId: String,
        role: String = "primary"
    ): Outcome<BindResultV2> {
        /**
         * The code is trimmed and uppercased with Locale.ROOT, so " ab12 " is sent as "AB12" no
         * matter what the device locale is.
         */
        val body = JSONObject()
            .put("requestId", requestId)
            .put("code", code.trim().uppercase(Locale.ROOT))
            .put("deviceId", deviceId)
            .put("role", role)
            .put("client", JSONObject().put("platform", "android").put("version", "2.0.0").put("protocolVersions", JSONArray(listOf(2))))
        val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        return request<BindResultV2>("POST", "$baseUrl/api/v2/device/bind", null, null, bytes) { parseBind(it, role) }
    }

    fun status(
        baseUrl: String,
        token: String
    ): Outcome<StatusResultV2> {
        // Any 2xx body is accepted through the lenient parseStatus.
        return request("GET", "$baseUrl/api/v2/device/status", token, null, null) { parseStatus(it) }
    }

    fun health(
        baseUrl: String,
        token: String
    ): Outcome<HealthResult> {
        // The body must have healthVersion 1, otherwise parseHealth throws and the call ends as
        // PARSE_ERROR.
        return request("GET", "$baseUrl/api/v2/device/health", token, null, null) { parseHealth(it) }
    }

    /** The hosted preview page of this device's tracks, as a full URL (see StageContract.previewUrl). */
    fun previewLink(baseUrl: String, token: String, lang: String): Outcome<String> =
        request("GET", "$baseUrl/api/v2/device/preview-link?lang=$lang", token, null, null) {
            // The response path is resolved by StageContract.previewUrl. A null result throws
            // IllegalStateException, which request reports as PARSE_ERROR (-2).
            StageContract.previewUrl(JSONObject(it).getString("path"), token, lang, baseUrl)
                ?: throw IllegalStateException("预览链接无效")
        }

    /** The hosted server's check of this device. */
    fun serverCheck(baseUrl: String, token: String): Outcome<ServerCheckResult> =
        request("GET", "$baseUrl/api/v2/device/check", token, null, null) { ServerCheckResult.parse(it) }

    /**
     * The explicit Content-Type header stops exchange from adding its JSON default. The reply is
     * read leniently into a BatchAckV2.
     */
    fun uploadStupBinary(
        baseUrl: String,
        token: String,
        binaryData: ByteArray
    ): Outcome<BatchAckV2> {
        val headers = mapOf("Content-Type" to "application/vnd.sytetro.upload-v2")
        return request<BatchAckV2>("POST", "$baseUrl/api/v2/device/telemetry", token, headers, binaryData) { parseBatchAck(it) }
    }

    @Throws(JSONException::class)
    fun registerStream(
        baseUrl: String,
        token: String,
        streamId: String,
        bindingId: String,
        bindingVersion: Int,
        eventId: String,
        boatId: String
    ): Outcome<StreamResultV2> {
        // All five identifiers are sent as given, and parseStream then requires protocolVersion,
        // streamId and state in the reply.
        val body = JSONObject()
            .put("streamId", streamId)
            .put("bindingId", bindingId)
            .put("bindingVersion", bindingVersion)
            .put("eventId", eventId)
            .put("boatId", boatId)
        val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        return request<StreamResultV2>("POST", "$baseUrl/api/v2/device/streams", token, null, bytes) { parseStream(it) }
    }

    fun uploadBatch(
        baseUrl: String,
        token: String,
        bodyJson: String,
        bodySha256: String
    ): Outcome<AckReceiptV2> {
        val bytes = bodyJson.toByteArray(StandardCharsets.UTF_8)
        // The digest goes in X-Batch-SHA256 exactly as supplied and is not computed here. Since no
        // Content-Type is passed, exchange marks the body as JSON.
        return request<AckReceiptV2>("POST", "$baseUrl/api/v2/device/telemetry/batches", token, mapOf("X-Batch-SHA256" to bodySha256), bytes) { parseReceipt(it) }
    }

    fun queryBatch(
        baseUrl: String,
        token: String,
        streamId: String,
        batchId: String
    ): Outcome<AckReceiptV2> {
        // Reads back the stored receipt of a batch through the same strict parser as uploadBatch.
        // Both ids are placed into the URL as they stand.
        return request<AckReceiptV2>("GET", "$baseUrl/api/v2/device/telemetry/batches/$batchId?streamId=$streamId", token, null, null) { parseReceipt(it) }
    }

    /**
     * Is the single path for all calls: it assembles headers, performs the exchange and chooses
     * between the parser and failure.
     */
    private fun <T> request(
        method: String,
        urlString: String,
        token: String?,
        extraHeaders: Map<String, String>?,
        bodyBytes: ByteArray?,
        parser: (String) -> T
    ): Outcome<T> {
        val headers = mutableMapOf<String, String>()
        token?.let { headers["Authorization"] = "Bearer $it" }
        // Extra headers go in after Authorization, so an extra header with the exact key
        // "Authorization" would replace the bearer token.
        extraHeaders?.let { headers.putAll(it) }

        return try {
            val response = exchange(method, urlString, headers, bodyBytes)
            // The parser runs only on 2xx. Any other status goes through failure and keeps its
            // HTTP code.
            if (response.ok) Outcome.Ok(parser(response.body)) else failure(response)
        } catch (e: IOException) {
            Log.w(TAG, "$method $urlString 网络异常: ${e.message}")
            Outcome.Fail(ApiError(-1, "NETWORK_ERROR", e.message ?: "网络IO异常"))
        } catch (e: Exception) {
            Log.e(TAG, "$method $urlString 解析异常: ${e.message}", e)
            Outcome.Fail(ApiError(-2, "PARSE_ERROR", e.message ?: "数据解析异常"))
        }
    }

    private data class Response(val code: Int, val body: String) {
        /**
         * Only statuses 200 to 299 count as success. A 3xx left unfollowed would reach failure.
         */
        val ok get() = code in 200..299
    }

    private fun exchange(method: String, url: String, headers: Map<String, String>, body: ByteArray?): Response {
        // A new connection is opened for every call, and the finally block disconnects it even
        // when writing or reading throws.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doInput = true
                useCaches = false
                setRequestProperty("Connection", "keep-alive")
                setRequestProperty("Accept", "application/json")
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                if (body != null) {
                    doOutput = true
                    // The header check ignores case, so a caller's "content-type" header still
                    // blocks the JSON default.
                    if (headers.keys.none { it.equals("Content-Type", true) })
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Content-Length is set from the byte count, not the character count. The body
                    // has to be written before responseCode is read, because that read sends the
                    // request.
                    setRequestProperty("Content-Length", body.size.toString())
                    outputStream.use { it.write(body) }
                }
            }
            val status = connection.responseCode
            // Failed requests read the error body; an error with no body has no stream
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing stream gives an empty body, which request hands to the parser or failure
            // like any other text.
            val text = stream?.use { it.readBytes().toString(StandardCharsets.UTF_8) }.orEmpty()
            Response(status, text)
        } finally {
            connection.disconnect()
        }
    }

    // Error bodies may carry code and message; otherwise the HTTP status and raw body are used
    private fun failure(response: Response): Outcome.Fail {
        // Example: a 404 with body {"message":"x"} becomes (404, "HTTP_404", "x"). A 500 with an
        // HTML body cannot be parsed as JSON and becomes (500, "HTTP_500", the raw HTML).
        return try {
            val json = JSONObject(response.body)
            Outcome.Fail(ApiError(response.code, json.optString("code", "HTTP_${response.code}"), json.optString("message", response.body)))
        } catch (_: Exception) {
            Outcome.Fail(ApiError(response.code, "HTTP_${response.code}", response.body))
        }
    }

    private fun parseBind(text: String, role: String): BindResultV2 {
        // A missing required key makes getInt, getString or getLong throw, so the whole bind fails
        // as PARSE_ERROR.
        val json = JSONObject(text)
        val capabilities = json.optJSONObject("capabilities")
        val boat = json.optJSONObject("boat")
        val event = json.optJSONObject("event")
        // Fallback order is boat groupName, group_name, className, class_name, then top-level
        // groupName, group_name, then event groupName, roundName. The first present key wins. If
        // "boat" is absent, the chain starts at the top-level keys.
        val topGroupName = json.optString("groupName", json.optString("group_name", event?.optString("groupName", event.optString("roundName", "")) ?: ""))
        // Example: boat {"className":"A"} with a top-level groupName "G" gives "A", and a response
        // without a boat object gives "G".
        val groupName = boat?.optString("groupName", boat.optString("group_name", boat.optString("className", boat.optString("class_name", topGroupName)))) ?: topGroupName
        return BindResultV2(
            protocolVersion = json.getInt("protocolVersion"),
            bindingId = json.getString("bindingId"),
            bindingVersion = json.getInt("bindingVersion"),
            deviceToken = json.getString("deviceToken"),
            expiresAtMs = json.getLong("expiresAtMs"),
            streamId = json.optString("streamId", ""),
            eventId = json.optString("eventId", ""),
            boatId = json.optString("boatId", ""),
            boatName = boat?.optString("name", "") ?: "",
            sailNo = boat?.let { b -> b.optString("sailNumber", b.optString("sailNo", b.optString("sail_no", ""))) } ?: "",
            eventName = event?.optString("name", "") ?: "",
            eventState = event?.optString("state", "SCHEDULED") ?: "SCHEDULED",
            startTimeMs = event?.optLong("startTimeMs", 0L) ?: 0L,
            endTimeMs = event?.optLong("endTimeMs", 0L) ?: 0L,
            liveUrl = event?.optString("liveUrl", "") ?: "",
            role = json.optString("role", role),
            recommendedIntervalMs = capabilities?.optLong("recommendedUploadIntervalMs", 10_000L) ?: 10_000L,
            groupName = groupName
        )
    }

    private fun parseStatus(text: String): StatusResultV2 {
        val json = JSONObject(text)
        val policy = json.optJSONObject("collectionPolicy")
        // eventState is read from eventState, then eventStatus, then "LIVE". A body holding only
        // {"eventStatus":"ENDED"} therefore sets both fields to ENDED.
        val eventState = json.optString("eventState", json.optString("eventStatus", "LIVE"))
        return StatusResultV2(
            protocolVersion = json.optInt("protocolVersion", 2),
            bindingId = json.optString("bindingId", ""),
            bindingVersion = json.optInt("bindingVersion", 1),
            eventId = json.optString("eventId", ""),
            boatId = json.optString("boatId", ""),
            expiresAtMs = json.optLong("expiresAtMs", 0L),
            serverTimeMs = json.optLong("serverTimeMs", System.currentTimeMillis()),
            collectionPolicy = CollectionPolicy(
                revision = policy?.optInt("revision", 1) ?: 1,
                enabled = policy?.optBoolean("enabled", true) ?: true,
                startAtMs = policy?.let { if (it.has("startAtMs") && !it.isNull("startAtMs")) it.getLong("startAtMs") else null },
                endAtMs = policy?.let { if (it.has("endAtMs") && !it.isNull("endAtMs")) it.getLong("endAtMs") else null }
            ),
            uploadEnabled = json.optBoolean("uploadEnabled", true),
            eventStatus = json.optString("eventStatus", eventState),
            eventState = eventState,
            startTimeMs = json.optLong("startTimeMs", 0L),
            endTimeMs = json.optLong("endTimeMs", 0L),
            action = if (json.has("action")) json.optString("action") else null
        )
    }

    private fun parseHealth(text: String): HealthResult {
        val json = JSONObject(text)
        // A missing or different healthVersion throws JSONException or IllegalArgumentException,
        // and request reports either one as PARSE_ERROR.
        require(json.getInt("healthVersion") == 1)
        val telemetry = json.optJSONObject("telemetry")
        val stream = json.optJSONObject("stream")
        return HealthResult(
            serverTimeMs = json.getLong("serverTimeMs"),
            lastTelemetryAtMs = telemetry?.optLong("lastTelemetryAtMs", 0L)?.takeIf { it > 0L },
            lastPointAtMs = telemetry?.optLong("lastPointAtMs", 0L)?.takeIf { it > 0L },
            disposition = telemetry?.optString("disposition", "UNKNOWN") ?: "UNKNOWN",
            authoritative = stream?.takeIf { !it.isNull("authoritative") }?.getBoolean("authoritative"),
            rejectedPointCount = telemetry?.optInt("rejectedPointCount", 0) ?: 0
        )
    }

    /**
     * Each rejected entry can be an object with seq and an optional code, or a bare number.
     * Example: [5, {"seq":7,"code":"C"}, "x", {}] gives rejected {5, 7} with reasons {5: REJECTED,
     * 7: C}. The string and the object with no seq both fall through to optLong and come back as
     * -1, so they are skipped.
     */
    private fun parseBatchAck(text: String): BatchAckV2 {
        val json = JSONObject(text)
        val rejectedIds = mutableSetOf<Long>()
        val reasons = mutableMapOf<Long, String>()
        val rejected = json.optJSONArray("rejected")
        if (rejected != null) {
            for (index in 0 until rejected.length()) {
                val value = rejected.optJSONObject(index)
                if (value != null && value.has("seq")) {
                    rejectedIds.add(value.getLong("seq"))
                    reasons[value.getLong("seq")] = value.optString("code", "REJECTED")
                } else {
                    val seq = rejected.optLong(index, -1L)
                    if (seq >= 0L) {
                        rejectedIds.add(seq)
                        reasons[seq] = "REJECTED"
                    }
                }
            }
        }
        return BatchAckV2(
            ok = json.optInt("ok", 0) == 1 || json.optString("status") == "COMMITTED",
            status = json.optString("status", "COMMITTED"),
            batchId = json.optString("batchId", ""),
            batchSeq = json.optInt("batchSeq", 0),
            action = if (json.has("action")) json.optString("action") else null,
            rejected = rejectedIds,
            rejectedReasons = reasons,
            streamId = json.optString("streamId", ""),
            bodySha256 = json.optString("bodySha256", "")
        )
    }

    private fun parseStream(text: String): StreamResultV2 {
        val json = JSONObject(text)
        // All three keys are required, and any missing key ends the call as PARSE_ERROR.
        return StreamResultV2(
            protocolVersion = json.getInt("protocolVersion"),
            streamId = json.getString("streamId"),
            state = json.getString("state")
        )
    }

    private fun parseReceipt(body: String): AckReceiptV2 {
        val json = JSONObject(body)
        val rejected = mutableListOf<RejectedPoint>()
        val array = json.optJSONArray("rejected")
        // Every rejected item must be an object with both seq and code. A single malformed item
        // fails the whole receipt instead of being skipped, as it would be in parseBatchAck.
        if (array != null) for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            rejected.add(RejectedPoint(item.getLong("seq"), item.getString("code")))
        }
        return AckReceiptV2(
            protocolVersion = json.getInt("protocolVersion"),
            status = json.getString("status"),
            streamId = json.getString("streamId"),
            batchId = json.getString("batchId"),
            bodySha256 = json.getString("bodySha256"),
            pointCount = json.getInt("pointCount"),
            storedCount = json.getInt("storedCount"),
            rejected = rejected,
            committedAtMs = json.getLong("committedAtMs"),
            rawJson = body
        )
    }
}

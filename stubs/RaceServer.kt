// Stand-in for the race server: an in-memory HTTPS server on localhost that answers the device API
// (V2 and the V1 fallback) the app calls, for tests and local runs. It prints what it received.
package com.sytetro.trac.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.sytetro.trac.StupCodec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.TreeMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class RaceServer(config: JSONObject) {

    class Event(
        val id: String, val name: String, val venue: String, val liveUrl: String, val round: String,
        val startsInMinutes: Long, val durationMinutes: Long,
    )

    class Boat(val id: String, val name: String, val sailNumber: String, val group: String, val event: Event)

    /** One accepted point: V2 points keep the packet's epoch, V1 points are stored per epoch. */
    data class StoredPoint(val epoch: Int, val seq: Long, val point: StupCodec.Point)

    data class DeviceBinding(
        val token: String, val deviceId: String, val bindingId: String, val bindingVersion: Int, val active: Boolean,
    )

    private class Binding(
        val bindingId: String, val version: Int, val code: String, val token: String, val deviceId: String,
        val boat: Boat, val streamId: String, val expiresAtMs: Long,
    ) {
        var registeredStreamId = ""
        var superseded = false
        var revoked = false
        var collectionEnabled = true
        var policyRevision = 1
        val streams = mutableMapOf<String, TreeMap<Long, StoredPoint>>() // V2: stream id → seq → point
        val epochs = mutableMapOf<Int, TreeMap<Long, StoredPoint>>()     // V1: device epoch → seq → point
        val live get() = !superseded && !revoked && System.currentTimeMillis() < expiresAtMs
        fun allPoints() = streams.values.flatMap { it.values } + epochs.values.flatMap { it.values }
    }

    private class Reply(val status: Int, val body: String, val type: String = "application/json", val note: String = "")

    /** When false, every /api/v2/device/ endpoint answers a bare 404 with no body, so the app falls back to V1. */
    @Volatile var v2Enabled = true
    /** When false, a V2 bind returns an empty streamId and the app registers its own stream. */
    @Volatile var assignStreams = true
    @Volatile var maxPointsPerPacket = StupCodec.MAX_POINTS

    private val events = config.getJSONArray("events").objects().associate {
        it.getString("id") to Event(
            it.getString("id"), it.getString("name"), it.optString("venue"), it.optString("liveUrl"),
            it.optString("round"), it.getLong("startsInMinutes"), it.getLong("durationMinutes"),
        )
    }
    private val boats = config.getJSONArray("boats").objects().associate {
        it.getString("id") to Boat(
            it.getString("id"), it.getString("name"), it.optString("sailNumber"), it.optString("group"),
            events.getValue(it.getString("eventId")),
        )
    }
    private val codes = config.getJSONObject("codes").let { c ->
        c.keys().asSequence().associate { it.uppercase() to boats.getValue(c.getString(it)) }
    }

    private val byToken = LinkedHashMap<String, Binding>()
    private val previews = mutableMapOf<String, Binding>()
    private val log = mutableListOf<String>()
    private val random = SecureRandom()
    private var t0 = System.currentTimeMillis()
    private var server: HttpsServer? = null

    /** Starts on 127.0.0.1 (port 0 picks a free one); event times count from now. Returns the base URL. */
    fun start(port: Int = 0): String {
        t0 = System.currentTimeMillis()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "https://localhost:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- accessors for host code ----

    @Synchronized fun bindings(): List<DeviceBinding> =
        byToken.values.map { DeviceBinding(it.token, it.deviceId, it.bindingId, it.version, it.live) }

    @Synchronized fun points(bindingId: String): List<StoredPoint> = binding(bindingId).allPoints()

    fun pointCount(bindingId: String): Int = points(bindingId).size

    @Synchronized fun streamPoints(streamId: String): List<StoredPoint> =
        byToken.values.mapNotNull { it.streams[streamId] }.flatMap { it.values }

    @Synchronized fun received(): List<String> = log.toList()

    @Synchronized fun revoke(bindingId: String) {
        binding(bindingId).revoked = true
    }

    @Synchronized fun setCollectionEnabled(bindingId: String, enabled: Boolean) {
        val b = binding(bindingId)
        if (b.collectionEnabled != enabled) b.policyRevision++
        b.collectionEnabled = enabled
    }

    private fun binding(id: String) = byToken.values.first { it.bindingId == id }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val reply = try {
                route(ex, type, body)
            } catch (e: JSONException) {
                error(400, "BAD_REQUEST", e.message ?: "bad JSON")
            } catch (e: Exception) {
                e.printStackTrace()
                error(500, "INTERNAL", e.toString())
            }
            val shown = when {
                body.isEmpty() -> ""
                type.contains("json") -> " " + String(body)
                else -> " <${body.size} bytes $type>"
            }
            record("${ex.requestMethod} ${ex.requestURI}$shown -> ${reply.status}${reply.note}")
            val bytes = reply.body.toByteArray()
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    @Synchronized private fun record(line: String) {
        log += line
        println("[race-server] $line")
    }

    @Synchronized private fun route(ex: HttpExchange, type: String, body: ByteArray): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        if (path.startsWith("/api/v2/device/") && !v2Enabled) return Reply(404, "")
        val b = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { byToken[it] }
        val live = b?.takeIf { it.live }
        fun authed(f: (Binding) -> Reply) = live?.let(f) ?: error(401, "UNAUTHORIZED", "missing or stale device token")
        return when ("${ex.requestMethod} $path") {
            "POST /api/v2/device/bind" -> bindV2(JSONObject(String(body)))
            "GET /api/v2/device/status" ->
                b?.takeIf { !it.superseded && System.currentTimeMillis() < it.expiresAtMs }?.let { statusV2(it) }
                    ?: error(401, "UNAUTHORIZED", "missing or stale device token")
            "POST /api/v2/device/streams" -> authed { registerStream(it, JSONObject(String(body))) }
            "POST /api/v2/device/telemetry" -> authed { telemetryV2(it, type, body) }
            "GET /api/v2/device/preview-link" -> authed { previewLink(it, query["lang"]) }
            "GET /api/v2/device/check" -> authed { check(it) }
            "POST /api/device/bind" -> bindV1(JSONObject(String(body)))
            "GET /api/device/status" -> b?.let { statusV1(it) } ?: error(401, "UNAUTHORIZED", "missing or unknown device token")
            "POST /api/v1/device/telemetry" -> authed { telemetryV1(it, type, body) }
            "GET /api/v1/device/telemetry-ack" -> authed { ackV1(it, query["deviceEpoch"]) }
            "GET /my-tracks" -> page(query["lang"])
            else ->
                if (ex.requestMethod == "GET" && path.startsWith("/api/v2/preview/")) preview(path.substringAfterLast('/'))
                else error(404, "NOT_FOUND", "no such endpoint")
        }
    }

    // ---- V2 ----

    private fun bindV2(req: JSONObject): Reply {
        val b = bind(req.getString("code"), req.getString("deviceId"), mintStream = assignStreams)
            ?: return error(404, "INVALID_CODE", "unknown join code")
        val e = b.boat.event
        return json(
            JSONObject().put("protocolVersion", 2).put("bindingId", b.bindingId).put("bindingVersion", b.version)
                .put("deviceToken", b.token).put("expiresAtMs", b.expiresAtMs).put("streamId", b.streamId)
                .put("eventId", e.id).put("boatId", b.boat.id).put("role", req.optString("role", "primary"))
                .put("boat", JSONObject().put("name", b.boat.name).put("sailNumber", b.boat.sailNumber).put("groupName", b.boat.group))
                .put("event", JSONObject().put("name", e.name).put("state", state(e)).put("startTimeMs", startMs(e))
                    .put("endTimeMs", endMs(e)).put("liveUrl", e.liveUrl))
                .put("capabilities", JSONObject().put("recommendedUploadIntervalMs", INTERVAL_MS)),
        )
    }

    private fun statusV2(b: Binding): Reply {
        val e = b.boat.event
        val state = state(e)
        return json(
            JSONObject().put("protocolVersion", 2).put("bindingId", b.bindingId).put("bindingVersion", b.version)
                .put("eventId", e.id).put("boatId", b.boat.id).put("expiresAtMs", b.expiresAtMs)
                .put("serverTimeMs", System.currentTimeMillis())
                .put("collectionPolicy", JSONObject().put("revision", b.policyRevision).put("enabled", b.collectionEnabled)
                    .put("startAtMs", startMs(e)).put("endAtMs", endMs(e)))
                .put("uploadEnabled", !b.revoked).put("eventStatus", state).put("eventState", state)
                .put("startTimeMs", startMs(e)).put("endTimeMs", endMs(e))
                .apply { if (b.revoked) put("action", "REVOKE") },
        )
    }

    private fun registerStream(b: Binding, req: JSONObject): Reply {
        val id = req.optString("streamId")
        if (id.isBlank()) return error(400, "BAD_REQUEST", "streamId is required")
        if (req.optString("bindingId") != b.bindingId || req.optInt("bindingVersion") != b.version ||
            req.optString("eventId") != b.boat.event.id || req.optString("boatId") != b.boat.id ||
            (b.streamId.isNotEmpty() && id != b.streamId)
        ) return error(409, "BINDING_MISMATCH", "stream does not match this binding")
        b.registeredStreamId = id
        return json(JSONObject().put("protocolVersion", 2).put("streamId", id).put("state", "OPEN"))
    }

    private fun telemetryV2(b: Binding, type: String, body: ByteArray): Reply {
        if (!type.startsWith(TYPE_V2)) return error(415, "UNSUPPORTED_MEDIA_TYPE", "expected $TYPE_V2")
        val streamId = b.streamId.ifEmpty { b.registeredStreamId }
        if (streamId.isEmpty()) return error(409, "STREAM_NOT_REGISTERED", "register a stream first")
        val packet = try {
            StupCodec.decodePacket(body)
        } catch (e: StupCodec.StupCodecException) {
            return error(400, e.code, e.message ?: e.code)
        }
        val h = packet.header
        val e = b.boat.event
        val stored = b.streams.getOrPut(streamId) { TreeMap() }
        val rejected = JSONArray()
        var added = 0
        packet.points.forEachIndexed { i, p ->
            val seq = h.firstPointSequence.toLong() + i
            if (p.occurredAtMs !in startMs(e)..endMs(e)) {
                rejected.put(JSONObject().put("seq", seq).put("code", "OUTSIDE_EVENT_WINDOW"))
            } else if (stored.putIfAbsent(seq, StoredPoint(h.deviceEpoch, seq, p)) == null) {
                added++
            }
        }
        val last = h.firstPointSequence.toLong() + packet.points.size - 1
        return json(
            JSONObject().put("ok", 1).put("status", "COMMITTED").put("batchId", "batch-${h.deviceEpoch}-${h.packetSequence}")
                .put("batchSeq", h.packetSequence).put("streamId", streamId).put("bodySha256", sha256(body))
                .put("rejected", rejected).apply { if (state(e) == "FINISHED") put("action", "STOP") },
            "  [stream=$streamId epoch=${h.deviceEpoch} packet=${h.packetSequence} seq=${h.firstPointSequence}..$last " +
                "new=$added rejected=${rejected.length()}]",
        )
    }

    private fun previewLink(b: Binding, lang: String?): Reply {
        if (lang != "zh" && lang != "en") return error(400, "BAD_REQUEST", "lang must be zh or en")
        val key = randomKey(18)
        previews[key] = b
        return json(JSONObject().put("path", "/my-tracks#$key"))
    }

    private fun preview(key: String): Reply {
        val b = previews[key] ?: return error(404, "NOT_FOUND", "unknown preview key")
        return json(
            JSONObject().put("boatName", b.boat.name).put("eventName", b.boat.event.name).put("pointCount", b.allPoints().size),
        )
    }

    private fun check(b: Binding): Reply {
        val newest = b.allPoints().maxOfOrNull { it.point.occurredAtMs }
        val day = newest?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate().toString() } ?: ""
        return json(
            JSONObject().put("deviceId", b.deviceId)
                .put("check", JSONObject().put("checkState", if (newest != null) "PASSED" else "PENDING").put("checkDay", day)),
        )
    }

    private fun page(lang: String?): Reply {
        val zh = lang == "zh"
        val t = if (zh) listOf("我的轨迹", "船只", "赛事", "轨迹点", "链接无效或已过期")
        else listOf("My tracks", "Boat", "Event", "Points", "This link is not valid")
        val html = """<!doctype html>
<html lang="${if (zh) "zh" else "en"}"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1"><title>${t[0]}</title></head>
<body><h1>${t[0]}</h1>
<dl><dt>${t[1]}</dt><dd id="boat">…</dd><dt>${t[2]}</dt><dd id="event">…</dd><dt>${t[3]}</dt><dd id="points">…</dd></dl>
<p id="error" hidden>${t[4]}</p>
<script>
fetch('/api/v2/preview/' + encodeURIComponent(location.hash.slice(1)))
  .then(function (r) { if (!r.ok) throw new Error(r.status); return r.json(); })
  .then(function (d) {
    document.getElementById('boat').textContent = d.boatName;
    document.getElementById('event').textContent = d.eventName;
    document.getElementById('points').textContent = d.pointCount;
  })
  .catch(function () { document.getElementById('error').hidden = false; });
</script></body></html>
"""
        return Reply(200, html, "text/html; charset=utf-8")
    }

    // ---- V1 ----

    private fun bindV1(req: JSONObject): Reply {
        val b = bind(req.getString("code"), req.getString("device_id"), mintStream = false)
            ?: return error(404, "INVALID_CODE", "unknown join code")
        val e = b.boat.event
        return json(
            JSONObject().put("success", true).put("binding_id", b.bindingId).put("device_token", b.token)
                .put("team", JSONObject().put("name", b.boat.name).put("sail_no", b.boat.sailNumber).put("group_name", b.boat.group))
                .put("race", raceV1(e)).put("round", JSONObject().put("name", e.round).put("status", state(e))),
        )
    }

    private fun statusV1(b: Binding): Reply {
        val e = b.boat.event
        return json(
            JSONObject().put("binding", JSONObject().put("is_active", b.live))
                .put("team", JSONObject().put("name", b.boat.name).put("sail_no", b.boat.sailNumber))
                .put("race", raceV1(e)).put("round", JSONObject().put("name", e.round).put("status", state(e))),
        )
    }

    private fun raceV1(e: Event) = JSONObject().put("id", e.id).put("name", e.name).put("venue_name", e.venue)
        .put("status", state(e)).put("start_time", startMs(e)).put("end_time", endMs(e)).put("live_url", e.liveUrl)

    private fun telemetryV1(b: Binding, type: String, body: ByteArray): Reply {
        if (!type.startsWith(TYPE_V1)) return error(415, "UNSUPPORTED_MEDIA_TYPE", "expected $TYPE_V1")
        if (body.size > StupCodec.MAX_PACKET_SIZE) return error(413, "PAYLOAD_TOO_LARGE", "packet over ${StupCodec.MAX_PACKET_SIZE} bytes")
        val packet = try {
            StupCodec.decodePacket(body)
        } catch (e: StupCodec.StupCodecException) {
            return error(400, e.code, e.message ?: e.code)
        }
        if (packet.points.size > maxPointsPerPacket) return error(413, "TOO_MANY_POINTS", "more than $maxPointsPerPacket points")
        val h = packet.header
        if (h.firstPointSequence < StupCodec.FIRST_SEQUENCE) return error(400, "BAD_SEQUENCE", "point sequences start at 1")
        val e = b.boat.event
        val stored = b.epochs.getOrPut(h.deviceEpoch) { TreeMap() }
        var added = 0
        // A packet past a gap is not taken: the device resends from accepted_seq + 1.
        if (h.firstPointSequence <= acceptedSeq(stored) + 1) {
            if (packet.points.any { it.occurredAtMs !in startMs(e)..endMs(e) }) {
                return error(422, "OUTSIDE_EVENT_WINDOW", "points outside event window")
            }
            packet.points.forEachIndexed { i, p ->
                val seq = h.firstPointSequence.toLong() + i
                if (stored.putIfAbsent(seq, StoredPoint(h.deviceEpoch, seq, p)) == null) added++
            }
        }
        val last = h.firstPointSequence.toLong() + packet.points.size - 1
        return json(ack(h.deviceEpoch, stored, added), "  [epoch=${h.deviceEpoch} packet=${h.packetSequence} seq=${h.firstPointSequence}..$last new=$added]")
    }

    private fun ackV1(b: Binding, epoch: String?): Reply {
        val n = epoch?.toIntOrNull() ?: return error(400, "BAD_REQUEST", "deviceEpoch is required")
        return json(ack(n, b.epochs[n] ?: TreeMap(), 0))
    }

    private fun ack(epoch: Int, stored: TreeMap<Long, StoredPoint>, processed: Int): JSONObject {
        val accepted = acceptedSeq(stored)
        return JSONObject().put("device_epoch", epoch).put("accepted_seq", accepted).put("durable_seq", accepted)
            .put("client_sync_ts", System.currentTimeMillis()).put("recommended_interval_ms", INTERVAL_MS)
            .put("points_processed", processed)
    }

    /** Highest seq such that 1..seq are all stored. */
    private fun acceptedSeq(stored: TreeMap<Long, StoredPoint>): Long {
        var seq = 0L
        while (stored.containsKey(seq + 1)) seq++
        return seq
    }

    // ---- shared ----

    /** A bind of a known code supersedes that code's earlier bindings. */
    private fun bind(code: String, deviceId: String, mintStream: Boolean): Binding? {
        val key = code.trim().uppercase()
        val boat = codes[key] ?: return null
        val earlier = byToken.values.filter { it.code == key }
        earlier.forEach { it.superseded = true }
        val b = Binding(
            "bnd-" + randomKey(9), earlier.size + 1, key, randomKey(32), deviceId, boat,
            if (mintStream) "stream-" + randomKey(9) else "", System.currentTimeMillis() + TOKEN_TTL_MS,
        )
        byToken[b.token] = b
        return b
    }

    private fun startMs(e: Event) = t0 + e.startsInMinutes * 60_000
    private fun endMs(e: Event) = startMs(e) + e.durationMinutes * 60_000

    private fun state(e: Event): String {
        val now = System.currentTimeMillis()
        return if (now < startMs(e)) "SCHEDULED" else if (now > endMs(e)) "FINISHED" else "LIVE"
    }

    private fun randomKey(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    private fun json(body: JSONObject, note: String = "") = Reply(200, body.toString(), note = note)

    private fun error(status: Int, code: String, message: String) =
        Reply(status, JSONObject().put("code", code).put("message", message).toString())

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    companion object {
        /** Folder with race-server.json and race-server.p12; the working directory's stubs/ unless set. */
        val dir = File(System.getProperty("sytetro.stubs.dir") ?: "stubs")
        val keyStoreFile = File(dir, "race-server.p12")
        val PASSWORD = "race-server".toCharArray()
        const val TYPE_V1 = "application/vnd.sytetro.upload-v1"
        const val TYPE_V2 = "application/vnd.sytetro.upload-v2"
        private const val INTERVAL_MS = 10_000L
        private const val TOKEN_TTL_MS = 7L * 24 * 3600 * 1000

        fun config(): JSONObject = JSONObject(File(dir, "race-server.json").readText())
    }
}

/** Starts the stand-in alone: `[port] [--v1-only]`, port 8443 unless given. */
fun main(args: Array<String>) {
    val server = RaceServer(RaceServer.config())
    if ("--v1-only" in args) server.v2Enabled = false
    val url = server.start(args.firstNotNullOfOrNull { it.toIntOrNull() } ?: 8443)
    println("race server listening on $url${if (server.v2Enabled) "" else " (V1 only)"}")
}

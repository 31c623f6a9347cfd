/*
 * Keeps all of the app's persisted settings, binding, timer, sequence and fix values in one
 * private SharedPreferences file. Each accessor opens that file through sp, and each writer saves
 * with apply, so the in-memory value changes at once and the disk write follows in the background.
 * Two binding paths fill overlapping keys: saveBinding for protocol 1 and saveBindingV2 for
 * protocol 2. The v2 path also writes the v1 race keys, so readers such as raceLiveUrl work with
 * either. The tracking timer splits time into an accumulated total plus one running leg that began
 * at startedAtMs. Sequence counters live inside a random device epoch, and clearBinding wipes
 * everything except identity and user settings before minting a new epoch.
 */
package com.sytetro.trac

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import java.security.SecureRandom
import java.util.UUID

/** All persisted app state, in one place. */
object Prefs {
    /**
     * Every accessor uses this file name, so renaming it leaves all earlier stored state unread.
     */
    private const val FILE = "sytetro_prefs"
    /**
     * serverBaseUrl returns this whenever the stored value is missing, blank or one of the two
     * legacy host forms.
     */
    private const val DEFAULT_SERVER = "https://regatta-live.example"

    private const val K_SERVER = "server_base_url"
    private const val K_LANG = "app_language"
    private const val K_DEVICE = "device_id"

    // Boat binding: everything needed to stream and show meta, persisted on the device.
    private const val K_BINDING_ID = "binding_id"
    private const val K_BOAT_NAME = "boat_name"
    private const val K_SAIL_NO = "sail_no"
    private const val K_RACE_NAME = "race_name"
    private const val K_ROUND_NAME = "round_name"
    private const val K_VENUE = "venue_name"
    private const val K_GROUP_NAME = "group_name"
    private const val K_ROUND_STATUS = "round_status"
    private const val K_RACE_START_MS = "race_start_ms"
    private const val K_RACE_END_MS = "race_end_ms"
    private const val K_RACE_ID = "race_id"
    private const val K_LIVE_URL = "live_url"

    // v2 race-log addresses. The race fields above are also written as aliases by v2 bindings.
    private const val K_PROTOCOL_VERSION = "protocol_version"
    private const val K_BINDING_VERSION = "binding_version"
    private const val K_EVENT_ID = "event_id"
    private const val K_BOAT_ID = "boat_id"
    private const val K_ROLE = "device_role"
    private const val K_EVENT_STATE = "event_state"
    private const val K_START_TIME_MS = "event_start_time_ms"
    private const val K_END_TIME_MS = "event_end_time_ms"
    private const val K_STREAM_ID = "stream_id"
    private const val K_COLLECTION_ENABLED = "collection_enabled"
    private const val K_UPLOAD_ENABLED = "upload_enabled"
    /**
     * Gives each stream id its own boolean key, so registrations of different streams never
     * overwrite each other.
     */
    private const val K_STREAM_REG_PREFIX = "stream_reg_"
    // Sample cadence, upload interval and packet size.
    private const val K_SAMPLE_MS = "sample_interval_ms"
    private const val K_UPLOAD_MS = "upload_interval_ms"
    private const val K_MAX_POINTS = "max_points_per_packet"

    private const val K_TRACKING = "tracking"
    private const val K_MONITOR_EXITED = "monitor_exited"
    private const val K_STARTED_AT = "started_at_ms"
    private const val K_ACCUM_MS = "accumulated_ms"

    private const val K_PERM_GUIDE_SHOWN = "perm_guide_shown"
    private const val K_AUTOSTART_CONFIRMED = "autostart_confirmed"

    private const val K_DEVICE_EPOCH = "device_epoch"
    private const val K_NEXT_POINT_SEQ = "next_point_sequence"
    private const val K_NEXT_PACKET_SEQ = "next_packet_sequence"
    private const val K_ACCEPTED_SEQ = "accepted_seq"
    private const val K_DURABLE_SEQ = "durable_seq"

    private const val K_UPLOADED = "uploaded_total"
    private const val K_LAST_UPLOAD = "last_upload_ms"
    private const val K_LAST_FIX = "last_fix_ms"
    private const val K_LAST_LAT = "last_lat_e7"
    private const val K_LAST_LNG = "last_lng_e7"
    private const val K_LAST_ACC = "last_acc_dm"
    private const val K_LAST_SOG = "last_sog_cms"
    private const val K_LAST_COG = "last_cog_centi"

    /**
     * Every read and write in this object goes through this one private file.
     */
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun serverBaseUrl(c: Context): String {
        // A null from getString and any surrounding whitespace both collapse to a plain string
        // before the checks below.
        val raw = sp(c).getString(K_SERVER, DEFAULT_SERVER)?.trim() ?: DEFAULT_SERVER
        return when {
            raw.equals("https://legacy-host.example", true) -> DEFAULT_SERVER
            raw.equals("http://legacy-host.example", true) -> DEFAULT_SERVER
            // A value that already has a scheme is kept as is, apart from the two legacy forms
            // matched first, all compared without case.
            raw.startsWith("http://", true) || raw.startsWith("https://", true) -> raw
            raw.isNotBlank() -> "https://$raw"
            else -> DEFAULT_SERVER
        }
    }
    /**
     * Stores only the trimmed text and normalizes nothing until read, so the stored value can
     * differ from what serverBaseUrl returns.
     */
    fun setServerBaseUrl(c: Context, v: String) =
        sp(c).edit().putString(K_SERVER, v.trim()).apply()

    /**
     * Stable device id, persisted once minted. Derived from ANDROID_ID when one is available,
     * otherwise a random UUID.
     */
    fun deviceId(c: Context): String {
        val saved = sp(c).getString(K_DEVICE, null)
        // A stored value that does not parse as a UUID is treated as absent and replaced below.
        if (!saved.isNullOrBlank() && isValidUuid(saved)) return saved
        // Any exception while reading ANDROID_ID becomes null, which leads to a random UUID
        // instead of a failure.
        val androidId = runCatching {
            Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // When ANDROID_ID is usable the id is a name-based UUID, so the same ANDROID_ID always
        // yields the same id even after the stored value is lost.
        val id = if (!androidId.isNullOrBlank() && androidId != "0000000000000000") {
            // Name-based (v3) UUID derived from ANDROID_ID.
            UUID.nameUUIDFromBytes("sytetro:android:$androidId".toByteArray()).toString()
        } else {
            UUID.randomUUID().toString()
        }
        // Saving here means the first call both mints and persists the id, and later calls return
        // it through the early return above.
        sp(c).edit().putString(K_DEVICE, id).apply()
        return id
    }

    /** "system", "zh" or "en". */
    fun language(c: Context): String = sp(c).getString(K_LANG, "system") ?: "system"
    /**
     * The value is stored unchecked. language returns "system" only when the key was never
     * written.
     */
    fun setLanguage(c: Context, v: String) = sp(c).edit().putString(K_LANG, v).apply()

    /**
     * Only parse success matters: UUID.fromString throws on malformed text, and runCatching turns
     * that into false.
     */
    private fun isValidUuid(s: String): Boolean = runCatching { UUID.fromString(s) }.isSuccess

    // ---- Boat binding ----
    fun isBound(c: Context): Boolean = sp(c).getString(K_BINDING_ID, null) != null
    /**
     * Returns empty when unbound. isBound tests only that the key is present, so a binding saved
     * with an empty id still counts as bound.
     */
    fun bindingId(c: Context): String = sp(c).getString(K_BINDING_ID, "") ?: ""
    fun boatName(c: Context): String = sp(c).getString(K_BOAT_NAME, "") ?: ""
    fun sailNo(c: Context): String = sp(c).getString(K_SAIL_NO, "") ?: ""
    fun raceName(c: Context): String = sp(c).getString(K_RACE_NAME, "") ?: ""
    fun venueName(c: Context): String = sp(c).getString(K_VENUE, "") ?: ""
    fun roundName(c: Context): String = sp(c).getString(K_ROUND_NAME, "") ?: ""
    fun roundStatus(c: Context): String = sp(c).getString(K_ROUND_STATUS, "") ?: ""

    /** The chosen group. Never the "default" sentinel. */
    fun groupName(c: Context): String {
        val explicit = sp(c).getString(K_GROUP_NAME, "")?.trim() ?: ""
        // A trimmed value equal to "default" in any case is rejected. For example, " Default "
        // falls through to the legacy key.
        if (explicit.isNotEmpty() && !explicit.equals("default", ignoreCase = true)) return explicit
        // Fall back to the legacy class_name key.
        val legacy = sp(c).getString("class_name", "")?.trim() ?: ""
        // The legacy value gets the same trim and sentinel check, so the result is either a real
        // group name or empty.
        return if (legacy.isNotEmpty() && !legacy.equals("default", ignoreCase = true)) legacy else ""
    }
    fun setGroupName(c: Context, v: String) {
        val trimmed = v.trim()
        // Mirrors the read rule, so the sentinel is never stored under the current key.
        val clean = if (trimmed.equals("default", ignoreCase = true)) "" else trimmed
        sp(c).edit().putString(K_GROUP_NAME, clean).apply()
    }

    /** Stores the current round name and status. */
    fun saveRound(c: Context, name: String, status: String) {
        // Only the name is trimmed; the status is stored exactly as given.
        sp(c).edit().putString(K_ROUND_NAME, name.trim()).putString(K_ROUND_STATUS, status).apply()
    }
    fun raceStartMs(c: Context): Long = sp(c).getLong(K_RACE_START_MS, 0L)
    fun raceEndMs(c: Context): Long = sp(c).getLong(K_RACE_END_MS, 0L)
    fun raceId(c: Context): String = sp(c).getString(K_RACE_ID, "") ?: ""
    fun liveUrl(c: Context): String = sp(c).getString(K_LIVE_URL, "") ?: ""

    /**
     * Public URL of the live-track view. A stored live URL whose query carries an eventId (or
     * raceId) is rewritten to base/live/<id>, keeping its boatId or else the bound one; any other
     * stored URL is returned as is. Without a stored URL, base/live/<eventId> is built from the
     * binding.
     */
    fun raceLiveUrl(c: Context): String {
        // The base returned by serverBaseUrl always has a scheme, so every URL built from it below
        // is absolute.
        val base = serverBaseUrl(c)
        // Stored URLs that point at the legacy host are moved to the current host before any
        // parsing.
        val live = liveUrl(c).trim().replace("https://legacy-host.example", "https://regatta-live.example")
        // Falls back to the v1 race id when no v2 event id is stored.
        val eventId = eventId(c).trim().ifBlank { raceId(c).trim() }
        val boatId = boatId(c).trim()
        val boatQuery = if (boatId.isBlank()) "" else "?boatId=${boatId}"
        // With no stored URL, the result is base/live when there is no event. Otherwise it is
        // base/live/<eventId>, with ?boatId= added when a boat id is bound.
        if (live.isBlank()) return if (eventId.isBlank()) "$base/live" else "$base/live/$eventId$boatQuery"

        // Make relative or host-only URLs absolute.
        val candidate = when {
            live.startsWith("http://", true) || live.startsWith("https://", true) -> live
            live.startsWith("/") -> base + live
            live.startsWith("legacy-host.example", true) -> "https://$live"
            else -> "$base/$live"
        }
        // A parse failure yields null, which leaves the candidate unchanged.
        val u = runCatching { Uri.parse(candidate) }.getOrNull()
        if (u != null) {
            // eventId wins over raceId when both query parameters are present.
            val event = u.getQueryParameter("eventId") ?: u.getQueryParameter("raceId")
            if (!event.isNullOrBlank()) {
                // A boatId in the stored URL takes precedence over the bound one. For example, a
                // stored "/live?eventId=E1" with bound boat b7 becomes base/live/E1?boatId=b7.
                val boat = u.getQueryParameter("boatId") ?: boatId
                return "$base/live/$event${if (boat.isBlank()) "" else "?boatId=$boat"}"
            }
        }
        // URLs with no eventId or raceId in the query, such as base/live/E1, are returned without
        // rewriting.
        return candidate
    }

    fun setRaceId(c: Context, id: String) = sp(c).edit().putString(K_RACE_ID, id).apply()
    fun setLiveUrl(c: Context, url: String) = sp(c).edit().putString(K_LIVE_URL, url).apply()

    /** Stores the race window bounds. */
    fun setRaceWindow(c: Context, startMs: Long, endMs: Long) =
        sp(c).edit().putLong(K_RACE_START_MS, startMs).putLong(K_RACE_END_MS, endMs).apply()

    /** Stores a v1 binding. */
    fun saveBinding(
        c: Context,
        bindingId: String,
        boatName: String,
        sailNo: String,
        raceName: String,
        venue: String,
        roundName: String,
        roundStatus: String,
        // Defaults keep the stored race window, race id and live URL.
        raceStartMs: Long = this.raceStartMs(c),
        raceEndMs: Long = this.raceEndMs(c),
        raceId: String = this.raceId(c),
        liveUrl: String = this.liveUrl(c),
        groupName: String = "",
    ) {
        // Applies the same sentinel rule as setGroupName; all other strings are stored untrimmed.
        val clean = groupName.trim().let { if (it.equals("default", true)) "" else it }
        // Writing protocol version 1 explicitly stops protocolVersion from inferring 2 from an
        // event id left over from an earlier v2 binding, whose other v2 keys are left in place.
        // Resetting monitorExited makes every new binding start as not exited.
        sp(c).edit()
            .putInt(K_PROTOCOL_VERSION, 1)
            .putString(K_EVENT_STATE, "LIVE")
            .putString(K_BINDING_ID, bindingId)
            .putString(K_BOAT_NAME, boatName)
            .putString(K_SAIL_NO, sailNo)
            .putString(K_RACE_NAME, raceName)
            .putString(K_VENUE, venue)
            .putString(K_ROUND_NAME, roundName)
            .putString(K_ROUND_STATUS, roundStatus)
            .putLong(K_RACE_START_MS, raceStartMs)
            .putLong(K_RACE_END_MS, raceEndMs)
            .putString(K_RACE_ID, raceId)
            .putString(K_LIVE_URL, liveUrl)
            .putString(K_GROUP_NAME, clean)
            .putBoolean(K_MONITOR_EXITED, false)
            .apply()
    }

    // ---- v2 binding ----
    fun protocolVersion(c: Context): Int =
        sp(c).getInt(K_PROTOCOL_VERSION, if (eventId(c).isNotBlank()) 2 else 1)
    /**
     * Until some version is written, protocolVersion infers it: 2 when an event id is stored, 1
     * otherwise.
     */
    fun setProtocolVersion(c: Context, v: Int) = sp(c).edit().putInt(K_PROTOCOL_VERSION, v).apply()
    fun bindingVersion(c: Context): Int = sp(c).getInt(K_BINDING_VERSION, 1)
    fun eventId(c: Context): String = sp(c).getString(K_EVENT_ID, "") ?: ""
    fun boatId(c: Context): String = sp(c).getString(K_BOAT_ID, "") ?: ""

    fun collectionEnabled(c: Context): Boolean = sp(c).getBoolean(K_COLLECTION_ENABLED, true)
    fun setCollectionEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_COLLECTION_ENABLED, v).apply()
    fun uploadEnabled(c: Context): Boolean = sp(c).getBoolean(K_UPLOAD_ENABLED, true)
    fun setUploadEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_UPLOAD_ENABLED, v).apply()
    fun isStreamRegistered(c: Context, streamId: String): Boolean =
        sp(c).getBoolean(K_STREAM_REG_PREFIX + streamId, false)
    fun setStreamRegistered(c: Context, streamId: String, registered: Boolean) =
        sp(c).edit().putBoolean(K_STREAM_REG_PREFIX + streamId, registered).apply()

    /**
     * Stores a protocol 2 binding in a single edit. It also fills the v1 race id, race window and
     * race name keys from the event values, so v1 readers see the same event.
     */
    fun saveBindingV2(
        c: Context,
        bindingId: String,
        bindingVersion: Int,
        eventId: String,
        boatId: String,
        recommendedIntervalMs: Long = 10000L,
        streamId: String = "",
        role: String = "primary",
        eventState: String = "LIVE",
        startTimeMs: Long = 0,
        endTimeMs: Long = 0,
        liveUrl: String = "",
        boatName: String = "",
        sailNo: String = "",
        eventName: String = "",
        groupName: String = "",
    ) {
        // A group named "default" in any case, after trimming, is stored as empty.
        val clean = groupName.trim().let { if (it.equals("default", true)) "" else it }
        // recommendedIntervalMs goes straight into the upload interval key without the setter's
        // clamp. uploadIntervalMs still raises it to at least 10000 on read.
        sp(c).edit()
            .putInt(K_PROTOCOL_VERSION, 2)
            .putString(K_BINDING_ID, bindingId)
            .putInt(K_BINDING_VERSION, bindingVersion)
            .putString(K_EVENT_ID, eventId)
            // v1 alias of the event id.
            .putString(K_RACE_ID, eventId)
            .putString(K_BOAT_ID, boatId)
            .putLong(K_UPLOAD_MS, recommendedIntervalMs)
            .putString(K_STREAM_ID, streamId)
            .putString(K_ROLE, role)
            .putString(K_EVENT_STATE, eventState)
            .putLong(K_START_TIME_MS, startTimeMs)
            .putLong(K_END_TIME_MS, endTimeMs)
            .putLong(K_RACE_START_MS, startTimeMs)
            .putLong(K_RACE_END_MS, endTimeMs)
            .putString(K_LIVE_URL, liveUrl)
            .putString(K_BOAT_NAME, boatName)
            .putString(K_SAIL_NO, sailNo)
            .putString(K_RACE_NAME, eventName)
            .putString(K_GROUP_NAME, clean)
            .putBoolean(K_MONITOR_EXITED, false)
            .apply()
    }

    fun role(c: Context): String = sp(c).getString(K_ROLE, "primary") ?: "primary"
    fun setRole(c: Context, v: String) = sp(c).edit().putString(K_ROLE, v).apply()
    fun eventState(c: Context): String = sp(c).getString(K_EVENT_STATE, "LIVE") ?: "LIVE"
    fun setEventState(c: Context, v: String) = sp(c).edit().putString(K_EVENT_STATE, v).apply()
    fun startTimeMs(c: Context): Long = sp(c).getLong(K_START_TIME_MS, 0)
    fun setStartTimeMs(c: Context, v: Long) = sp(c).edit().putLong(K_START_TIME_MS, v).apply()
    fun endTimeMs(c: Context): Long = sp(c).getLong(K_END_TIME_MS, 0)
    fun setEndTimeMs(c: Context, v: Long) = sp(c).edit().putLong(K_END_TIME_MS, v).apply()
    fun streamId(c: Context): String = sp(c).getString(K_STREAM_ID, "") ?: ""
    fun setStreamId(c: Context, v: String) = sp(c).edit().putString(K_STREAM_ID, v).apply()

    /**
     * The sample interval is clamped only on write, to the range 200..60000 ms. The getter returns
     * the stored value, or 1000 when never set.
     */
    fun sampleIntervalMs(c: Context): Long = sp(c).getLong(K_SAMPLE_MS, 1000L)
    fun setSampleIntervalMs(c: Context, v: Long) = sp(c).edit().putLong(K_SAMPLE_MS, v.coerceIn(200L, 60000L)).apply()
    /**
     * Reads are floored at 10000 ms, so a smaller stored value, such as 5000 from saveBindingV2,
     * reads back as 10000. Writes through the setter are clamped to 10000..300000.
     */
    fun uploadIntervalMs(c: Context): Long = sp(c).getLong(K_UPLOAD_MS, 10000L).coerceAtLeast(10000L)
    fun setUploadIntervalMs(c: Context, v: Long) = sp(c).edit().putLong(K_UPLOAD_MS, v.coerceIn(10000L, 300000L)).apply()
    fun maxPointsPerPacket(c: Context): Int = sp(c).getInt(K_MAX_POINTS, 100)
    /**
     * Packet size is clamped to the StupCodec bounds only on write. Reads return the stored value,
     * or 100 when never set.
     */
    fun setMaxPointsPerPacket(c: Context, v: Int) = sp(c).edit().putInt(K_MAX_POINTS, v.coerceIn(StupCodec.MIN_POINTS, StupCodec.MAX_POINTS)).apply()

    // ---- Tracking timer (accumulates across starts/pauses) ----
    fun tracking(c: Context): Boolean = sp(c).getBoolean(K_TRACKING, false)
    fun setTracking(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_TRACKING, v).apply()
    fun monitorExited(c: Context): Boolean = sp(c).getBoolean(K_MONITOR_EXITED, false)
    fun setMonitorExited(c: Context, v: Boolean) = sp(c).edit().putBoolean(K_MONITOR_EXITED, v).apply()
    fun startedAtMs(c: Context): Long = sp(c).getLong(K_STARTED_AT, 0L)
    fun setStartedAtMs(c: Context, v: Long) = sp(c).edit().putLong(K_STARTED_AT, v).apply()
    private fun accumulatedMs(c: Context): Long = sp(c).getLong(K_ACCUM_MS, 0L)

    /**
     * The result is the accumulated total plus the running leg. The leg counts only while a start
     * time is set and TrackerState.serviceRunning is true, and a clock that moved backward gives 0
     * rather than a negative leg. For example, a total of 60000 plus a leg started 10000 ms ago
     * gives 70000.
     */
    fun elapsedMs(c: Context): Long {
        val started = startedAtMs(c)
        val running = if (started > 0 && TrackerState.serviceRunning) {
            (System.currentTimeMillis() - started).coerceAtLeast(0L)
        } else {
            0L
        }
        return accumulatedMs(c) + running
    }

    /** Folds the currently running leg into the accumulated total and starts a new leg from now. */
    @Synchronized
    fun checkpointTimer(c: Context) {
        // With no running leg there is nothing to fold, so nothing is written.
        val started = startedAtMs(c)
        if (started <= 0L) return
        val now = System.currentTimeMillis()
        // Both values go in one edit. For example, a total of 60000 and a leg started 5000 ms ago
        // become 65000 with a new start of now, so elapsedMs is unchanged at that instant.
        sp(c).edit()
            .putLong(K_ACCUM_MS, accumulatedMs(c) + (now - started).coerceAtLeast(0L))
            .putLong(K_STARTED_AT, now)
            .apply()
    }

    /** Drops the running leg without adding it to the accumulated total. */
    fun recoverTimer(c: Context) =
        sp(c).edit().putLong(K_STARTED_AT, 0L).apply()

    /**
     * Overwrites any start time already set. A leg still in progress is lost unless
     * checkpointTimer or pauseTimer folded it first.
     */
    fun startTimer(c: Context) = sp(c).edit().putLong(K_STARTED_AT, System.currentTimeMillis()).apply()

    /**
     * Folds the running leg into the total and clears the start, so elapsedMs then returns the
     * total alone. With no running leg nothing changes.
     */
    fun pauseTimer(c: Context) {
        val started = startedAtMs(c)
        if (started > 0L) {
            sp(c).edit()
                .putLong(K_ACCUM_MS, accumulatedMs(c) + (System.currentTimeMillis() - started))
                .putLong(K_STARTED_AT, 0L)
                .apply()
        }
    }

    /**
     * Zeroes both the total and the running leg in one edit.
     */
    fun resetTimer(c: Context) = sp(c).edit().putLong(K_ACCUM_MS, 0L).putLong(K_STARTED_AT, 0L).apply()

    // ---- First-run permission guide / autostart prompt ----
    fun permGuideShown(c: Context): Boolean = sp(c).getBoolean(K_PERM_GUIDE_SHOWN, false)
    fun setPermGuideShown(c: Context) = sp(c).edit().putBoolean(K_PERM_GUIDE_SHOWN, true).apply()
    fun autostartConfirmed(c: Context): Boolean = sp(c).getBoolean(K_AUTOSTART_CONFIRMED, false)
    fun setAutostartConfirmed(c: Context) = sp(c).edit().putBoolean(K_AUTOSTART_CONFIRMED, true).apply()

    // ---- Sequence counters and device epoch ----
    fun deviceEpoch(c: Context): Int {
        // The epoch is minted on first read. The code checks contains rather than a zero default
        // because a minted epoch is never 0.
        if (sp(c).contains(K_DEVICE_EPOCH)) return sp(c).getInt(K_DEVICE_EPOCH, 0)
        return newEpoch(c)
    }

    fun newEpoch(c: Context): Int {
        // nextInt(Int.MAX_VALUE - 1) yields 0..Int.MAX_VALUE - 2, so adding 1 gives
        // 1..Int.MAX_VALUE - 1. The epoch and a reset of every counter are written together, so
        // point and packet numbering restart at 1 and both watermarks at 0 under the new epoch.
        val epoch = SecureRandom().nextInt(Int.MAX_VALUE - 1) + 1
        sp(c).edit()
            .putInt(K_DEVICE_EPOCH, epoch)
            .putLong(K_NEXT_POINT_SEQ, 1L)
            .putLong(K_NEXT_PACKET_SEQ, 1L)
            .putLong(K_ACCEPTED_SEQ, 0L)
            .putLong(K_DURABLE_SEQ, 0L)
            .apply()
        return epoch
    }

    fun nextPointSeq(c: Context): Long = sp(c).getLong(K_NEXT_POINT_SEQ, 1L)
    /**
     * Returns the current value and stores the next one. For example, right after newEpoch the
     * first call returns 1 and leaves 2 stored.
     */
    fun takePointSeq(c: Context): Long = nextPointSeq(c).also {
        sp(c).edit().putLong(K_NEXT_POINT_SEQ, it + 1L).apply()
    }
    /**
     * Works like the point counter but holds its own sequence, so packets and points are numbered
     * independently.
     */
    fun nextPacketSeq(c: Context): Long = sp(c).getLong(K_NEXT_PACKET_SEQ, 1L)
    fun takePacketSeq(c: Context): Long = nextPacketSeq(c).also {
        sp(c).edit().putLong(K_NEXT_PACKET_SEQ, it + 1L).apply()
    }
    fun acceptedSeq(c: Context): Long = sp(c).getLong(K_ACCEPTED_SEQ, 0L)
    fun durableSeq(c: Context): Long = sp(c).getLong(K_DURABLE_SEQ, 0L)
    /**
     * Each watermark only moves forward, compared separately. With 40 stored, a report of 35 keeps
     * 40 and a report of 45 stores 45.
     */
    fun setAckWatermarks(c: Context, accepted: Long, durable: Long) =
        sp(c).edit()
            .putLong(K_ACCEPTED_SEQ, maxOf(acceptedSeq(c), accepted))
            .putLong(K_DURABLE_SEQ, maxOf(durableSeq(c), durable))
            .apply()

    // ---- Upload / fix summary ----
    fun uploadedTotal(c: Context): Long = sp(c).getLong(K_UPLOADED, 0L)
    /**
     * Adds n to the stored total.
     */
    fun addUploaded(c: Context, n: Int) = sp(c).edit().putLong(K_UPLOADED, uploadedTotal(c) + n).apply()
    fun lastUploadMs(c: Context): Long = sp(c).getLong(K_LAST_UPLOAD, 0L)
    fun setLastUploadMs(c: Context, v: Long) = sp(c).edit().putLong(K_LAST_UPLOAD, v).apply()

    fun lastFixMs(c: Context): Long = sp(c).getLong(K_LAST_FIX, 0L)
    fun lastLatE7(c: Context): Int = sp(c).getInt(K_LAST_LAT, 0)
    fun lastLngE7(c: Context): Int = sp(c).getInt(K_LAST_LNG, 0)
    /**
     * Accuracy, speed and course return -1 when never set, while latitude and longitude return 0.
     */
    fun lastAccDm(c: Context): Int = sp(c).getInt(K_LAST_ACC, -1)
    fun lastSogCms(c: Context): Int = sp(c).getInt(K_LAST_SOG, -1)
    fun lastCogCenti(c: Context): Int = sp(c).getInt(K_LAST_COG, -1)
    fun setLastFix(
        c: Context,
        latE7: Int,
        lngE7: Int,
        accDm: Int,
        sogCms: Int,
        cogCenti: Int,
        fixTimeMs: Long = System.currentTimeMillis(),
    ) {
        // All six values are written in one edit, so a reader sees them change together rather
        // than mixing two fixes.
        sp(c).edit()
            .putLong(K_LAST_FIX, fixTimeMs)
            .putInt(K_LAST_LAT, latE7).putInt(K_LAST_LNG, lngE7)
            .putInt(K_LAST_ACC, accDm).putInt(K_LAST_SOG, sogCms).putInt(K_LAST_COG, cogCenti)
            .apply()
    }

    /** Clears the binding but keeps the device id and settings, then starts a new epoch. */
    fun clearBinding(c: Context) {
        // deviceId mints and saves an id when none exists, so a valid id is always carried over.
        val device = deviceId(c)
        val guide = permGuideShown(c)
        val autostart = autostartConfirmed(c)
        val server = serverBaseUrl(c)
        // Read raw rather than through language, so a key that was never set stays null instead of
        // becoming "system".
        val language = sp(c).getString(K_LANG, "system")
        // The clear is its own edit, applied before the re-puts below, so the kept values land in
        // the emptied file. It also drops every stream registration, timer value, fix, counter and
        // toggle.
        sp(c).edit().clear().apply()
        sp(c).edit()
            .putString(K_DEVICE, device)
            .putString(K_SERVER, server)
            .putString(K_LANG, language)
            .putBoolean(K_PERM_GUIDE_SHOWN, guide)
            .putBoolean(K_AUTOSTART_CONFIRMED, autostart)
            .apply()
        // A fresh binding receives a fresh sequence space.
        newEpoch(c)
    }
}

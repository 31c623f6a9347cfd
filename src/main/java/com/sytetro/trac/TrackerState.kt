/*
 * Holds the tracker's live status in one process-wide object of volatile fields that any thread
 * may read or write. hydrate refills the counters and the last fix from Prefs and the location
 * database. reset returns every field except serviceRunning to its starting value.
 */
package com.sytetro.trac

import android.content.Context

object TrackerState {
    @Volatile var listening: Boolean = false
    @Volatile var tracking: Boolean = false
    @Volatile var hasFix: Boolean = false
    @Volatile var authError: Boolean = false
    @Volatile var serviceRunning: Boolean = false
    @Volatile var flushing: Boolean = false

    @Volatile var lastFixMs: Long = 0
    @Volatile var lastLatE7: Int = 0
    @Volatile var lastLngE7: Int = 0
    /**
     * These fields use -1 as their reset value, unlike the coordinates, which reset to 0.
     */
    @Volatile var lastAccDm: Int = -1
    @Volatile var lastSogCms: Int = -1
    @Volatile var lastCogCenti: Int = -1
    @Volatile var satellites: Int = -1
    @Volatile var satellitesTotal: Int = -1

    @Volatile var batteryPct: Int = -1
    @Volatile var startedAtMs: Long = 0
    @Volatile var epoch: Int = 0
    @Volatile var pointSeq: Long = 0
    @Volatile var packetSeq: Long = 0
    @Volatile var acceptedSeq: Long = 0
    @Volatile var durableSeq: Long = 0
    @Volatile var pendingCount: Int = 0
    @Volatile var uploadedTotal: Long = 0
    @Volatile var lastUploadMs: Long = 0
    @Volatile var message: String = ""

    fun hydrate(c: Context) {
        epoch = Prefs.deviceEpoch(c)
        // Stores the last used point number: a stored next value of 5 gives 4, and 0 is held at 0
        // rather than -1.
        pointSeq = (Prefs.nextPointSeq(c) - 1L).coerceAtLeast(0L)
        packetSeq = Prefs.nextPacketSeq(c)
        acceptedSeq = Prefs.acceptedSeq(c)
        durableSeq = Prefs.durableSeq(c)
        uploadedTotal = Prefs.uploadedTotal(c)
        lastUploadMs = Prefs.lastUploadMs(c)
        // A failing database query leaves the count at 0.
        pendingCount = runCatching { LocationDb.getInstance(c).countUnsentPoints() }.getOrDefault(0)
        val durableFixMs = Prefs.lastFixMs(c)
        // The stored fix is copied only when no fix is in memory, so a fix already held is not
        // replaced by the stored one.
        if (lastFixMs <= 0 && durableFixMs > 0) {
            lastFixMs = durableFixMs
            lastLatE7 = Prefs.lastLatE7(c)
            lastLngE7 = Prefs.lastLngE7(c)
            lastAccDm = Prefs.lastAccDm(c)
            lastSogCms = Prefs.lastSogCms(c)
            lastCogCenti = Prefs.lastCogCenti(c)
        }
        hasFix = lastFixMs > 0
        tracking = Prefs.tracking(c)
        startedAtMs = Prefs.startedAtMs(c)
        // An existing message is kept, and a blank one is set to the tracking text or left empty.
        if (message.isBlank()) message = if (tracking) "追踪中" else ""
    }

    fun reset() {
        authError = false
        flushing = false
        tracking = false
        listening = false
        hasFix = false
        lastFixMs = 0
        lastLatE7 = 0
        lastLngE7 = 0
        lastAccDm = -1
        lastSogCms = -1
        lastCogCenti = -1
        satellites = -1
        satellitesTotal = -1
        batteryPct = -1
        startedAtMs = 0
        epoch = 0
        pointSeq = 0
        packetSeq = 0
        acceptedSeq = 0
        durableSeq = 0
        pendingCount = 0
        uploadedTotal = 0
        lastUploadMs = 0
        message = ""
    }
}

package com.sytetro.trac

import android.content.Context

object TrackingReadiness {
    fun startMs(c: Context) = if (Prefs.protocolVersion(c) == 2) Prefs.startTimeMs(c) else Prefs.raceStartMs(c)
    fun endMs(c: Context) = if (Prefs.protocolVersion(c) == 2) Prefs.endTimeMs(c) else Prefs.raceEndMs(c)
    fun waiting(c: Context) = startMs(c) > System.currentTimeMillis()
    /**
     * FINISHED ends it at any time. An end time of 0 or less never ends it by the clock.
     */
    fun ended(c: Context) = Prefs.eventState(c) == "FINISHED" ||
        (endMs(c) > 0 && System.currentTimeMillis() >= endMs(c))

    /** The notification's phase text while tracking outside standby. */
    fun phaseLabel(c: Context): Int = when {
        ended(c) -> R.string.record_ended
        TrackerState.hasFix -> R.string.record_recording
        else -> R.string.record_searching
    }

    /** Time left before the race start, or null once it has started or ended. */
    fun countdownMs(c: Context): Long? =
        RecordingClock.countdownMs(startMs(c), endMs(c), Prefs.eventState(c), System.currentTimeMillis())
}

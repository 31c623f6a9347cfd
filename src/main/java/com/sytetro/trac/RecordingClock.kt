/*
 * Time arithmetic for the recording display: elapsed segment time, the countdown before the race
 * start, and the countdown's text.
 */
package com.sytetro.trac

object RecordingClock {
    fun segmentMs(startedAtMs: Long, raceStartMs: Long, nowMs: Long): Long {
        if (startedAtMs <= 0L) return 0L
        // The segment counts from whichever is later, recording start or race start, and is never
        // negative.
        return (nowMs - maxOf(startedAtMs, raceStartMs)).coerceAtLeast(0L)
    }

    fun countdownMs(
        raceStartMs: Long,
        raceEndMs: Long,
        eventState: String,
        nowMs: Long
    ): Long? {
        if (eventState.equals("FINISHED", true) ||
            raceStartMs <= nowMs ||
            raceEndMs > 0L && nowMs >= raceEndMs
        ) return null
        return raceStartMs - nowMs
    }

    fun countdownText(remainingMs: Long): String {
        // Rounds up to whole seconds: 1001 ms shows as 2 s, 1000 ms as 1 s, and 0 ms as 0 s.
        val second = (remainingMs + 999L) / 1000L
        return TimeFmt.duration(second * 1000L)
    }
}

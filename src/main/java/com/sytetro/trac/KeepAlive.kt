/*
 * Alarms that deliver LifecycleReceiver.ACTION_KEEPALIVE to LifecycleReceiver, which restarts
 * TrackingService while the tracking flag is on. enable sets a repeating alarm, kick a one-shot
 * alarm after a delay, and disable cancels both.
 */
package com.sytetro.trac

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

object KeepAlive {
    private const val PERIOD_MS = 15 * 60_000L
    private const val REQ_REPEAT = 20
    private const val REQ_KICK = 21

    private fun alarms(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pending(c: Context, requestCode: Int, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            c, requestCode,
            Intent(c, LifecycleReceiver::class.java).setAction(LifecycleReceiver.ACTION_KEEPALIVE),
            flags or PendingIntent.FLAG_IMMUTABLE
        )

    fun enable(c: Context) {
        val pi = pending(c, REQ_REPEAT, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        alarms(c).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PERIOD_MS, PERIOD_MS, pi
        )
    }

    fun kick(c: Context, delayMs: Long) {
        val pi = pending(c, REQ_KICK, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        alarms(c).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
    }

    fun disable(c: Context) {
        for (code in listOf(REQ_REPEAT, REQ_KICK)) {
            pending(c, code, PendingIntent.FLAG_NO_CREATE)?.let { alarms(c).cancel(it); it.cancel() }
        }
    }
}

package com.sytetro.trac

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest : RaceTest() {
    /**
     * A notification without text yields the string "null" here, because Kotlin's toString on a
     * null CharSequence gives "null". The wait below simply keeps polling in that case.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The service's notification as last refreshed, once it shows [state]. */
    private fun notification(state: String): Notification {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notification 1001 is refreshed asynchronously, so the test waits until its text shows
        // the expected state.
        waitFor { manager.getNotification(1001)?.let { text(it) } == state }
        return manager.getNotification(1001)
    }

    @Test
    fun recordsInForegroundAndQueuesV2Fixes() {
        // With the language set to "zh", the notification and status strings asserted below are
        // the Chinese ones.
        LanguageManager.setLanguage(app, "zh")
        join("HRB101")
        val service = startService()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val notification = notification("正在搜索 GPS")
        assertEquals("SurgeTrac · CHN 101 Blue Heron", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Two fixes, the first 2 s old and the second fresh, so both should reach the queue.
        fix(31.2304, 121.4737, 2000)
        fix(31.2305, 121.4738)
        val db = LocationDb.getInstance(app)
        waitFor { db.countUnsentPoints() == 2 }
        val stream = db.getOrCreateStream(Prefs.bindingId(app), Prefs.bindingVersion(app), Prefs.eventId(app), Prefs.boatId(app))
        assertEquals(2, db.countPendingPointsV2(stream.streamId))
        // The last fix's latitude in 1e-7 degrees: 31.2305 × 10^7 = 312305000.
        assertEquals(312305000, TrackerState.lastLatE7)
        // Accuracy 4.7 m is stored as 47 decimetres. Speed 5.25 m/s is stored as 525 cm/s.
        assertEquals(47, Prefs.lastAccDm(app))
        assertEquals(525, Prefs.lastSogCms(app))
        assertTrue(TrackerState.tracking && TrackerState.listening)
        notification("记录中")
    }

    @Test
    fun queuesV1FixesForAV1Binding() {
        // With V2 off on the server, the binding from this join goes through the V1 telemetry
        // path.
        server.v2Enabled = false
        join("HRB202")
        startService()
        fix(31.2304, 121.4737)
        // The V1 queue is sent by the V1 engine within its interval, and may be sent at once.
        waitFor(15_000) { server.pointCount(Prefs.bindingId(app)) == 1 }
        assertEquals(Prefs.deviceEpoch(app), server.points(Prefs.bindingId(app)).single().epoch)
        assertTrue(server.received().any { it.startsWith("POST /api/v1/device/telemetry") })
    }

    @Test
    fun waitsInStandbyBeforeTheRaceStart() {
        join("AUT303")
        startService()
        notification(app.getString(R.string.record_waiting))
        assertTrue(TrackerState.message.startsWith("待机中"))
        assertFalse(TrackerState.listening)
        fix(31.2304, 121.4737)
        // The pause gives background threads time to handle the fix before the queue is checked
        // for nothing recorded.
        Thread.sleep(300)
        idle()
        assertEquals(0, LocationDb.getInstance(app).countUnsentPoints())
        // The status poll before the start keeps it in standby.
        waitFor(25_000) { server.received().any { it.startsWith("GET /api/v2/device/status") } }
        Thread.sleep(300)
        idle()
        assertFalse(TrackerState.listening)
        assertTrue(TrackerState.message.startsWith("待机中"))
    }

    @Test
    fun statusPollStopsWhenServerDisablesCollectionOrRevokes() {
        join("HRB101")
        val first = startService()
        // Turning collection off stops the service without an auth error. Revoking, below, stops
        // it with one and makes startTracking refuse.
        server.setCollectionEnabled(Prefs.bindingId(app), false)
        waitFor(25_000) { shadowOf(first).isStoppedBySelf }
        assertFalse(Prefs.tracking(app))
        assertFalse(TrackerState.authError)

        val second = startService()
        server.revoke(Prefs.bindingId(app))
        waitFor(25_000) { shadowOf(second).isStoppedBySelf }
        assertTrue(TrackerState.authError)
        assertFalse(TrackingService.startTracking(app))

        // A V1 round that has finished ends it too.
        server.v2Enabled = false
        // SPR404 is the finished V1 round, so the third service stops by itself.
        join("SPR404")
        val third = startService()
        waitFor(25_000) { shadowOf(third).isStoppedBySelf }
        assertFalse(Prefs.tracking(app))
    }

    @Test
    fun notificationPauseActionStopsRecording() {
        join("HRB101")
        val service = startService()
        val pause = notification(app.getString(R.string.record_searching)).actions.single()
        assertEquals(app.getString(R.string.btn_pause), pause.title.toString())
        // The saved intent of the pause action is fed straight to onStartCommand, as if the
        // notification button had been tapped.
        service.onStartCommand(shadowOf(pause.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(Prefs.tracking(app))
    }

    @Test
    fun keepAliveAlarmAndBootRestartWhileTracking() {
        join("HRB101")
        startService()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Exactly one alarm is expected, and its PendingIntent carries the keep-alive broadcast.
        val keepAlive = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
        assertEquals(LifecycleReceiver.ACTION_KEEPALIVE, keepAlive.action)
        LifecycleReceiver().onReceive(app, keepAlive)
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)

        // Once location permission is withdrawn, a keep-alive turns tracking off, starts no
        // service and leaves no alarm scheduled.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        LifecycleReceiver().onReceive(app, keepAlive)
        assertFalse(Prefs.tracking(app))
        assertEquals(null, shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}

/*
 * Robolectric tests drive MonitorActivity after joining a race through RaceTest's join helper and
 * test server. They check the displayed binding, position, counts and countdown, the start and
 * permission path, the pause and exit confirmations, opening the live page and the hosted server
 * check. Service actions are read from the shadow application's started-service queue.
 */
package com.sytetro.trac

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MonitorTest : RaceTest() {
    private fun monitor(intent: Intent = Intent(app, MonitorActivity::class.java)) =
        Robolectric.buildActivity(MonitorActivity::class.java, intent).setup()

    private fun MonitorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Grants only fine location, which is the only permission startRecording checks.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Presses the positive button of the latest dialog and lets the main looper run the resulting
     * work.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun showsBindingFixCountsAndCountdown() {
        LanguageManager.setLanguage(app, "en")
        join("HRB101")
        // These stored values appear on screen as 31.23040°N, 121.47370°W, 4.7 m, 10.2 kn and 90°,
        // and the position time is five seconds in the past.
        Prefs.setLastFix(app, 312304000, -1214737000, 47, 525, 9000, System.currentTimeMillis() - 5000)
        Prefs.addUploaded(app, 7)
        LocationDb.getInstance(app).insert(LocationDb.PendingPoint(0, Prefs.deviceEpoch(app), 1, 1000L, 1, 1, 0, 0, 20, 50))
        AppLog.add("GPS", "fix line")
        val activity = monitor().get()
        assertEquals("Blue Heron", activity.text(R.id.tvBoatName))
        assertEquals("ILCA 7 | CHN 101", activity.text(R.id.tvSailNo))
        assertEquals("Harbour Cup", activity.text(R.id.tvRaceName))
        assertTrue(activity.text(R.id.tvStatus).startsWith("31.23040°N 121.47370°W"))
        assertEquals("10.2 kn", activity.text(R.id.tvSog))
        assertEquals("90°", activity.text(R.id.tvCog))
        assertEquals("4.7 m", activity.text(R.id.tvAccuracy))
        assertEquals("Pending 1 · Uploaded 7", activity.text(R.id.tvStats))
        assertTrue(activity.text(R.id.tvLogConsole).endsWith("GPS fix line"))
        // Nothing has been recorded yet, so the timer shows zero elapsed time.
        assertEquals("00:00:00", activity.text(R.id.tvElapsed))

        LocationDb.getInstance(app).clear()
        join("AUT303")
        // After joining AUT303 the start is about an hour away. The pattern accepts 00:59 or 01:00
        // because seconds pass between the join and the render.
        assertTrue(monitor().get().text(R.id.tvElapsed).matches(Regex("Starts in (00:59|01:00):\\d\\d")))
    }

    @Test
    fun startAsksForLocationThenRecordsAndRefusalIsShown() {
        // The joined intent auto-starts, and without location permission the screen asks for it
        // first.
        val activity = monitor(join("HRB101")).get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(Prefs.tracking(app))
        grantLocation()
        Prefs.setMonitorExited(app, true)
        val request = shadowOf(activity).lastRequestedPermission
        // Calling the result by hand re-enters startRecording, which now has permission and starts
        // the service.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Prefs.tracking(app))
        assertFalse(Prefs.monitorExited(app))
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)

        Prefs.setTracking(app, false)
        TrackerState.authError = true
        activity.findViewById<View>(R.id.recordCard).performClick()
        assertEquals(activity.getString(R.string.record_auth_error), activity.text(R.id.tvSessionStatus))
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun pauseAndExitAskFirst() {
        join("HRB101")
        grantLocation()
        val activity = monitor().get()
        // TrackerState.tracking is set so the record card opens the pause confirmation instead of
        // starting.
        TrackerState.tracking = true
        Prefs.setTracking(app, true)
        activity.findViewById<View>(R.id.recordCard).performClick()
        confirm()
        assertFalse(Prefs.tracking(app))
        assertEquals(TrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        activity.findViewById<View>(R.id.btnBack).performClick()
        confirm()
        assertTrue(Prefs.monitorExited(app))
        // Exiting sends the exit action, opens EntryActivity and finishes the monitor.
        assertEquals(TrackingService.ACTION_EXIT, shadowOf(app).nextStartedService.action)
        assertEquals(EntryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun livePageOpensOrSaysItCannot() {
        join("HRB101")
        val activity = monitor().get()
        activity.findViewById<View>(R.id.btnLiveBadge).performClick()
        assertEquals("https://stage.regatta.example/live/evt-harbour-cup", shadowOf(activity).nextStartedActivity.dataString)
        // With activity checks on, the live page start fails, so the screen shows the open-failed
        // toast.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.btnLiveBadge).performClick()
        assertEquals(activity.getString(R.string.open_live_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun previewDialogLoadsLinkAndCheckFollowsServer() {
        LanguageManager.setLanguage(app, "en")
        join("HRB101")
        val activity = monitor().get()
        val status = activity.findViewById<TextView>(R.id.tvServerStatusSubtitle)
        // Right after joining, the server check reports that the device has not passed, so the
        // subtitle settles on the not-passed text.
        waitFor { status.text == activity.getString(R.string.monitor_server_status_invalid) }

        activity.findViewById<View>(R.id.rowServerStatus).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(PreviewLinkOpener.TAG) as DialogFragment
        val web = dialog.dialog!!.window!!.decorView.findViewWithTag<WebView>("stage-preview-web")
        waitFor { shadowOf(web).lastLoadedUrl != null }
        // The preview page loads the server's my-tracks path with lang=en and a URL-safe fragment
        // after '#'.
        assertTrue(shadowOf(web).lastLoadedUrl.matches(Regex("\\Q$base\\E/my-tracks\\?lang=en#[A-Za-z0-9_-]+")))

        val packet = StupCodec.encodePacket(StupCodec.Header(Prefs.deviceEpoch(app), 1, 1, System.currentTimeMillis()),
            listOf(StupCodec.Point(System.currentTimeMillis(), 31.2, 121.4)))
        // Uploading a packet for this device makes the next server check pass. Dismissing the
        // dialog leads to a new check, and the subtitle changes to connected.
        assertTrue(ApiV2.uploadStupBinary(base, TokenStore.load(app)!!, packet) is ApiV2.Outcome.Ok)
        dialog.dismiss()
        waitFor { status.text == activity.getString(R.string.monitor_server_status_connected) }

        server.stop()
        // With the server stopped, a manual re-check ends as offline.
        activity.refreshHostedCheck()
        waitFor { status.text == activity.getString(R.string.monitor_server_status_offline) }
    }
}

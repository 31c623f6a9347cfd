/*
 * Robolectric tests drive the entry flow: splash routing, binding by typed code, IME action, demo
 * code or deep link, rebinding with unsent points, keeping the language toggle, the organizer link
 * and recent card, and the permission guide. The app, server, waitFor and idle members come from
 * RaceTest. Within a test, steps build on the Prefs and database state left by earlier steps, so
 * their order matters.
 */
package com.sytetro.trac

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EntryTest : RaceTest() {
    /**
     * setup() takes the activity through create, start and resume with the given intent.
     */
    private fun entry(intent: Intent = Intent(app, EntryActivity::class.java)) =
        Robolectric.buildActivity(EntryActivity::class.java, intent).setup()

    /**
     * Fills the code field and presses the enter button, the same path a user takes.
     */
    private fun EntryActivity.type(code: String) {
        findViewById<EditText>(R.id.etCode).setText(code)
        findViewById<View>(R.id.btnEnter).performClick()
    }

    private fun EntryActivity.error() = findViewById<TextView>(R.id.tvErrorCode).text.toString()

    /**
     * Binding finishes asynchronously, so this waits until a started activity is queued and then
     * takes it from the queue. Later calls therefore see only newer starts.
     */
    private fun EntryActivity.awaitMonitor(): Intent {
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        val next = shadowOf(this).nextStartedActivity
        assertEquals(MonitorActivity::class.java.name, next.component!!.className)
        return next
    }

    /**
     * Either taps the splash root or lets two seconds of main-looper time pass, then returns the
     * activity the splash started.
     */
    private fun splashTarget(intent: Intent, tap: Boolean = true): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        if (tap) splash.findViewById<View>(R.id.splashRoot).performClick()
        else shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashRoutesByBindingAndLaunch() {
        val launch = Intent(app, SplashActivity::class.java)
        // With no binding, waiting out the splash leads to EntryActivity.
        assertEquals(EntryActivity::class.java.name, splashTarget(launch, tap = false).component!!.className)
        Prefs.saveBindingV2(app, "b-1", 1, "evt", "boat")
        assertEquals(MonitorActivity::class.java.name, splashTarget(launch).component!!.className)
        // Even when bound, the rebind extra routes to EntryActivity and is passed along to it.
        val rebind = splashTarget(Intent(launch).putExtra(EntryActivity.EXTRA_REBIND, true))
        assertEquals(EntryActivity::class.java.name, rebind.component!!.className)
        assertTrue(rebind.getBooleanExtra(EntryActivity.EXTRA_REBIND, false))
        val link = splashTarget(Intent(launch).setData(Uri.parse("sytetro://bind?code=HRB101")))
        // A bind link's data reaches the next screen unchanged.
        assertEquals("sytetro://bind?code=HRB101", link.dataString)
        // Once monitoring has been exited, a bound device is routed to EntryActivity again.
        Prefs.setMonitorExited(app, true)
        assertEquals(EntryActivity::class.java.name, splashTarget(launch).component!!.className)
    }

    @Test
    fun typedCodeBindsOverV2() {
        LocationDb.getInstance(app).insert(LocationDb.PendingPoint(0, 1, 1, 1000L, 1, 1, 0, 0, 20, 50))
        val activity = entry().get()
        // The code is typed in lower case, and the binding still succeeds.
        activity.type("hrb101")
        val next = activity.awaitMonitor()
        val binding = server.bindings().single()
        // The literal key is MonitorActivity.EXTRA_AUTO_START, so the monitor starts recording as
        // soon as it opens.
        assertTrue(next.getBooleanExtra("extra_auto_start", false))
        assertEquals(binding.token, TokenStore.load(app))
        assertEquals(binding.bindingId, Prefs.bindingId(app))
        assertEquals(2, Prefs.protocolVersion(app))
        assertEquals("Blue Heron", Prefs.boatName(app))
        // The server records the same device id that Prefs holds.
        assertEquals(Prefs.deviceId(app), binding.deviceId)
        assertEquals(0, LocationDb.getInstance(app).countUnsentPoints())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun joinErrorsAreShown() {
        val activity = entry().get()
        activity.type("AB1")
        assertEquals(activity.getString(R.string.code_invalid), activity.error())
        assertTrue(server.received().isEmpty())
        activity.type("ZZZ999")
        // The button is disabled while a request is in flight. Once it is enabled again and an
        // error is showing, the server's reply has been handled.
        waitFor { activity.findViewById<View>(R.id.btnEnter).isEnabled && activity.error().isNotBlank() }
        assertEquals("监控码不存在或已过期", activity.error())
        server.stop()
        activity.type("HRB101")
        waitFor { activity.error() == "网络连接失败，请检查网络后重试" }
        assertFalse(Prefs.isBound(app))
    }

    @Test
    fun joinFallsBackToV1WhenV2IsMissing() {
        // The test server stops answering the v2 join, so the join falls back to v1 and stores
        // protocol version 1.
        server.v2Enabled = false
        val activity = entry().get()
        val code = activity.findViewById<EditText>(R.id.etCode)
        code.setText("HRB202")
        // The IME "go" action submits the code just as the enter button does.
        code.onEditorAction(EditorInfo.IME_ACTION_GO)
        activity.awaitMonitor()
        assertEquals(1, Prefs.protocolVersion(app))
        assertEquals("Sea Swift", Prefs.boatName(app))
        assertEquals("evt-harbour-cup", Prefs.raceId(app))
        assertEquals(server.bindings().single().token, TokenStore.load(app))
    }

    @Test
    fun demoCodeEntersWithoutServer() {
        val activity = entry().get()
        activity.type("DEMO01")
        activity.awaitMonitor()
        assertEquals("DEMO-BINDING-001", Prefs.bindingId(app))
        assertTrue(server.received().isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deepLinksBind() {
        // A link from a host that is not accepted is ignored after the screen goes idle, and no
        // request reaches the server.
        val ignored = entry(Intent(app, EntryActivity::class.java).setData(Uri.parse("https://evil.example/join?code=HRB101")))
        idle()
        assertTrue(server.received().isEmpty())
        // A join link arriving through onNewIntent on the running screen binds the code it
        // carries.
        ignored.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.regattahub.example/join?code=hrb202")))
        ignored.get().awaitMonitor()
        assertEquals("Sea Swift", Prefs.boatName(app))
        // The app's own bind scheme binds too, here starting a fresh screen.
        val app2 = entry(Intent(Intent.ACTION_VIEW, Uri.parse("sytetro://bind?code=AUT303"))).get()
        app2.awaitMonitor()
        assertEquals("Red Kite", Prefs.boatName(app))
    }

    @Test
    fun rebindWithUnsentPointsAsksFirstAndTrackingRefuses() {
        val first = entry().get()
        first.type("HRB101")
        first.awaitMonitor()
        val db = LocationDb.getInstance(app)
        val stream = db.getOrCreateStream(Prefs.bindingId(app), Prefs.bindingVersion(app), Prefs.eventId(app), Prefs.boatId(app))
        // One unsent point is added to the current binding's stream, and the rebind prompt later
        // reports it.
        db.insertPointV2(LocationDb.V2Point(0, stream.streamId, 1, 1000L, 1, 1))

        // While tracking is on, rebinding is refused with the pending-points message, the screen
        // goes back to the monitor and the server keeps a single binding.
        Prefs.setTracking(app, true)
        val refused = entry().get()
        refused.type("HRB202")
        assertEquals(refused.getString(R.string.record_pending_block), refused.error())
        refused.awaitMonitor()
        assertEquals(1, server.bindings().size)

        Prefs.setTracking(app, false)
        val second = entry().get()
        second.type("HRB202")
        // With tracking off, a confirmation dialog appears whose message includes the unsent count
        // of 1. Accepting it binds the new code and clears the unsent points.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("1"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        second.awaitMonitor()
        assertEquals("Sea Swift", Prefs.boatName(app))
        assertEquals(0, db.countUnsentPoints())
    }

    @Test
    fun languageToggleIsKept() {
        // The system is English. Each new screen follows the last toggle, whichever screen made it.
        var zh = false
        // Five rounds alternate between English and Chinese. Each new screen must start in the
        // language chosen on the previous screen.
        repeat(5) {
            val activity = entry().get()
            val title = activity.findViewById<TextView>(R.id.tvTitle)
            assertEquals(if (zh) "加入比赛" else "Join a race", title.text.toString())
            activity.findViewById<View>(R.id.btnLanguage).performClick()
            // One second of looper time is enough for the 180 ms fade out and fade in to finish.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            zh = !zh
            assertEquals(if (zh) "zh" else "en", Prefs.language(app))
            // The same title view changes text in place, without the screen being recreated.
            assertEquals(if (zh) "加入比赛" else "Join a race", title.text.toString())
            // The toggle label names the language it switches to, not the current one.
            assertEquals(if (zh) "EN" else "中文", activity.findViewById<TextView>(R.id.tvLanguageText).text.toString())
            // The faded texts are shown again.
            for (id in listOf(R.id.tvLanguageText, R.id.tvSubtitle, R.id.tvTitle, R.id.etCode, R.id.tvBtnEnter,
                    R.id.tvBtnScan, R.id.tvRecentHeader, R.id.btnOrganizer))
                assertEquals(1f, activity.findViewById<View>(id).alpha)
        }
        // The app context's own configuration stays English, because the toggles change only the
        // wrapped screen resources.
        assertEquals("en", app.resources.configuration.locales[0].language)
    }

    @Test
    fun organizerLinkAndRecentCard() {
        // Called on the app context, which is not a BaseActivity, so only the stored language
        // changes.
        LanguageManager.setLanguage(app, "en")
        val unbound = entry().get()
        assertEquals(View.GONE, unbound.findViewById<View>(R.id.recentSection).visibility)
        unbound.findViewById<View>(R.id.btnOrganizer).performClick()
        // The organizer link carries the chosen language as its lang query parameter.
        assertEquals("https://www.regattahub.example/?lang=en", shadowOf(unbound).nextStartedActivity.dataString)

        Prefs.saveBindingV2(app, "b-1", 1, "evt", "boat", boatName = "Blue Heron", sailNo = "CHN 101", groupName = "ILCA 7")
        val bound = entry().get()
        assertEquals(View.VISIBLE, bound.findViewById<View>(R.id.recentSection).visibility)
        // The recent card joins group and sail number with " | ", as the monitor screen does.
        assertEquals("ILCA 7 | CHN 101", bound.findViewById<TextView>(R.id.recentSail).text.toString())
        bound.findViewById<View>(R.id.recentCard).performClick()
        assertEquals(MonitorActivity::class.java.name, shadowOf(bound).nextStartedActivity.component!!.className)
    }

    @Test
    fun permissionGuideShowsStateAndConfirmsAutoStart() {
        val controller = entry(Intent(app, EntryActivity::class.java).putExtra(EntryActivity.EXTRA_SHOW_PERM, true))
        val activity = controller.get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(Prefs.permGuideShown(app))
        val auto = dialog.findViewById<TextView>(R.id.tvStatusAutoStart)
        assertEquals(activity.getString(R.string.perm_not_enabled), dialog.findViewById<TextView>(R.id.tvStatusGps).text.toString())
        assertEquals(activity.getString(R.string.perm_not_enabled), auto.text.toString())
        // Rows show what the user allowed once the answer comes back.
        dialog.findViewById<View>(R.id.rowGps).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // IntArray(2) holds zeros, which equal PERMISSION_GRANTED. The guide reads the permission
        // state itself, so granting on the shadow is what turns the row on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        assertEquals(activity.getString(R.string.perm_enabled), dialog.findViewById<TextView>(R.id.tvStatusGps).text.toString())
        dialog.findViewById<View>(R.id.rowBgRunning).performClick()
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pausing and resuming the screen triggers BaseActivity.onResume, which re-renders the
        // guide with the new battery-optimization state.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.perm_enabled), dialog.findViewById<TextView>(R.id.tvStatusBgRunning).text.toString())
        // Tapping the auto-start row records the confirmation, re-renders the row at once and
        // opens the app details settings page.
        dialog.findViewById<View>(R.id.rowAutoStart).performClick()
        assertTrue(Prefs.autostartConfirmed(app))
        assertEquals(activity.getString(R.string.perm_enabled), auto.text.toString())
        assertEquals(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).action,
            shadowOf(activity).nextStartedActivity.action)
    }
}

// The start: runs the app in its host, Robolectric, from SplashActivity against the race-server
// stand-in. The host plays only a person's part (launches the app, types the join code, allows the
// permissions asked for, moves the phone: GPS fixes) and prints what the screens show; the server
// prints what it receives. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dcode=HRB101]
package com.sytetro.trac.stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sytetro.trac.EntryActivity
import com.sytetro.trac.LocationDb
import com.sytetro.trac.MonitorActivity
import com.sytetro.trac.Prefs
import com.sytetro.trac.R
import com.sytetro.trac.RaceTest
import com.sytetro.trac.SplashActivity
import com.sytetro.trac.TrackingReadiness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart : RaceTest() {
    private fun show(screen: String, activity: Activity, vararg ids: Int) =
        println("== $screen: " + ids.joinToString(" | ") { activity.findViewById<TextView>(it).text })

    @Test
    fun run() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val entry = Robolectric.buildActivity(EntryActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        show("Entry", entry, R.id.tvTitle, R.id.tvSubtitle, R.id.tvBtnEnter, R.id.tvBtnScan, R.id.tvVersion)
        entry.findViewById<EditText>(R.id.etCode).setText(System.getProperty("code", "HRB101"))
        entry.findViewById<View>(R.id.btnEnter).performClick()
        waitFor { shadowOf(entry).peekNextStartedActivity() != null }
        val monitor = Robolectric.buildActivity(MonitorActivity::class.java, shadowOf(entry).nextStartedActivity).setup().get()

        val ask = shadowOf(monitor).lastRequestedPermission
        println("== Asked for: " + ask.requestedPermissions.joinToString())
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        monitor.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        runService(shadowOf(app).nextStartedService)
        repeat(5) { fix(31.2304 + it * 1e-4, 121.4737 + it * 1e-4, (4 - it) * 1000L) }
        // Before the start (standby) and after the end, fixes are shown but not recorded.
        val recording = !TrackingReadiness.waiting(app) && !TrackingReadiness.ended(app)
        if (recording) {
            waitFor { LocationDb.getInstance(app).countUnsentPoints() == 5 || server.pointCount(Prefs.bindingId(app)) > 0 }
            waitFor(30_000) { server.pointCount(Prefs.bindingId(app)) == 5 && LocationDb.getInstance(app).countUnsentPoints() == 0 }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        show("Monitor", monitor, R.id.tvBoatName, R.id.tvSailNo, R.id.tvRaceName, R.id.tvSessionStatus, R.id.tvElapsed,
            R.id.tvStatus, R.id.tvSog, R.id.tvCog, R.id.tvAccuracy, R.id.tvStats, R.id.tvServerStatusSubtitle)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1001)
        println("== Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " +
            notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        println("== Log:\n" + monitor.findViewById<TextView>(R.id.tvLogConsole).text)
        val points = server.points(Prefs.bindingId(app))
        println("== Server holds ${points.size} points: " + points.joinToString { "#${it.seq} ${it.point.lat},${it.point.lng}" })
        assertEquals(if (recording) 5 else 0, points.size)
    }
}

package com.sytetro.trac

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.sytetro.trac.stubs.RaceServer
import com.sytetro.trac.stubs.StubHost
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the race-server stand-in for each test and points the app at it. */
abstract class RaceTest {
    lateinit var server: RaceServer
    lateinit var base: String
    val app: Application get() = RuntimeEnvironment.getApplication()

    open fun config(): JSONObject = RaceServer.config()

    @Before
    fun startServer() {
        StubHost.install()
        // App singletons outlive a test in Robolectric's sandbox: start each test from scratch.
        LocationDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as LocationDb?)?.writableDatabase?.close()
            set(null, null)
        }
        TrackerState.reset()
        AppLog.clear()
        server = RaceServer(config())
        base = server.start()
        Prefs.setServerBaseUrl(app, base)
        // The phone is online: its network has internet access.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    private val services = mutableListOf<ServiceController<TrackingService>>()
    val locations get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @After
    fun stopServer() {
        services.forEach { runCatching { it.destroy() } }
        server.stop()
    }

    /** Starts recording as the monitor does, then runs the service with the intent that was sent. */
    fun startService(): TrackingService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(TrackingService.startTracking(app))
        return runService(shadowOf(app).nextStartedService)
    }

    fun runService(intent: Intent): TrackingService =
        Robolectric.buildService(TrackingService::class.java, intent).also { services += it }.create().startCommand(0, 1).get()

    /** A GPS fix from the device, ageMs before now. */
    fun fix(lat: Double, lng: Double, ageMs: Long = 0) = shadowOf(locations).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = time * 1_000_000 // fixes arrive no faster than the sample interval
            accuracy = 4.7f; speed = 5.25f; bearing = 90f
        })

    /** Joins a race by typing the code on the entry screen; returns the intent that opens the monitor. */
    fun join(code: String): Intent {
        val entry = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        entry.findViewById<EditText>(R.id.etCode).setText(code)
        entry.findViewById<View>(R.id.btnEnter).performClick()
        waitFor { shadowOf(entry).peekNextStartedActivity() != null }
        return shadowOf(entry).nextStartedActivity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds, for work that background threads post back. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}

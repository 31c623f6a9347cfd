/*
 * The monitor screen of a bound boat: binding, tracker state, recording time or the countdown to
 * the race start, the last fix, queue counts and the latest log lines, refreshed every second and
 * on TrackingService.ACTION_STATUS. Its controls start and pause recording, exit monitoring, open
 * the live race page and the hosted server check.
 */
package com.sytetro.trac

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Each refresh re-reads Prefs and TrackerState. The one-second tick runs only between onResume and
 * onPause, and status broadcasts update the screen between ticks. BaseActivity.onDestroy clears
 * any callbacks still queued on the shared ui handler.
 */
class MonitorActivity : BaseActivity() {
    /**
     * REQ_LOCATION is kept apart from BaseActivity's guide request code, so
     * onRequestPermissionsResult can tell which request an answer belongs to.
     */
    companion object {
        const val EXTRA_AUTO_START = "extra_auto_start"
        private const val REQ_LOCATION = 3001
        private const val LOG_LINES = 30
    }

    /**
     * Re-posts itself after each render, so a single post in onResume starts a chain that ticks
     * once a second until onPause removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            ui.postDelayed(this, 1000L)
        }
    }

    /**
     * Registered only while the screen is resumed, so a broadcast that arrives while it is paused
     * is missed. The next tick after resume shows that state anyway.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    private fun text(id: Int): TextView = findViewById(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor)
        // TrackerState is loaded here, before the click handler and the first render read
        // TrackerState.tracking and the last position.
        TrackerState.hydrate(this)
        findViewById<View>(R.id.recordCard).setOnClickListener {
            // Pausing goes through a confirmation dialog, while starting goes straight to
            // startRecording, which may first ask for location permission.
            if (TrackerState.tracking) confirmPause() else startRecording()
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { confirmExit() }
        findViewById<View>(R.id.btnLiveBadge).setOnClickListener { openLive() }
        findViewById<View>(R.id.rowServerStatus).setOnClickListener { PreviewLinkOpener.open(this, it) }
        render()
        refreshHostedCheck()
        // Runs only on first creation, so a screen recreated with saved state does not start
        // recording a second time.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_AUTO_START, false)) startRecording()
    }

    /**
     * Registering as not exported means only broadcasts from inside the app reach render. Posting
     * tick renders at once and then every 1000 ms.
     */
    override fun onResume() {
        super.onResume()
        ContextCompat.registerReceiver(
            this, statusReceiver, IntentFilter(TrackingService.ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ui.post(tick)
    }

    override fun onPause() {
        // The tick is stopped before the receiver is unregistered. The unregister call relies on
        // onResume having registered the receiver in the same resume cycle.
        ui.removeCallbacks(tick)
        unregisterReceiver(statusReceiver)
        super.onPause()
    }

    private fun render() {
        text(R.id.tvBoatName).text = Prefs.boatName(this).ifBlank { getString(R.string.record_boat_unknown) }
        // Blank parts are dropped before joining. Group "ILCA 7" with sail "CHN 101" gives "ILCA 7
        // | CHN 101", and with the group blank it gives just "CHN 101".
        text(R.id.tvSailNo).text = listOf(Prefs.groupName(this), Prefs.sailNo(this)).filter { it.isNotBlank() }.joinToString(" | ")
        text(R.id.tvRaceName).text = Prefs.raceName(this)
        // A non-blank TrackerState.message, such as the start failure set in startRecording,
        // replaces the default recording or paused label.
        text(R.id.tvSessionStatus).text = TrackerState.message.ifBlank {
            getString(if (TrackerState.tracking) R.string.record_recording else R.string.record_paused)
        }
        // A non-null countdown means the race has not started yet. The timer then shows the time
        // left instead of the elapsed recording time.
        val countdown = TrackingReadiness.countdownMs(this)
        text(R.id.tvElapsed).text = if (countdown != null) {
            getString(R.string.monitor_starts_in, RecordingClock.countdownText(countdown))
        } else {
            TimeFmt.duration(Prefs.elapsedMs(this))
        }
        text(R.id.tvRecordHint).setText(if (TrackerState.tracking) R.string.btn_pause else R.string.start_tracking)
        text(R.id.tvStatus).text = if (TrackerState.hasFix) {
            "${GeoFmt.lat(TrackerState.lastLatE7)} ${GeoFmt.lng(TrackerState.lastLngE7)} · ${TimeFmt.ago(TrackerState.lastFixMs)}"
        } else {
            getString(R.string.monitor_searching)
        }
        // Speed in cm/s shown in knots; -1 means no value yet.
        text(R.id.tvSog).text = TrackerState.lastSogCms.takeIf { it >= 0 }
            ?.let { String.format(Locale.US, "%.1f kn", it * 0.0194384) } ?: "—"
        // Heading is stored in hundredths of a degree and accuracy in decimetres, and -1 in either
        // shows "—". For example 9000 gives "90°", 47 gives "4.7 m", and a speed of 525 cm/s gives
        // 10.2 kn.
        text(R.id.tvCog).text = TrackerState.lastCogCenti.takeIf { it >= 0 }
            ?.let { String.format(Locale.US, "%.0f°", it / 100.0) } ?: "—"
        text(R.id.tvAccuracy).text = TrackerState.lastAccDm.takeIf { it >= 0 }
            ?.let { String.format(Locale.US, "%.1f m", it / 10.0) } ?: "—"
        text(R.id.tvStats).text = getString(R.string.location_data_counts, TrackerState.pendingCount, TrackerState.uploadedTotal)
        // Only the newest LOG_LINES (30) entries of the log snapshot are shown.
        text(R.id.tvLogConsole).text = AppLog.snapshot().takeLast(LOG_LINES).joinToString("\n")
    }

    /**
     * Without fine location this only asks for it and returns. The answer comes back through
     * onRequestPermissionsResult, which calls this method again.
     */
    private fun startRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The notification permission comes along, since the service refreshes its
            // notification only with it (API 33 on).
            val notify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
            ActivityCompat.requestPermissions(this, (listOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) + notify).toTypedArray(), REQ_LOCATION)
            return
        }
        // The exited flag is cleared before starting, so the screen counts as active monitoring
        // again.
        Prefs.setMonitorExited(this, false)
        // When the service refuses to start, the reason stays in TrackerState.message, so later
        // renders keep showing it in the status line.
        if (!TrackingService.startTracking(this)) {
            TrackerState.message = getString(if (TrackerState.authError) R.string.record_auth_error else R.string.record_start_failed)
            Toast.makeText(this, TrackerState.message, Toast.LENGTH_SHORT).show()
        }
        render()
    }

    /**
     * Only this screen's own request is handled here. The first result belongs to
     * ACCESS_FINE_LOCATION, the first permission asked for. A denial, or an empty result when the
     * request is cancelled, opens the permission guide.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_LOCATION) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRecording() else showPermissionGuide()
    }

    private fun confirmPause() {
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_pause_title)
            .setMessage(R.string.confirm_pause_msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm_yes) { _, _ -> TrackingService.stopTracking(this); render() }
            .show()
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle(R.string.monitor_exit_title)
            .setMessage(R.string.monitor_exit_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.monitor_exit_action) { _, _ ->
                TrackingService.exitMonitoring(this)
                startActivity(Intent(this, EntryActivity::class.java))
                // The screen is finished after starting EntryActivity, so Back does not return to
                // a screen whose monitoring has ended.
                finish()
            }
            .show()
    }

    private fun openLive() {
        // runCatching covers the case where no app can open the page, such as
        // ActivityNotFoundException, and shows a toast instead.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.raceLiveUrl(this)))) }
            .onFailure { Toast.makeText(this, R.string.open_live_failed, Toast.LENGTH_SHORT).show() }
    }

    /** Asks the server for this device's hosted check and shows checking, connected, not passed or offline. */
    fun refreshHostedCheck() {
        // The view is looked up on the main thread and captured, so the background thread only
        // posts text to it through ui.
        val status = text(R.id.tvServerStatusSubtitle)
        status.setText(R.string.monitor_server_status_checking)
        val token = TokenStore.load(this)
        // With no stored token the check shows offline without making any network call.
        if (token.isNullOrBlank()) {
            status.setText(R.string.monitor_server_status_offline)
            return
        }
        // Prefs are read here, before the thread starts, so the background thread does only the
        // network request.
        val base = Prefs.serverBaseUrl(this)
        val deviceId = Prefs.deviceId(this)
        Thread {
            val outcome = ApiV2.serverCheck(base, token)
            ui.post {
                // Any outcome that is not Ok shows offline. An Ok reply shows connected only if it
                // passes this device's id, and otherwise shows not passed.
                status.setText(when {
                    outcome !is ApiV2.Outcome.Ok -> R.string.monitor_server_status_offline
                    outcome.value.passedFor(deviceId) -> R.string.monitor_server_status_connected
                    else -> R.string.monitor_server_status_invalid
                })
            }
        }.start()
    }
}

/*
 * Base of the app's screens: a main-looper handler, the chosen language applied to the screen's
 * context, the version footer and the permission guide dialog.
 */
package com.sytetro.trac

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

open class BaseActivity : AppCompatActivity() {
    val ui = Handler(Looper.getMainLooper())
    /** The screen's resources once the language has been changed on it. */
    var languageResources: Resources? = null
    /** Shows the current state in the open permission guide's rows. */
    private var renderGuide: (() -> Unit)? = null

    override fun getResources(): Resources = languageResources ?: super.getResources()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onResume() {
        super.onResume()
        renderGuide?.invoke()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        renderGuide?.invoke()
    }

    override fun onDestroy() {
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun setupFooter(footerVersion: TextView?) {
        footerVersion?.text = "v${BuildConfig.VERSION_NAME}"
    }

    /**
     * Shows the GPS, background-running and auto-start rows with their state, again after a
     * permission result and on return to the screen. Tapping a row asks for the permission or opens
     * the matching system page; the auto-start row also records that the user has confirmed it.
     */
    fun showPermissionGuide() {
        val view = layoutInflater.inflate(R.layout.dialog_permissions, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        fun state(view: TextView, on: Boolean) = view.setText(if (on) R.string.perm_enabled else R.string.perm_not_enabled)
        fun render() {
            state(view.findViewById(R.id.tvStatusGps), ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            state(view.findViewById(R.id.tvStatusBgRunning),
                (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName))
            state(view.findViewById(R.id.tvStatusAutoStart), Prefs.autostartConfirmed(this))
        }
        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        view.findViewById<TextView>(R.id.rowGps).setOnClickListener {
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_GUIDE_LOCATION)
        }
        view.findViewById<TextView>(R.id.rowBgRunning).setOnClickListener {
            runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
        view.findViewById<TextView>(R.id.rowAutoStart).setOnClickListener {
            Prefs.setAutostartConfirmed(this)
            render()
            runCatching { startActivity(appSettings) }
        }
        view.findViewById<TextView>(R.id.btnOpenSettings).setOnClickListener { runCatching { startActivity(appSettings) } }
        view.findViewById<TextView>(R.id.btnOk).setOnClickListener { dialog.dismiss() }
        render()
        renderGuide = ::render
        Prefs.setPermGuideShown(this)
        dialog.show()
    }

    companion object {
        private const val REQ_GUIDE_LOCATION = 3100
    }
}

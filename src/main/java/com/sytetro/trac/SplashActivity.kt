/*
 * Shows a splash logo that fades and scales in, pauses, fades out and then opens the next screen,
 * or opens it at once when the user taps anywhere. Both paths end in navigateNext, and the
 * navigated flag lets it run only once. The main-thread handler that holds the pause is cleared on
 * navigation and on destroy. The next screen is EntryActivity when the launch carried data or a
 * rebind extra, MonitorActivity when Prefs shows a bound device that has not exited, and
 * EntryActivity otherwise.
 */
package com.sytetro.trac

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first navigateNext call and checked by the animation callbacks, so a tap during
     * the animation cannot start the next screen twice.
     */
    private var navigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        setContentView(R.layout.activity_splash)

        val root = findViewById<View>(R.id.splashRoot)
        val logo = findViewById<ImageView>(R.id.ivSplashLogo)
        root.setOnClickListener { navigateNext() }

        logo.alpha = 0f
        logo.scaleX = 0.85f
        logo.scaleY = 0.85f
        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(650)
            .setInterpolator(DecelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                // With these durations the screen lasts about 650 ms in, a 400 ms pause and 250 ms
                // out, so roughly 1.3 s before it navigates.
                override fun onAnimationEnd(animation: Animator) {
                    if (isDestroyed || isFinishing || navigated) return
                    handler.postDelayed({
                        if (isDestroyed || isFinishing || navigated) return@postDelayed
                        logo.animate()
                            .alpha(0f)
                            .setDuration(250)
                            .setInterpolator(AccelerateInterpolator())
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    navigateNext()
                                }
                            })
                            .start()
                    }, 400)
                }
            })
            .start()
    }

    private fun navigateNext() {
        if (navigated) return
        navigated = true
        // Drops the pending pause runnable, so a tap during the 400 ms wait does not later start
        // the fade-out.
        handler.removeCallbacksAndMessages(null)
        // Comparing the extra with true makes a null intent count as false.
        val externalIntent = intent?.data != null || intent?.getBooleanExtra(EntryActivity.EXTRA_REBIND, false) == true
        val target = if (externalIntent) {
            EntryActivity::class.java
        } else if (Prefs.isBound(this) && !Prefs.monitorExited(this)) {
            MonitorActivity::class.java
        } else {
            EntryActivity::class.java
        }
        startActivity(
            Intent(this, target)
                .apply {
                    // Forwards the launch data and extras so the target sees the same link or
                    // rebind request.
                    intent?.data?.let { data = it }
                    intent?.extras?.let { putExtras(it) }
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                },
        )
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

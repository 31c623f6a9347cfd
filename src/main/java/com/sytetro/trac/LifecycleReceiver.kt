/*
 * Restarts tracking after a broadcast of any action, but only if the tracking preference is still
 * on. Without fine location it turns the preference off and disables KeepAlive instead; otherwise
 * it starts TrackingService as a foreground service with ACTION_START.
 */
package com.sytetro.trac

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat

class LifecycleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "收到广播: ${intent.action}")
        if (!Prefs.tracking(context)) {
            Log.i(TAG, "追踪未开启，忽略"); return
        }
        val fine = ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Only fine location counts, so coarse permission alone still turns tracking off here.
        if (!fine) {
            Prefs.setTracking(context, false)
            KeepAlive.disable(context)
            Log.w(TAG, "缺少定位权限，跳过后台启动 TrackingService")
            return
        }
        // If the system refuses a background start, the failure is only logged and the tracking
        // flag stays on for the next broadcast.
        runCatching {
            context.startForegroundService(
                Intent(context, TrackingService::class.java).setAction(TrackingService.ACTION_START)
            )
            Log.i(TAG, "已请求启动 TrackingService")
        }.onFailure {
            Log.w(TAG, "后台启动受限: ${it.javaClass.simpleName}: ${it.message}")
        }
    }

    companion object {
        private const val TAG = "SyteTro"
        val ACTION_KEEPALIVE = "com.surgesails.trac.action.KEEPALIVE"
    }
}

package com.sytetro.trac

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanTest : RaceTest() {
    private fun entry() = Robolectric.buildActivity(EntryActivity::class.java).setup().get()

    private fun EntryActivity.scan() = findViewById<View>(R.id.btnScan).performClick()

    /** Opens the scanner from the entry screen, camera allowed, and shows it a QR holding text. */
    private fun scanned(text: String): Pair<EntryActivity, ScanActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val entry = entry().apply { scan() }
        // The scanner is built from the intent the entry screen actually started, so it gets
        // whatever extras EntryActivity put on it.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(entry).nextStartedActivity).setup().get()
        val holder = Shadow.extract<ShadowSurfaceView>(scan.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, 1080, 1920)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the decode throttle; the clock starts near 0
        // The camera is reached through the activity's private field, so the preview size used
        // below is the size the activity set.
        val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(qr(text, size.width, size.height))
        return entry to scan
    }

    /**
     * The frame uses the YUV 4:2:0 layout: width*height luma bytes, then half as many chroma
     * bytes. For example, 640x480 gives 460800 bytes, and the QR side is 480-40 = 440.
     */
    private fun qr(text: String, width: Int, height: Int): ByteArray {
        val side = minOf(width, height) - 40
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // -1 is 0xFF, a white luma value, and -128 is 0x80, neutral chroma, so the frame is a
        // blank white image.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        // Each dark QR module is set to black luma, offset by 20 pixels, which leaves a white
        // quiet zone on the top and left edges.
        for (y in 0 until side) for (x in 0 until side) if (matrix[x, y]) frame[(y + 20) * width + x + 20] = 0
        return frame
    }

    @Test
    fun scannedJoinLinkBinds() {
        // The code in the link is lowercase. The assertion below expects it back uppercase as
        // "HRB202".
        val (entry, scan) = scanned("sytetro://bind?code=hrb202")
        waitFor { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        val result = shadowOf(scan).resultIntent
        assertEquals("HRB202", result.getStringExtra(ScanActivity.EXTRA_CODE))
        // This plays the result back into the entry screen, as Android would when the scanner
        // finishes.
        shadowOf(entry).receiveResult(scan.intent, Activity.RESULT_OK, result)
        waitFor { shadowOf(entry).peekNextStartedActivity() != null }
        assertEquals(MonitorActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        assertEquals("Sea Swift", Prefs.boatName(app))
        assertEquals(Prefs.bindingId(app), server.bindings().single().bindingId)
    }

    @Test
    fun textThatIsNoCodeKeepsScanning() {
        val scan = scanned("hello world").second
        val hint = scan.findViewById<TextView>(R.id.tvHint)
        // Text that is no join link only changes the hint. The scanner stays open for the next
        // frame.
        waitFor { hint.text.toString() == scan.getString(R.string.scan_bad_code) }
        assertFalse(scan.isFinishing)
    }

    @Test
    fun scanAsksForCamera() {
        val entry = entry()
        entry.scan()
        val request = shadowOf(entry).lastRequestedPermission
        // Clearing the started activities makes the null check below reflect only the denial
        // answer.
        shadowOf(entry).clearNextStartedActivities()
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        entry.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(entry).nextStartedActivity)
        entry.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ScanActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
    }
}

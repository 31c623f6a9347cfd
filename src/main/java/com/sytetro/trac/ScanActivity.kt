/*
 * Scans a six-character binding code with the legacy camera API and returns it to the caller as an
 * activity result. The surface callbacks drive the camera: surfaceCreated opens and configures it,
 * surfaceChanged marks the surface ready, rescales it and starts the preview, and surfaceDestroyed
 * or onPause releases it. Each preview frame goes to onFrame, which throttles decoding and hands a
 * copied frame to a background thread. The result returns on the UI thread to onScanned, which
 * normalises the text with extractCode and finishes exactly once.
 */
package com.sytetro.trac

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.math.abs

/**
 * 扫描六位绑定码。使用 android.hardware.Camera 取原始 NV21 帧，解码放在后台线程。
 */
class ScanActivity : BaseActivity() {
    companion object {
        const val EXTRA_CODE = "com.surgesails.trac.SCAN_CODE"
        /**
         * Minimum gap between decode attempts. Frames that arrive sooner are dropped, so at most
         * about four decodes start per second.
         */
        private const val DECODE_INTERVAL_MS = 250L
        /**
         * Period between manual autoFocus calls. It is used only when the camera ends up in plain
         * auto focus mode.
         */
        private const val AUTO_FOCUS_INTERVAL_MS = 2000L
    }

    private val decoder = BindingQrDecoder()
    private var camera: Camera? = null
    private var surfaceReady = false
    private var previewRunning = false
    /**
     * True while a decode thread is running. onFrame drops frames until the UI-thread callback
     * clears it, so decodes never overlap.
     */
    private var busy = false
    /**
     * Set once a valid code has been returned, so later frames or late decode results cannot
     * deliver a second result.
     */
    private var finished = false
    private var lastDecodeAt = 0L
    private var lastFocusAt = 0L
    /**
     * Continuous focus modes refocus on their own, but plain auto mode needs periodic autoFocus
     * triggers from onFrame.
     */
    private var needsManualFocus = false
    private lateinit var scanHint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        scanHint = findViewById(R.id.tvHint)
        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { openCamera(holder) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The surface counts as ready only here, not in surfaceCreated, so startPreview
                // waits until the surface has a known size.
                surfaceReady = true
                adjustSurfaceLayout(width, height)
                startPreview()
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceReady = false; releaseCamera() }
        })
        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // After a pause the camera was released but the surface may still exist. In that case
        // nothing else reopens the camera, so it is reopened and restarted here.
        if (surfaceReady && camera == null) {
            openCamera(findViewById<SurfaceView>(R.id.surfaceView).holder)
            startPreview()
        }
    }

    override fun onPause() {
        // The camera is released before super.onPause so it is not held while this screen is in
        // the background.
        releaseCamera()
        super.onPause()
    }

    override fun onDestroy() {
        releaseCamera()
        super.onDestroy()
    }

    private fun openCamera(holder: SurfaceHolder) {
        // Guards against opening twice, since surfaceCreated, onResume and the permission result
        // can all call this.
        if (camera != null || isFinishing) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The answer arrives in onRequestPermissionsResult under the same request code, which
            // retries the open.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 3001)
            return
        }
        try {
            val newCamera = Camera.open()
            camera = newCamera
            val params = newCamera.parameters
            pickPreviewSize(params)?.let { params.setPreviewSize(it.width, it.height) }
            val supportedFormats = params.supportedPreviewFormats
            if (supportedFormats != null && supportedFormats.contains(ImageFormat.NV21)) {
                params.previewFormat = ImageFormat.NV21
            }
            val supportedFocusModes = params.supportedFocusModes ?: emptyList()
            // Focus modes are tried in order of preference. If none is supported, the camera keeps
            // its default mode.
            listOf(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_AUTO
            ).firstOrNull { it in supportedFocusModes }?.let { params.focusMode = it }
            // This is read after the choice is applied, so it is also true when the camera's
            // default mode was already auto.
            needsManualFocus = params.focusMode == Camera.Parameters.FOCUS_MODE_AUTO
            lastFocusAt = 0L
            newCamera.parameters = params
            // This rotates only the displayed preview for portrait. Frame bytes stay in landscape,
            // which is why adjustSurfaceLayout swaps width and height.
            newCamera.setDisplayOrientation(90)
            newCamera.setPreviewDisplay(holder)
            val metrics = resources.displayMetrics
            // The screen size serves as a first estimate, and surfaceChanged later refines it with
            // the real surface size.
            adjustSurfaceLayout(metrics.widthPixels, metrics.heightPixels)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.scan_no_camera, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** 让 surface 等比（保持比例，允许裁切铺满）显示，避免画面被拉伸。 */
    private fun adjustSurfaceLayout(containerWidth: Int, containerHeight: Int) {
        val cam = camera ?: return
        val size = runCatching { cam.parameters.previewSize }.getOrNull() ?: return
        // Preview sizes are reported in landscape, so width and height are swapped to match the
        // display rotated by 90 degrees.
        val previewWidth = size.height
        val previewHeight = size.width
        if (previewWidth <= 0 || previewHeight <= 0 || containerWidth <= 0 || containerHeight <= 0) return
        // The aspect ratios are compared by cross-multiplying in Long. For example, a 1080x2340
        // container with a 1280x720 preview gives 1382400 against 1684800, so the else branch sets
        // width to 1684800/1280 = 1316, and the centred surface is cropped at the sides.
        val widthRatio = containerWidth.toLong() * previewHeight
        val heightRatio = containerHeight.toLong() * previewWidth
        var width = containerWidth
        var height = containerHeight
        if (widthRatio > heightRatio) {
            height = (widthRatio / previewWidth).toInt()
        } else {
            width = (heightRatio / previewHeight).toInt()
        }
        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        val params = surfaceView.layoutParams as? FrameLayout.LayoutParams ?: return
        // Layout params are reassigned only when the size differs, which avoids a relayout on
        // every surfaceChanged call.
        if (params.width != width || params.height != height) {
            params.width = width
            params.height = height
            params.gravity = Gravity.CENTER
            surfaceView.layoutParams = params
        }
    }

    private fun startPreview() {
        val cam = camera ?: return
        // The preview needs both an open camera and a sized surface. Whichever of surfaceChanged,
        // onResume or the permission result comes last actually starts it.
        if (!surfaceReady || previewRunning) return
        runCatching {
            cam.setPreviewCallback { data, camera -> onFrame(data, camera) }
            cam.startPreview()
            previewRunning = true
        }.onFailure {
            Toast.makeText(this, R.string.scan_no_camera, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun releaseCamera() {
        // This is cleared first so that startPreview is allowed again after the camera is
        // reopened.
        previewRunning = false
        camera?.let {
            // Each step is wrapped separately, so a failing stopPreview still lets release run.
            runCatching { it.setPreviewCallback(null); it.stopPreview() }
            runCatching { it.release() }
        }
        camera = null
    }

    /** 取最接近目标宽高比的较清晰的预览尺寸。 */
    private fun pickPreviewSize(params: Camera.Parameters): Camera.Size? {
        val sizes = params.supportedPreviewSizes ?: return null
        val metrics = resources.displayMetrics
        // The target is the screen's height over its width, compared against the landscape
        // preview's width over height. A 1080x1920 screen gives about 1.78, which matches
        // 1280x720.
        val targetRatio = metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat()
        // Only sizes 640 to 1920 wide compete on ratio. If none qualify, 1280x720 is preferred,
        // then the first listed size, and null leaves the camera's default.
        return sizes.filter { it.width in 640..1920 }
            .minByOrNull { abs(it.width.toFloat() / it.height - targetRatio) }
            ?: sizes.firstOrNull { it.width == 1280 && it.height == 720 }
            ?: sizes.firstOrNull()
    }

    private fun onFrame(data: ByteArray, cam: Camera) {
        if (busy || finished) return
        val now = SystemClock.elapsedRealtime()
        // Focus triggers run on their own timer, independent of the decode throttle, and their
        // failures are ignored.
        if (needsManualFocus && now - lastFocusAt >= AUTO_FOCUS_INTERVAL_MS) {
            lastFocusAt = now
            runCatching { cam.autoFocus(null) }
        }
        if (now - lastDecodeAt < DECODE_INTERVAL_MS) return
        lastDecodeAt = now
        busy = true
        // The size is read per frame so width and height describe the buffer being decoded. If it
        // cannot be read, busy is cleared so the next frame can retry.
        val size = runCatching { cam.parameters.previewSize }.getOrNull()
        if (size == null) {
            busy = false
            return
        }
        val width = size.width
        val height = size.height
        // The decoder thread works on its own copy and never shares the array with the camera
        // callback.
        val frame = data.copyOf()
        Thread {
            val code = decoder.decode(frame, width, height)
            runOnUiThread {
                busy = false
                // The identity check drops results from a camera that was released or replaced
                // during the decode, for example after onPause.
                if (code != null && camera === cam) onScanned(code)
            }
        }.start()
    }

    internal fun onScanned(raw: String) {
        if (finished || isFinishing) return
        val code = extractCode(raw)
        if (code == null) {
            val hint = getString(R.string.scan_bad_code)
            // The text is set only when it differs, so repeated bad scans cause no redundant
            // updates.
            if (!hint.contentEquals(scanHint.text)) scanHint.text = hint
            return
        }
        finished = true
        setResult(RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finish()
    }

    /**
     * Accepts a bare six-character code, a URI's code query parameter or six-character last path
     * segment, or else the first standalone six-character word. The result is always upper-cased.
     */
    private fun extractCode(raw: String): String? {
        val text = raw.trim()
        val codePattern = Regex("^[A-Za-z0-9]{6}$")
        if (codePattern.matches(text)) return text.uppercase()
        if (text.contains("://")) {
            // A URI that fails to parse makes this branch return null rather than falling through
            // to the word search.
            return runCatching {
                val uri = Uri.parse(text)
                uri.getQueryParameter("code")?.trim()?.takeIf(codePattern::matches)?.uppercase()
                    ?: uri.lastPathSegment?.trim()
                        ?.takeIf { it != uri.host && codePattern.matches(it) }
                        ?.uppercase()
            }.getOrNull()
        }
        // The word boundaries stop longer alphanumeric runs from matching in part, so "ref ab12cd
        // ok" yields "AB12CD" while "abcdefg" yields null.
        return Regex("\\b[A-Za-z0-9]{6}\\b").find(text)?.value?.uppercase()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3001) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // When the surface view exists, the camera is reopened in place. startPreview does
                // nothing until the surface has been sized.
                findViewById<SurfaceView>(R.id.surfaceView)?.let {
                    openCamera(it.holder)
                    startPreview()
                } ?: run { recreate() }
            } else {
                Toast.makeText(this, R.string.scan_need_permission, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}

/*
 * Shows a rounded dialog that asks the server for a preview link and displays it in a restricted
 * WebView sized to the screen. onCreateDialog builds the header, the hidden WebView and a
 * loading/error overlay. onStart sizes the window and calls loadLink, which fetches the URL on a
 * worker thread and posts the result to the main thread. loadLink, showError and the WebViewClient
 * callbacks share pageOrigin, pageFailed and requestRunning, so a page is revealed only if it is a
 * preview page on the bound server and no error has occurred since the last load.
 */
package com.sytetro.trac

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.CookieManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kotlin.math.roundToInt

class PreviewLinkDialog : DialogFragment() {
    /**
     * Background request results are posted through this handler, so view and field updates happen
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var message: TextView
    private lateinit var retry: Button
    private var web: WebView? = null
    /**
     * Set while a link request is in flight. loadLink returns early while it is set, so onStart
     * and the retry button cannot start a second request.
     */
    private var requestRunning = false
    /**
     * Server base URL of the current load. While it is null, every navigation is blocked and
     * onPageFinished reveals nothing.
     */
    private var pageOrigin: String? = null
    /**
     * Set by showError and cleared by loadLink. While it is true, finished pages and draw
     * callbacks leave the WebView hidden.
     */
    private var pageFailed = false
    /**
     * Used both for the header row height and, in onStart, for the space reserved above the
     * WebView.
     */
    private val headerHeightDp = 64

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun language(): String = if (LanguageManager.isChinese(requireContext())) "zh" else "en"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = LanguageManager.localizedContext(requireContext())
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE); cornerRadius = dp(20).toFloat()
            }
            clipToOutline = true
        }

        val header = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(8), dp(8), dp(8))
        }
        header.addView(TextView(ctx).apply {
            setText(R.string.hosted_server_check_title)
            textSize = 18f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER_VERTICAL
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        header.addView(TextView(ctx).apply {
            text = "×"
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            contentDescription = ctx.getString(R.string.stage_close)
            isFocusable = true
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(headerHeightDp)))

        val frame = FrameLayout(ctx)
        val browser = WebView(ctx).apply {
            tag = "stage-preview-web"
            visibility = View.INVISIBLE
            setBackgroundColor(Color.WHITE)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The page gets no file, content, geolocation, mixed-content or pop-up window access,
            // no cache and no third-party cookies.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setGeolocationEnabled(false)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.setSupportMultipleWindows(false)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Returning true cancels the navigation. Nothing may load before pageOrigin is
                    // known; after that, only URLs that StageContract accepts as preview pages for
                    // that origin stay in the WebView.
                    val origin = pageOrigin ?: return true
                    return !StageContract.isPreviewPage(request.url.toString(), origin)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Ignores finished loads after an error, after teardown (pageOrigin is null
                    // then) and for pages outside the preview.
                    if (pageFailed) return
                    val origin = pageOrigin ?: return
                    if (!StageContract.isPreviewPage(url, origin)) return
                    // Reveal the page only once it has actually been drawn
                    view.postVisualStateCallback(0L, object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            // web is set to null in onDestroyView, so a draw callback that arrives
                            // after teardown, or from a stale view, changes nothing.
                            if (web === view && !pageFailed) {
                                view.visibility = View.VISIBLE
                                message.visibility = View.GONE
                            }
                        }
                    })
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Only main-document failures end the load; a failing image or script leaves
                    // the page as it is.
                    if (request.isForMainFrame) showError(R.string.stage_link_failed)
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse
                ) {
                    if (request.isForMainFrame) showError(R.string.stage_link_failed)
                }
            }
        }
        web = browser
        frame.addView(browser, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        val overlay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(20), dp(20), dp(20))
            message = TextView(ctx).apply {
                gravity = Gravity.CENTER
                textSize = 15f
                setTextColor(Color.DKGRAY)
                setText(R.string.stage_loading)
            }
            retry = Button(ctx).apply {
                setText(R.string.stage_retry)
                visibility = View.GONE
                setOnClickListener { loadLink() }
            }
            addView(message)
            addView(retry)
        }
        frame.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.45f)
            val activity = requireActivity()
            // From Android R on, the visible area is the window bounds minus the system bar and
            // cutout insets; earlier versions use the decor view's visible display frame.
            val visibleFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = activity.windowManager.currentWindowMetrics
                val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                Rect(metrics.bounds).apply {
                    left += insets.left
                    top += insets.top
                    right -= insets.right
                    bottom -= insets.bottom
                }
            } else {
                Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
            }
            // Example at density 2 with a 1080 x 2200 px visible frame: the width is 1080 - 56 =
            // 1024 px, or 512 dp. Times 0.64 that is 327.68, clamped to 300. In Chinese, 350 + 300
            // = 650 dp gives 1300 px, which is under the 2200 - 128 = 2072 px cap, so the window
            // is 128 + 1300 = 1428 px tall.
            val contentWidth = visibleFrame.width() - dp(28)
            // Without this clamp, setLayout could read a zero or negative size as MATCH_PARENT
            // (-1) or WRAP_CONTENT (-2).
            val maxWidth = contentWidth.coerceAtLeast(1)
            val maxHeight = (visibleFrame.height() - dp(headerHeightDp)).coerceAtLeast(1)
            val density = resources.displayMetrics.density
            val ratioHeight = (maxWidth / density) * 0.64f
            val boundedRatioHeight = ratioHeight.coerceIn(220f, 300f)
            val webChrome = if (language() == "zh") 350f else 375f
            val targetHeight = ((webChrome + boundedRatioHeight) * density).roundToInt()
            setLayout(
                maxWidth,
                dp(headerHeightDp) + targetHeight
                    .coerceAtMost(maxHeight)
            )
        }
        // Runs on every start, so returning to the dialog reloads the link unless a request is
        // still running.
        loadLink()
    }

    private fun showError(resId: Int) {
        // Setting pageFailed first stops any pending onPageFinished or draw callback from showing
        // the WebView over the error.
        pageFailed = true
        web?.visibility = View.INVISIBLE
        message.setText(resId)
        message.visibility = View.VISIBLE
        retry.visibility = View.VISIBLE
    }

    private fun loadLink() {
        if (requestRunning) return
        val appContext = requireContext().applicationContext
        val token = TokenStore.load(appContext)
        // Without a binding or token there is nothing to request, so the user is told to rebind
        // right away.
        if (!Prefs.isBound(appContext) || token.isNullOrBlank()) {
            showError(R.string.stage_rebind)
            return
        }
        val bindingId = Prefs.bindingId(appContext)
        val bindingVersion = Prefs.bindingVersion(appContext)
        val lang = language()
        val baseUrl = Prefs.serverBaseUrl(appContext)
        // Set before the request, so navigation checks use the server the link is fetched from.
        pageOrigin = baseUrl
        requestRunning = true
        pageFailed = false
        web?.visibility = View.INVISIBLE
        message.setText(R.string.stage_loading)
        message.visibility = View.VISIBLE
        retry.visibility = View.GONE
        // The network call runs on its own thread, and everything after it is posted to the main
        // thread through main.
        Thread({
            val outcome =
                ApiV2.previewLink(
                    baseUrl,
                    token,
                    lang
                )
            main.post {
                requestRunning = false
                // Drop the result if the binding changed while the request was running
                if (bindingId != Prefs.bindingId(appContext) ||
                    bindingVersion != Prefs.bindingVersion(appContext) ||
                    token != TokenStore.load(appContext) ||
                    baseUrl != Prefs.serverBaseUrl(appContext)
                ) {
                    if (isAdded) dismissAllowingStateLoss()
                    return@post
                }
                // A 401 or 403 marks an auth error and stops tracking even if the dialog is
                // already gone, because this runs before the isAdded check.
                if (outcome is ApiV2.Outcome.Fail && outcome.error.http in listOf(401, 403)) {
                    TrackerState.authError = true
                    TrackingService.stopTracking(
                        appContext,
                        appContext.getString(R.string.stage_rebind)
                    )
                }
                if (!isAdded || dialog?.isShowing != true) return@post
                when (outcome) {
                    is ApiV2.Outcome.Ok -> web?.loadUrl(outcome.value)
                    is ApiV2.Outcome.Fail ->
                        showError(
                            if (outcome.error.http in listOf(401, 403)) {
                                R.string.stage_rebind
                            } else R.string.stage_link_failed
                        )
                }
            }
        }, "stage-preview-link").start()
    }

    /**
     * Stops the WebView and detaches it before destroy, then clears web and pageOrigin so late
     * callbacks and navigations have nothing to act on.
     */
    override fun onDestroyView() {
        web?.apply {
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        web = null
        pageOrigin = null
        super.onDestroyView()
    }

    /**
     * After the dialog closes, a MonitorActivity host re-runs its hosted check; other hosts are
     * left alone.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? MonitorActivity)?.refreshHostedCheck()
    }
}

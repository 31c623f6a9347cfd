/*
 * Lets a user join race monitoring by entering, scanning or deep-linking a 6-character code, then
 * binds this device to that code on the server and opens MonitorActivity. Each entry path funnels
 * into tryEnter, which normalizes and length-checks the code, and then into doBind. doBind first
 * checks for demo codes, an active tracking session and unsent local points, then calls the V2
 * bind endpoint on a background thread and falls back to V1 on certain 404s. A successful bind
 * resets stored binding data, timers, the local point queue and TrackerState before
 * MonitorActivity is started. While resumed, the screen refreshes a "recent" card once per second.
 */
package com.sytetro.trac

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 入口界面：输入 6 位比赛码进入监控。
 */
class EntryActivity : BaseActivity() {

    companion object {
        /**
         * Shared by the input LengthFilter and the check in tryEnter, so typed, scanned and
         * deep-linked codes must all reduce to exactly this many characters.
         */
        const val CODE_LENGTH = 6
        /**
         * When this boolean extra is true on a launching or new intent, the permission guide is
         * shown.
         */
        const val EXTRA_SHOW_PERM = "extra_show_perm"
        const val EXTRA_REBIND = "extra_rebind"
        /**
         * Request codes that tell the camera-permission callback apart from the scanner's activity
         * result.
         */
        private const val REQ_CAMERA = 2000
        private const val REQ_SCAN = 2001
    }

    /**
     * Set while a bind request is outstanding so that repeated taps or editor actions cannot start
     * a second request. It is cleared on the UI thread on every success and failure path.
     */
    private var inFlight = false
    /**
     * Once the user confirms switching despite unsent points, this stays true. The re-entered
     * doBind then skips the prompt, and the success handlers discard previous queues instead of
     * clearing the database.
     */
    private var rebindWithPendingConfirmed = false
    /**
     * Guards toggleLanguageWithDissolve so a second tap during the animation is ignored until the
     * completion callback resets it.
     */
    private var isSwitchingLang = false
    private lateinit var etCode: EditText
    private lateinit var tvError: TextView
    private lateinit var btnEnterLayout: View

    /**
     * Keeps the recent card and language label current by posting itself again 1000 ms after each
     * run. It is started in onResume and removed in onPause, so it only runs while the screen is
     * in the foreground.
     */
    private val homeRefresh = object : Runnable {
        override fun run() {
            refresh()
            ui.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // Loads persisted tracker state before any view reads it; refresh below depends on stored
        // binding values.
        TrackerState.hydrate(ctx)
        // The deep-link URI is read now but handled only at the end of onCreate, after etCode and
        // its filters exist.
        val deepLink = intent?.data
        // A language passed in the launching intent is applied before the layout is inflated and
        // before the localized texts are set.
        intent?.getStringExtra("extra_lang")?.let { LanguageManager.setLanguage(ctx, it) }
        setContentView(R.layout.activity_entry)

        etCode = findViewById(R.id.etCode)
        tvError = findViewById(R.id.tvErrorCode)
        btnEnterLayout = findViewById(R.id.btnEnter)

        val btnScan = findViewById<View>(R.id.btnScan)
        val btnOrganizer = findViewById<View>(R.id.btnOrganizer)
        val btnClearCode = findViewById<View>(R.id.btnClearCode)
        val btnLanguage = findViewById<View>(R.id.btnLanguage)
        val tvLanguageText = findViewById<TextView>(R.id.tvLanguageText)
        
        tvLanguageText?.text = LanguageManager.getToggleLabel(ctx)
        btnLanguage?.setOnClickListener { toggleLanguageWithDissolve() }

        setupFooter(footerVersion = findViewById<TextView>(R.id.tvVersion))
        // Filters must be installed before any text reaches etCode, because handleDeepLink and
        // onActivityResult set text that is meant to pass through them.
        setupFilters()

        btnClearCode?.setOnClickListener { etCode.setText(null) }

        etCode.letterSpacing = 0f
        etCode.typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
        etCode.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit hides a visible error, shows the clear button only when there is text, and
            // switches between a spaced bold style for a code and the plain style for the empty
            // hint.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val hasText = !s.isNullOrEmpty()
                btnClearCode?.visibility = if (hasText) View.VISIBLE else View.GONE
                if (tvError.visibility == View.VISIBLE) {
                    showError(null)
                }
                if (hasText) {
                    etCode.letterSpacing = 0.14f
                    etCode.typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)
                } else {
                    etCode.letterSpacing = 0f
                    etCode.typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
                }
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        btnEnterLayout.setOnClickListener { tryEnter(etCode.text.toString()) }
        btnScan?.setOnClickListener { startScan() }
        btnOrganizer?.setOnClickListener { openOrganizer() }

        // The keyboard action submits only non-blank text and always returns true, which consumes
        // the action whether or not a bind started.
        etCode.setOnEditorActionListener { _, _, _ ->
            if (etCode.text.isNotBlank()) tryEnter(etCode.text.toString())
            true
        }

        updateLocalizedTexts()
        refresh()

        if (intent?.getBooleanExtra(EXTRA_SHOW_PERM, false) == true) {
            showPermissionGuide()
        }
        // Handled last, so the field, error view and button used by tryEnter are already bound.
        deepLink?.let { handleDeepLink(it) }
    }

    override fun onResume() {
        super.onResume()
        updateLocalizedTexts()
        refresh()
        // Posted here and removed in onPause, so only one refresh loop runs per foreground period.
        ui.post(homeRefresh)
    }

    override fun onPause() {
        ui.removeCallbacks(homeRefresh)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent delivered to an existing instance gets the same permission-guide and
        // deep-link handling as onCreate.
        if (intent.getBooleanExtra(EXTRA_SHOW_PERM, false)) showPermissionGuide()
        intent.data?.let { handleDeepLink(it) }
    }

    private fun setupFilters() {
        // The cleaning filter comes first in the array, so the 6-character limit applies to the
        // already cleaned text.
        val filter = InputFilter.LengthFilter(CODE_LENGTH)
        val upper = InputFilter { source, _, _, _, _, _ ->
            val filtered = source.toString().uppercase().replace(Regex("[^A-Z0-9]"), "")
            // Returning null keeps the typed text; otherwise it is replaced with an uppercased,
            // alphanumeric-only copy, e.g. "ab-1" becomes "AB1". The length filter runs after it,
            // on the cleaned text.
            if (filtered == source.toString()) null else filtered
        }
        etCode.filters = arrayOf(upper, filter)
    }

    private fun handleDeepLink(uri: Uri) {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        val isSytetro = scheme == "sytetro" && host == "bind"
        // HTTPS links count only for the three listed hosts and a path starting with "/join". Any
        // other URI is ignored without an error.
        val isAppLink = scheme == "https" &&
                (host == "live.harborline.example" ||
                        host == "regattahub.example" ||
                        host == "www.regattahub.example") &&
                (uri.path ?: "").startsWith("/join")
        if (!isSytetro && !isAppLink) return
        val code = uri.getQueryParameter("code")
        if (!code.isNullOrBlank()) {
            // setText runs through the input filters and so displays a cleaned form, but tryEnter
            // receives the raw query value and normalizes it separately.
            etCode.setText(code.uppercase())
            tryEnter(code)
        }
    }

    private fun tryEnter(rawCode: String) {
        // Whitespace and non-alphanumerics are stripped after upper-casing, so " ab-12 cd "
        // becomes "AB12CD" and passes, while "AB12C" yields the invalid-code error.
        val code = rawCode.trim().uppercase().replace(Regex("[^A-Z0-9]"), "")
        if (code.length != CODE_LENGTH) {
            showError(getString(R.string.code_invalid))
            return
        }
        doBind(code)
    }

    private fun doBind(code: String) {
        if (inFlight) return
        // Either demo code switches to a local demo binding with no network call.
        if (code.trim().equals("DEMO", ignoreCase = true) || code.trim().equals("DEMO01", ignoreCase = true)) {
            enterDemoMode()
            return
        }
        val ctx = this
        // A bound device that is still tracking may not rebind. The user is shown a blocking
        // message and taken back to the monitor screen.
        if (Prefs.isBound(ctx) && Prefs.tracking(ctx)) {
            showError(getString(R.string.record_pending_block))
            startActivity(Intent(ctx, MonitorActivity::class.java))
            return
        }
        if (Prefs.isBound(ctx) && !rebindWithPendingConfirmed) {
            // If counting unsent points throws, the count is treated as 0, so the rebind continues
            // without a prompt.
            val pending = runCatching { LocationDb(ctx).use { it.countUnsentPoints() } }.getOrDefault(0)
            if (pending > 0) {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.record_pending_switch_title)
                    .setMessage(
                        getString(
                            R.string.record_pending_switch_msg,
                            LocationDb(ctx).use { db -> db.countUnsentPoints() }
                        )
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.record_pending_switch_confirm) { _, _ ->
                        rebindWithPendingConfirmed = true
                        // Re-enters doBind after confirmation. The flag set just above makes this
                        // call skip the prompt and go straight to the request.
                        doBind(code)
                    }
                    .show()
                return
            }
        }
        inFlight = true
        showError(null)
        // The button stays disabled and dimmed until the request settles, as visual feedback
        // alongside the inFlight guard.
        btnEnterLayout.isEnabled = false
        btnEnterLayout.alpha = 0.6f
        AppLog.add("绑定", "提交监控码 $code (V2)")
        // The network call runs off the main thread, and each result is posted back to ui, so
        // views and Prefs updates happen on the UI thread.
        Thread {
            val base = Prefs.serverBaseUrl(ctx)
            val deviceId = Prefs.deviceId(ctx)
            // Each attempt gets a new random request id, including a confirmed retry of the same
            // code.
            val requestId = java.util.UUID.randomUUID().toString()
            val outcome = ApiV2.bind(base, code, deviceId, requestId)
            ui.post {
                when (outcome) {
                    is ApiV2.Outcome.Ok -> {
                        inFlight = false
                        btnEnterLayout.isEnabled = true
                        btnEnterLayout.alpha = 1.0f
                        onBoundV2(outcome.value)
                    }
                    is ApiV2.Outcome.Fail -> {
                        // A 404 that is not INVALID_CODE triggers a retry through the V1 bind on
                        // another thread. inFlight stays true until that retry posts back its
                        // result.
                        if (outcome.error.http == 404 && outcome.error.code != "INVALID_CODE") {
                            AppLog.add("绑定", "服务端未部署 V2，回退 V1 绑定")
                            Thread {
                                val outcomeV1 = Api.bind(base, code, deviceId)
                                ui.post {
                                    inFlight = false
                                    btnEnterLayout.isEnabled = true
                                    btnEnterLayout.alpha = 1.0f
                                    when (outcomeV1) {
                                        is Api.Outcome.Ok -> onBound(outcomeV1.value)
                                        is Api.Outcome.Fail -> {
                                            AppLog.add("绑定", "V1 失败 ${outcomeV1.error.code}")
                                            showError(bindErrorText(outcomeV1.error.code, outcomeV1.error.http, outcomeV1.error.message))
                                        }
                                    }
                                }
                            }.start()
                        } else {
                            inFlight = false
                            btnEnterLayout.isEnabled = true
                            btnEnterLayout.alpha = 1.0f
                            AppLog.add("绑定", "V2 失败 ${outcome.error.code}")
                            showError(bindErrorText(outcome.error.code, outcome.error.http, outcome.error.message))
                        }
                    }
                }
            }
        }.start()
    }

    private fun onBoundV2(info: ApiV2.BindResultV2) {
        val ctx = this
        // The token is saved first. If saving fails, the method returns before any stored binding,
        // timer or queue data is changed.
        if (!TokenStore.save(ctx, info.deviceToken)) {
            showError("凭证保存失败，无法进入监控")
            return
        }
        Prefs.saveBindingV2(
            ctx,
            bindingId = info.bindingId,
            bindingVersion = info.bindingVersion,
            eventId = info.eventId,
            boatId = info.boatId,
            recommendedIntervalMs = info.recommendedIntervalMs,
            streamId = info.streamId,
            role = info.role,
            eventState = info.eventState,
            startTimeMs = info.startTimeMs,
            endTimeMs = info.endTimeMs,
            liveUrl = info.liveUrl,
            boatName = info.boatName,
            sailNo = info.sailNo,
            eventName = info.eventName,
            groupName = info.groupName
        )
        // After the binding is stored, the epoch, the timer and both ack watermarks (set to 0) are
        // reset, so the new binding starts with fresh counters.
        Prefs.newEpoch(ctx)
        Prefs.resetTimer(ctx)
        Prefs.setAckWatermarks(ctx, 0L, 0L)
        // After a confirmed switch, previous queues are discarded; otherwise the whole local store
        // is cleared.
        LocationDb(ctx).use { db ->
            if (rebindWithPendingConfirmed) db.discardPreviousQueues() else db.clear()
        }
        // TrackerState is reset and then rehydrated, so it reflects the binding just written
        // rather than the one loaded in onCreate.
        TrackerState.reset()
        TrackerState.hydrate(ctx)
        // Any role other than "backup" is shown as the primary device.
        val roleText = if (info.role == "backup") "备用设备" else "主设备"
        AppLog.add("绑定", "成功 (V2): 船名=${info.boatName}, 角色=$roleText, 状态=${info.eventState}")
        Toast.makeText(ctx, "进入成功: ${info.boatName.ifBlank { "船只" }} ($roleText)", Toast.LENGTH_SHORT).show()
        startActivity(Intent(ctx, MonitorActivity::class.java).putExtra(MonitorActivity.EXTRA_AUTO_START, true))
        finish()
    }

    private fun enterDemoMode() {
        val ctx = this
        // The demo race window runs from 30 minutes before now (1,800,000 ms) to 2 hours after now
        // (7,200,000 ms), with a 10,000 ms recommended interval.
        val now = System.currentTimeMillis()
        val boatId = "boat-demo-88"
        val streamId = "stream-demo-88"
        Prefs.saveBindingV2(
            ctx,
            bindingId = "DEMO-BINDING-001",
            bindingVersion = 2,
            eventId = "demo-event-2026",
            boatId = boatId,
            recommendedIntervalMs = 10000L,
            streamId = streamId,
            role = "primary",
            eventState = "racing",
            startTimeMs = now - 1800000L,
            endTimeMs = now + 7200000L,
            liveUrl = "https://www.regattahub.example/live",
            boatName = "HARBORLINE TEAM",
            sailNo = "USA 123",
            eventName = "2025 SAIL RACE"
        )
        Prefs.saveRound(ctx, "ANMC", "LIVE")
        // The demo path ignores the return value of the token save and does not reset ack
        // watermarks or the local point store.
        TokenStore.save(ctx, "demo-token-123456")
        Prefs.newEpoch(ctx)
        Prefs.resetTimer(ctx)
        TrackerState.reset()
        TrackerState.hydrate(ctx)
        AppLog.add("Demo", "进入演示模式 (Demo Mode)")
        // Unlike the bind success handlers, this path does not call finish, so this screen stays
        // on the back stack.
        startActivity(Intent(ctx, MonitorActivity::class.java).putExtra(MonitorActivity.EXTRA_AUTO_START, true))
    }

    private fun onBound(info: Api.BindInfo) {
        val ctx = this
        if (!TokenStore.save(ctx, info.token)) {
            showError("凭证保存失败，无法进入监控")
            return
        }
        // The V1 path stores the race window separately as well as inside saveBinding.
        Prefs.setRaceWindow(ctx, info.raceStartMs, info.raceEndMs)
        Prefs.saveBinding(
            ctx,
            bindingId = info.bindingId,
            boatName = info.boatName,
            sailNo = info.sailNo,
            raceName = info.raceName,
            venue = info.venue,
            roundName = info.roundName,
            roundStatus = info.roundStatus,
            raceStartMs = info.raceStartMs,
            raceEndMs = info.raceEndMs,
            raceId = info.raceId,
            liveUrl = info.liveUrl,
            groupName = info.groupName
        )
        Prefs.newEpoch(ctx)
        Prefs.resetTimer(ctx)
        Prefs.setAckWatermarks(ctx, 0L, 0L)
        LocationDb(ctx).use { db ->
            if (rebindWithPendingConfirmed) db.discardPreviousQueues() else db.clear()
        }
        TrackerState.reset()
        TrackerState.hydrate(ctx)
        AppLog.add("绑定", "成功：${info.boatName.ifBlank { "未命名船" }} / ${info.raceName}")
        Toast.makeText(ctx, "已进入：${info.boatName.ifBlank { "船只" }}", Toast.LENGTH_SHORT).show()
        startActivity(Intent(ctx, MonitorActivity::class.java).putExtra(MonitorActivity.EXTRA_AUTO_START, true))
        finish()
    }

    /**
     * Checks run in order: a server message containing any character in the range below is
     * returned unchanged; otherwise the error code is mapped to fixed text.
     */
    private fun bindErrorText(code: String, http: Int, serverMessage: String? = null): String {
        // 服务端返回含中文的消息时直接展示
        if (!serverMessage.isNullOrBlank() && serverMessage.any { it.code in 0x4E00..0x9FA5 }) {
            return serverMessage
        }
        // An unknown code such as "FOO" gives "进入失败：FOO" when http is 0, and gets "（错误码 500）"
        // appended when http is 500.
        return when (code) {
            "INVALID_CODE" -> "监控码不存在或已过期"
            "INVALID_REQUEST", "INVALID_BODY" -> "请求参数格式错误"
            "NETWORK_ERROR" -> "网络连接失败，请检查网络后重试"
            "SERVER_ERROR", "INTERNAL_ERROR" -> "服务端处理异常（HTTP $http），请联系赛事管理员"
            "CODE_ALREADY_USED" -> "监控码已被其他设备使用"
            "CODE_REVOKED" -> "监控码已被管理员撤销"
            "TRACKED_OBJECT_DISABLED" -> "该监控船只已被禁用"
            "EVENT_FINISHED" -> "该赛事已结束，监控码已失效"
            "INVALID_DEVICE_ID" -> "设备识别码格式不正确"
            "HTTPS_REQUIRED" -> "发布版只允许 HTTPS 服务器地址"
            else -> "进入失败：$code" + if (http > 0) "（错误码 $http）" else ""
        }
    }

    private fun showError(message: String?) {
        // Passing null hides the view and resets its text to the default hint string; any non-null
        // message is shown.
        tvError.text = message ?: getString(R.string.error_code_hint)
        tvError.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private fun refresh() {
        val ctx = this
        val bound = Prefs.isBound(ctx)
        val boat = Prefs.boatName(ctx)
        val sail = Prefs.sailNo(ctx)
        val group = Prefs.groupName(ctx)
        
        val recentSection = findViewById<View>(R.id.recentSection)
        // The recent card is hidden only when the device is unbound and no boat name is stored. A
        // leftover name keeps it visible after unbinding.
        if (!bound && boat.isBlank()) {
            recentSection?.visibility = View.GONE
        } else {
            recentSection?.visibility = View.VISIBLE
            val displayBoat = boat.ifBlank { "HARBORLINE TEAM" }
            val prefix = if (!group.isBlank()) "$group | " else ""
            // The group prefix is shown only alongside a sail number: group "A" with sail "CHN 1"
            // gives "A | CHN 1", and a blank sail gives an empty line even if a group is set.
            val displaySail = if (!sail.isBlank()) "$prefix$sail" else ""
            findViewById<TextView>(R.id.recentBoat)?.text = displayBoat
            findViewById<TextView>(R.id.recentSail)?.text = displaySail
            // Tapping the card reopens the monitor screen without the auto-start extra.
            findViewById<View>(R.id.recentCard)?.setOnClickListener {
                startActivity(Intent(this, MonitorActivity::class.java))
            }
        }
        // Refreshing the language label here keeps it current on every one-second tick of
        // homeRefresh.
        findViewById<TextView>(R.id.tvLanguageText)?.text = LanguageManager.getToggleLabel(ctx)
    }

    private fun updateLocalizedTexts() {
        val ctx = this
        findViewById<TextView>(R.id.tvLanguageText)?.text = LanguageManager.getToggleLabel(ctx)
        findViewById<TextView>(R.id.tvSubtitle)?.text = getString(R.string.entry_welcome_subtitle)
        findViewById<TextView>(R.id.tvTitle)?.text = getString(R.string.entry_join_race)
        etCode.hint = getString(R.string.entry_code_hint)
        findViewById<TextView>(R.id.tvBtnEnter)?.text = getString(R.string.entry_enter)
        findViewById<TextView>(R.id.tvBtnScan)?.text = getString(R.string.entry_scan_join)
        findViewById<TextView>(R.id.tvRecentHeader)?.text = getString(R.string.entry_recently_joined)
        findViewById<TextView>(R.id.btnOrganizer)?.text = getString(R.string.entry_visit_website)
    }

    private fun toggleLanguageWithDissolve() {
        if (isSwitchingLang) return
        isSwitchingLang = true
        // These views fade during the dissolve; the list matches the views relabeled in
        // updateLocalizedTexts, with etCode standing in for its hint.
        val targets = listOf(
            findViewById<View>(R.id.tvLanguageText),
            findViewById<View>(R.id.tvSubtitle),
            findViewById<View>(R.id.tvTitle),
            etCode,
            findViewById<View>(R.id.tvBtnEnter),
            findViewById<View>(R.id.tvBtnScan),
            findViewById<View>(R.id.tvRecentHeader),
            findViewById<View>(R.id.btnOrganizer)
        )
        // The language switches only in the animation's completion callback, and texts are then
        // reloaded in the new language before the guard is released.
        LanguageManager.animateTextDissolve(targets) {
            LanguageManager.toggleLanguage(this)
            updateLocalizedTexts()
            refresh()
            isSwitchingLang = false
        }
    }

    private fun openOrganizer() {
        val ctx = this
        val lang = if (LanguageManager.isChinese(ctx)) "zh" else "en"
        val url = "https://www.regattahub.example/?lang=$lang"
        // If no app can open the URL, the exception is caught and the URL is shown in a toast
        // instead.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(ctx, "打不开页面：$url", Toast.LENGTH_SHORT).show() }
    }

    private fun startScan() {
        val ctx = this
        // Without camera permission, the scanner is not opened; it starts later from
        // onRequestPermissionsResult if the user grants access.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        startActivityForResult(Intent(ctx, ScanActivity::class.java), REQ_SCAN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan with a non-blank code fills the field and submits it; a cancelled
        // scan leaves the screen unchanged.
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
            val code = data?.getStringExtra(ScanActivity.EXTRA_CODE)
            if (!code.isNullOrBlank()) {
                etCode.setText(code)
                tryEnter(code)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_CAMERA) {
            // Only the first result is checked, matching the single permission requested; an empty
            // result array counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted) {
                startActivityForResult(Intent(this, ScanActivity::class.java), REQ_SCAN)
                return
            }
        }
        // Denied camera results and any other request codes go on to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

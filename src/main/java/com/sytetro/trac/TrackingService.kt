/*
 * Runs location tracking as a foreground service. It registers GPS, network and passive listeners
 * on a background HandlerThread, turns each accepted fix into scaled integer fields, and queues it
 * in a local database. One of two upload engines, chosen by the stored protocol version, drains
 * that queue. A single scheduled executor polls the server status, runs a watchdog that
 * re-registers listeners after silent gaps, and refreshes the pending count and notification every
 * 3 seconds. The companion helpers write persisted flags before sending START, STOP or EXIT, and
 * onStartCommand re-checks those flags, so a sticky restart with a null intent resumes only while
 * tracking is still enabled. Stop paths end in shutdown(), usually posted to the main thread,
 * which releases listeners, engines, scheduler, wake lock and the notification before stopSelf.
 */
package com.sytetro.trac

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class TrackingService : Service() {

    companion object {
        private const val TAG = "SyteTro"
        private const val CHANNEL_ID = "sytetro_tracking"
        /** 通知常驻 id。 */
        private const val NOTI_ID = 1001
        /** 看门狗周期（秒）。 */
        private const val WATCHDOG_PERIOD_S = 30L
        /**
         * Watchdog staleness limit. Example: last fix stamped 10:00:00 and checked at 10:00:46
         * gives 46 000 > 45 000, so listeners are re-registered unless GNSS is still reporting
         * zero used satellites.
         */
        private const val STALE_FIX_MS = 45_000L
        /** 本地队列上限。 */
        private const val MAX_QUEUE = 100_000
        /** 轮询服务器状态的周期（秒）。 */
        private const val STATUS_POLL_S = 15L
        /** 比赛结束后的宽限期：超过后停止采集。 */
        private const val RACE_END_GRACE_MS = 30 * 60_000L

        /**
         * START, STOP and EXIT are intent actions sent to this service; STATUS is the in-app
         * broadcast that broadcastStatus emits after each state change.
         */
        val ACTION_START = "com.surgesails.trac.action.START"
        val ACTION_STOP = "com.surgesails.trac.action.STOP"
        val ACTION_EXIT = "com.surgesails.trac.action.EXIT"
        val ACTION_STATUS = "com.surgesails.trac.action.STATUS"

        /** 主界面点击"开启监控"：写标志 + 拉起前台服务。返回是否成功启动。 */
        fun startTracking(ctx: Context): Boolean {
            // Every precondition failure returns false before anything is written, so a refused
            // start leaves the persisted flags untouched.
            if (Prefs.monitorExited(ctx) || !Prefs.isBound(ctx)) return false
            val token = TokenStore.load(ctx)
            if (token.isNullOrBlank() || TrackerState.authError) return false
            val hasFine = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasFine) return false
            // The flag is written before the service is started because onStartCommand shuts down
            // immediately when Prefs.tracking is false; it is reverted if the start throws.
            Prefs.setTracking(ctx, true)
            return try {
                ctx.startForegroundService(intent(ctx, ACTION_START))
                true
            } catch (e: Throwable) {
                Prefs.setTracking(ctx, false)
                Log.w(TAG, "启动服务失败: ${e.message}")
                false
            }
        }

        /** 点"退出监控"：停采集 + 启前台服务排空队列补传，传完再真正停。 */
        fun exitMonitoring(ctx: Context) {
            // monitorExited is set first. It makes notification taps open the entry screen, keeps
            // the drain loop active and blocks startGnssWatch, so exiting cannot re-enable
            // satellite watching.
            Prefs.setMonitorExited(ctx, true)
            Prefs.setTracking(ctx, false)
            KeepAlive.disable(ctx)
            try {
                ctx.startForegroundService(intent(ctx, ACTION_EXIT))
            } catch (e: Throwable) {
                Log.w(TAG, "退出补传服务启动失败", e)
            }
        }

        /** 停止采集：清除监控标志、关闭保活，并通知服务停止。 */
        fun stopTracking(ctx: Context, reason: String? = null) {
            Prefs.setTracking(ctx, false)
            KeepAlive.disable(ctx)
            try {
                // A plain start is used because ACTION_STOP ends in shutdown() and stopSelf
                // without ever calling startForeground. If the start is refused, the exception is
                // only logged, and the flag and keep-alive changes above still stand.
                ctx.startService(intent(ctx, ACTION_STOP).putExtra("reason", reason))
            } catch (e: Throwable) {
                Log.w(TAG, "停止服务失败: ${e.message}")
            }
        }

        private fun intent(ctx: Context, action: String): Intent =
            Intent(ctx, TrackingService::class.java).setAction(action)
    }

    /** 主线程 Handler：状态变更统一投回主线程执行。 */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var locationManager: LocationManager
    /**
     * Set in onCreate; nullable so that handleLocation and refreshPendingCount can skip work
     * instead of failing when it is absent.
     */
    private var db: LocationDb? = null
    private var uploadEngine: UploadEngine? = null
    private var uploadEngineV2: UploadEngineV2? = null
    /**
     * Holds either the collection tasks from scheduleTasks or the drain loop from drainAfterExit,
     * never both. A non-null value is also what onStartCommand treats as proof that bringUp
     * already ran.
     */
    private var scheduler: ScheduledExecutorService? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /** 后台 HandlerThread：定位回调在此线程执行。 */
    private var worker: HandlerThread? = null
    /** 最近一次处理的定位时间戳，用于过滤时间戳回退/相同的旧定位。 */
    @Volatile
    private var lastPersistedTs: Long = 0L

    /** 最近一次真实 GPS 定位的时间戳。network/passive 回调仅在距此超过 5 秒时采纳，
     *  避免把精确定位降级成低精度漂移点 */
    @Volatile
    private var lastGpsFixTs: Long = 0L

    /** 排空停止中标志：为 true 时看门狗与状态轮询不再重挂定位 */
    @Volatile
    private var isFlushingAndStopping = false

    /** GnssStatus 卫星状态回调 */
    private var gnssCallback: GnssStatus.Callback? = null
    /** 上一次收到 GNSS 状态回调的时刻（elapsedRealtime）；用于区分"定位真断流"与"监听正常但暂无卫星"。 */
    @Volatile private var lastGnssStatusElapsedMs: Long = 0L

    /** 已注册的 provider 集合：决定 start/stop 对称性 */
    private val activeProviders = mutableSetOf<String>()
    private var lastNotifiedStatus = ""

    /**
     * The worker thread is started here, before any rebindLocation call, because rebindLocation
     * returns early when there is no worker looper to deliver callbacks on.
     */
    override fun onCreate() {
        super.onCreate()
        db = LocationDb.getInstance(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        startWorker()
        Prefs.recoverTimer(this)
        TrackerState.serviceRunning = true
        Log.i(TAG, "TrackingService onCreate")
        AppLog.add("服务", "定位服务已创建")
    }

    /**
     * Exactly one of three paths runs: EXIT drains and stops, STOP shuts down, and anything else,
     * including a null intent from a sticky restart, re-validates the persisted state before
     * bringing collection up.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_EXIT -> {
                // 补传模式：停采集 + 排空队列，排空后 stopSelf
                drainAfterExit()
                return START_NOT_STICKY   // 进程被杀后不自动重启
            }
            ACTION_STOP -> {
                val reason = intent?.getStringExtra("reason")
                Log.i(TAG, "收到停止指令: ${reason ?: "用户手动"}")
                shutdown(reason)
                return START_NOT_STICKY
            }
            else -> {
                // ACTION_START 或系统因进程被杀后重建的 START_STICKY（intent 常为 null，但持久化标志仍在）
                if (!Prefs.tracking(this) || !Prefs.isBound(this) || TokenStore.load(this).isNullOrBlank() || TrackerState.authError
                    || !hasLocationPermission()
                ) {
                    // Any missing precondition (flag off, unbound, no token, auth error, no fine
                    // location) ends the service, so a sticky restart after unbinding does not
                    // resume collecting.
                    shutdown("请打开应用，检查绑定和定位权限")
                    return START_NOT_STICKY
                }
                // 进程仍运行：忽略重复 ACTION_START，避免重复 start/stop location。
                if (TrackerState.tracking && TrackerState.listening && scheduler != null) {
                    // 已经在运行，补一下前台通知即可。
                    return if (ensureForeground()) START_STICKY else START_NOT_STICKY
                }
                // When bringUp fails, ensureForeground has already cleared the flags and called
                // stopSelf.
                if (!bringUp()) return START_NOT_STICKY
            }
        }
        // Only the START path reaches here; EXIT and STOP return earlier, so keep-alive is never
        // re-enabled while stopping.
        KeepAlive.enable(this)
        return START_STICKY
    }

    /**
     * Releases the same resources as shutdown(), but leaves the persisted tracking flag alone, so
     * a sticky restart or KeepAlive can resume collection after the system kills the service.
     */
    override fun onDestroy() {
        // 完整回收
        Prefs.pauseTimer(this)
        TrackerState.serviceRunning = false
        Log.w(TAG, "TrackingService onDestroy（可能被系统回收）")
        unregisterNetworkCallback()
        releaseLocation()
        stopGnssWatch()
        releaseWakeLock()
        uploadEngineV2?.stop()
        uploadEngineV2 = null
        uploadEngine?.stop()
        uploadEngine = null
        scheduler?.shutdownNow()
        scheduler = null
        stopWorker()
        // 监控标志已关闭时才清运行状态；被系统回收但仍在监控时保留。
        if (!Prefs.tracking(this)) {
            TrackerState.tracking = false
            TrackerState.listening = false
        }
        broadcastStatus()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.w(TAG, "用户从最近任务划掉了应用，安排快速重启")
        // The quick restart is requested only while the persisted tracking flag is on; after a
        // user stop or exit, removing the task ends nothing further.
        if (Prefs.tracking(this)) KeepAlive.kick(this, 2000L)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * 补传模式：退出采集，继续上传队列，队列排空后停止服务。
     *
     * 队列判空走 [TrackerState.pendingCount]（由 refreshPendingCount 维护）。
     */
    private fun drainAfterExit() {
        // Collection is stopped and the flags are cleared before the drain scheduler starts, so no
        // new points are queued while the backlog is being uploaded.
        Prefs.setTracking(this, false)
        Prefs.pauseTimer(this)   // 暂停计时而非归零
        KeepAlive.disable(this)
        releaseLocation()
        stopGnssWatch()
        TrackerState.tracking = false
        TrackerState.listening = false
        TrackerState.flushing = true

        // The collection scheduler is discarded here because its 3-second tick and watchdog would
        // re-register listeners and re-check permissions during the drain.
        scheduler?.shutdownNow()
        scheduler = null
        // 升级为前台服务；失败则直接返回（ensureForeground 内部会 fail-safe stopSelf）
        if (!ensureForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)) return

        // 无待传数据或鉴权失效：直接停止。
        refreshPendingCount()
        // Stopping right away on an empty queue or an auth error avoids holding a foreground
        // service with nothing it can upload.
        if (TrackerState.pendingCount == 0 || TrackerState.authError) {
            shutdown(getString(R.string.monitor_exited))
            return
        }

        acquireWakeLock()
        startUploadEngine()
        // The V2 engine is told it is in flushing mode and woken immediately; the V1 engine is
        // only woken.
        uploadEngineV2?.isFlushing = true
        uploadEngineV2?.wakeUp()
        uploadEngine?.wakeUp()
        registerNetworkCallback()

        // Drain loop: the first check is after 1 s, then every 3 s. The count is refreshed on this
        // executor thread, and the decision to stop is posted to the main thread. The loop ends
        // only through shutdown(), which shuts this executor down.
        val exec = Executors.newSingleThreadScheduledExecutor()
        exec.scheduleWithFixedDelay({
            // 每 3 秒刷新队列计数，排空后停止服务。
            refreshPendingCount()
            runOnMainThread {
                // 已不在退出补传状态则不处理
                if (!Prefs.monitorExited(this)) return@runOnMainThread
                if (TrackerState.pendingCount == 0) {
                    shutdown(getString(R.string.monitor_exited))
                } else {
                    updateNotification()
                    broadcastStatus()
                }
            }
        }, 1, 3, TimeUnit.SECONDS)
        scheduler = exec
        broadcastStatus()
    }

    /** 前台服务运行超时：停止服务。 */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Called by the platform when a time-limited foreground service type, such as the dataSync
        // type used while draining, runs out its allowance; shutdown() leaves the foreground state
        // and stops the service.
        shutdown(getString(R.string.record_stopped_pending))
    }

    // ── 启动 / 停止 ──────────────────────────────────────────────────────

    /** 进入待机 / 采集模式。返回前台注册结果。 */
    private fun bringUp(): Boolean {
        // Foreground registration comes first. Nothing else may start if it fails, because
        // ensureForeground has already called stopSelf.
        if (!ensureForeground()) return false
        isFlushingAndStopping = false
        TrackerState.flushing = false
        uploadEngineV2?.isFlushing = false
        Prefs.setTracking(this, true)
        // The timer starts only outside standby and only when no start time is stored, so a
        // restart continues the existing run instead of resetting it.
        if (!TrackingReadiness.waiting(this) && Prefs.startedAtMs(this) <= 0L) Prefs.startTimer(this)
        TrackerState.startedAtMs = Prefs.startedAtMs(this)

        acquireWakeLock()

        // 开赛前不启动 GPS，进入待机模式。
        val raceStartMs = if (Prefs.protocolVersion(this) == 2) Prefs.startTimeMs(this) else Prefs.raceStartMs(this)
        val nowForStart = System.currentTimeMillis()
        if (TrackingReadiness.waiting(this)) {
            // 待机模式：GPS 暂停采集，保持极低功耗。
            Prefs.pauseTimer(this)
            releaseLocation()
            stopGnssWatch()
            TrackerState.listening = false
            // 距开赛剩余分钟数
            val minutesUntil = if (raceStartMs > nowForStart) ((raceStartMs - nowForStart) / 60_000L).coerceAtLeast(1L) else 0L
            TrackerState.message = if (minutesUntil > 0)
                "待机中（距开赛还有 $minutesUntil 分钟）"
            else
                "待机中（比赛尚未开始）"
            AppLog.add("监控", "赛事未开始，进入待机模式（GPS 暂停采集，保持极低功耗）")
        } else {
            // 采集模式：注册定位监听。
            rebindLocation()
            startGnssWatch()
        }
        // The scheduler runs in standby too: its status poll is what re-registers listeners once
        // they are down, and its tick keeps checking permissions.
        scheduleTasks()
        startUploadEngine()
        registerNetworkCallback()     // 断网重连时立即唤醒上传引擎

        TrackerState.tracking = true
        val bn = Prefs.boatName(this)
        AppLog.add("监控", "开始监控 · ${bn.ifBlank { "未命名船" }}")
        broadcastStatus()
        return true
    }

    // 比赛结束时停止服务。
    private fun handleRaceEnded() {
        // Posted because this is called from the V2 engine callback and from the watchdog, both of
        // which run off the main thread.
        runOnMainThread {
            shutdown("服务器已明确停止本次追踪，请检查绑定后重新开始")
        }
    }

    /** 按协议版本启动上传引擎（已启动则跳过）。 */
    private fun startUploadEngine() {
        // This is idempotent per protocol, so it can be called from both bringUp and
        // drainAfterExit. Only the engine matching the stored protocol version is created.
        val isV2 = Prefs.protocolVersion(this) == 2
        val database = db ?: LocationDb.getInstance(this)
        if (isV2) {
            if (uploadEngineV2 != null) return
            val engine = UploadEngineV2(this, database,
                { reason ->
                    Log.e(TAG, "V2 上传引擎鉴权异常: $reason")
                    TrackerState.message = reason; TrackerState.authError = true
                    // Engine callbacks can arrive on engine threads, so the auth error is recorded
                    // immediately while the shutdown itself is posted to the main thread.
                    runOnMainThread { shutdown(reason) }
                },
                { handleRaceEnded() },
            )
            engine.start()
            uploadEngineV2 = engine
        } else {
            if (uploadEngine != null) return
            val engine = UploadEngine(this, database) { reason ->
                TrackerState.authError = true
                runOnMainThread { shutdown(reason) }
            }
            engine.start()
            uploadEngine = engine
        }
    }

    /** 所有状态变更统一回主线程执行，状态/队列无需加锁 */
    private fun runOnMainThread(block: () -> Unit) {
        // Location callbacks run on the worker thread instead.
        mainHandler.post { block() }
    }

    /** 完整收尾：停采集、停调度、停前台、停自己。 */
    private fun shutdown(reason: String?) {
        // The teardown steps are each guarded by null or empty checks, so a second shutdown (for
        // example from the permission tick and the watchdog together) repeats only the flag
        // writes, log and broadcast.
        TrackerState.flushing = false
        Prefs.setTracking(this, false)
        Prefs.pauseTimer(this)   // 暂停计时而非归零
        TrackerState.startedAtMs = 0L
        KeepAlive.disable(this)
        unregisterNetworkCallback()
        releaseLocation()
        stopGnssWatch()
        releaseWakeLock()
        uploadEngineV2?.stop()
        uploadEngineV2 = null
        uploadEngine?.stop()
        uploadEngine = null
        scheduler?.shutdownNow()
        scheduler = null
        TrackerState.tracking = false
        TrackerState.listening = false
        TrackerState.message = reason ?: "已停止"
        AppLog.add("监控", "已暂停 · ${reason ?: "用户操作"}")
        broadcastStatus()
        // The foreground notification is removed before stopSelf so that it does not linger if the
        // stop is delayed.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ── 网络回调 ─────────────────────────────────────────────────────────

    /** 网络恢复时立即唤醒上传引擎；注册失败只记日志。 */
    private fun registerNetworkCallback() {
        // networkCallback is assigned only after a successful registration, so a failed attempt is
        // retried the next time this is called.
        if (networkCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // This runs on a connectivity thread, so it only wakes the engines and leaves queue
            // and state handling to them.
            override fun onAvailable(network: Network) {
                Log.i(TAG, "网络已连接，立即唤醒上传引擎")
                AppLog.add("NET", "网络已恢复，立即触发数据同步")
                uploadEngineV2?.wakeUp(true)
                uploadEngine?.wakeUp(true)
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (e: Throwable) {
            Log.w(TAG, "注册网络回调失败: ${e.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try { cm.unregisterNetworkCallback(cb) } catch (_: Throwable) {}
        networkCallback = null
    }

    // ── 前台服务 ─────────────────────────────────────────────────────────

    private fun ensureForeground(serviceType: Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION): Boolean {
        // The channel must exist before startForeground on API 26 and above. The location type is
        // the default; draining passes the dataSync type because no listeners are active then.
        createChannelIfNeeded()
        val notification = buildNotification()
        return try {
            ServiceCompat.startForeground(this, NOTI_ID, notification, serviceType)
            true
        } catch (e: Throwable) {
            // startForeground 失败时安全停止服务，避免"前台服务超时未启动"导致崩溃。
            Log.e(TAG, "无法启动前台服务（可能缺少定位权限），安全停止服务避免系统崩溃")
            // On failure the flags are cleared and the service stops itself, so nothing later
            // assumes a running foreground service.
            Prefs.setTracking(this, false)
            TrackerState.tracking = false
            TrackerState.serviceRunning = false
            stopSelf()
            false
        }
    }

    private fun createChannelIfNeeded() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The settings below take effect only when the channel is first created; changing
        // importance or sound afterwards needs a new channel id.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        NotificationChannel(
            CHANNEL_ID, getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notify_channel_desc)
            setSound(null, null)          // 不发声
            enableVibration(false)
            setShowBadge(false)
        }.also { mgr.createNotificationChannel(it) }
    }

    /**
     * 构建常驻通知：同 id 重复 notify + setOnlyAlertOnce(true)，状态变化不再重复提醒。
     *
     * 点击通知：监控已退出时回入口页，否则回监控页（SINGLE_TOP + CLEAR_TOP 复用已有 Activity）。
     */
    private fun buildNotification(): Notification {
        // The language-wrapped context is used only for string lookups, so the notification
        // follows the in-app language rather than the system one.
        val loc = LanguageManager.wrapContext(this)
        val openIntent = Intent(
            this,
            if (Prefs.monitorExited(this)) EntryActivity::class.java else MonitorActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The tap and pause intents use different request codes, so one PendingIntent never
        // replaces the other.
        val openPending = PendingIntent.getActivity(this, 10, openIntent, pendingFlags())

        val stopPending = PendingIntent.getService(
            this, 11, intent(this, ACTION_STOP), pendingFlags()
        )

        val hasSailNo = Prefs.sailNo(this).trim().isNotEmpty()
        val hasBoatName = Prefs.boatName(this).trim().isNotEmpty()
        // Example: sail number "CHN 12" and boat name "Wave" give "CHN 12 Wave"; if only one is
        // set, it is used alone; if neither is set, the title is just the app name.
        val identityLabel = when {
            hasSailNo && hasBoatName -> "${Prefs.sailNo(this).trim()} ${Prefs.boatName(this).trim()}"
            hasSailNo -> Prefs.sailNo(this).trim()
            hasBoatName -> Prefs.boatName(this).trim()
            else -> ""
        }
        val titleText = if (identityLabel.isNotEmpty()) "SurgeTrac · $identityLabel" else "SurgeTrac"
        val tracking = TrackerState.tracking
        val isFlush = TrackerState.flushing
        // Flushing takes precedence over every other state, then tracking (standby text or current
        // phase label), and otherwise a paused label with the recorded duration.
        val contentText = if (isFlush) {
            loc.getString(R.string.record_syncing)
        } else if (tracking) {
            loc.getString(
                if (TrackerState.flushing) R.string.record_syncing
                else if (TrackingReadiness.waiting(this)) R.string.record_waiting
                else TrackingReadiness.phaseLabel(this)
            )
        } else {
            val pausedLabel = loc.getString(R.string.notify_status_paused)
            "$pausedLabel · ${TimeFmt.duration(Prefs.elapsedMs(this))}"
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(titleText)
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_stat_gps)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        if (tracking) {
            // 有开赛倒计时则以开赛时刻为基准倒数，否则按已记录时长正向计时
            val countdownMs = if (!TrackerState.flushing) TrackingReadiness.countdownMs(this) else null
            // Counting up, the base is now minus the elapsed time. Example: 90 000 ms elapsed sets
            // the base 90 s in the past, so the chronometer shows 01:30 and keeps running.
            val timerBase = when {
                countdownMs != null -> TrackingReadiness.startMs(this)
                else -> System.currentTimeMillis() - Prefs.elapsedMs(this)
            }
            val isCountDown = countdownMs != null
            builder.setChronometerCountDown(isCountDown)
            // In standby and while flushing, the time is shown as a fixed timestamp instead of a
            // running chronometer.
            builder.setUsesChronometer(!TrackingReadiness.waiting(this) && !TrackerState.flushing)
            builder.setWhen(timerBase)
            builder.setShowWhen(true)
            // The pause button sends ACTION_STOP, which runs a full shutdown.
            builder.addAction(
                R.drawable.ic_stat_gps,
                loc.getString(R.string.btn_pause),
                stopPending,
            )
        } else {
            builder.setUsesChronometer(false)
            builder.setShowWhen(false)
        }

        return builder.build()
    }

    private fun updateNotification() {
        // On API 33 and above, refreshes are skipped without notification permission; the first
        // notification from startForeground does not go through here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        try {
            mgr.notify(NOTI_ID, buildNotification())
        } catch (_: Throwable) {
            // 刷新通知失败忽略即可
        }
    }

    // ── 定位监听器生命周期 ────────────────────────────────────────────────

    /** 启动定位回调所用的后台线程 */
    private fun startWorker() {
        // Any previous thread is quit first, so repeated calls never leave two looper threads
        // alive.
        worker?.quitSafely()
        worker = HandlerThread("sytetro-gps").also { it.start() }
    }

    private fun stopWorker() {
        worker?.quitSafely()
        worker = null
    }

    /**
     * 监听器挂载逻辑：同时注册多个 provider（gps + network + passive），
     * 一条 fix 满足条件就采一条。
     * 重复位置在 handleLocation 用时间戳去重兜底。
     */
    private fun rebindLocation() {
        // Without a tracking flag or a worker looper, nothing is registered, and the previous
        // listeners are also left as they are.
        if (!Prefs.tracking(this)) return
        val looper = worker?.looper ?: return
        // Removal happens before re-registration; otherwise a second requestLocationUpdates for a
        // provider could deliver each fix twice.
        releaseLocation()   // 幂等：先摘掉所有监听器，避免重复注册后回调进两份

        if (!hasLocationPermission()) {
            TrackerState.listening = false
            TrackerState.message = "缺少定位权限，请在应用设置中允许精确定位"
            // The shutdown is posted, so it runs after this method returns.
            runOnMainThread { shutdown(TrackerState.message) }
            return
        }

        val minTimeMs = Prefs.sampleIntervalMs(this)
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )

        // minDistance 用 0f：按时间间隔采点，不按距离过滤
        for (p in providers) {
            // Disabled providers are skipped; when one is switched on later, onProviderEnabled
            // calls this method again and it is registered then.
            if (!locationManager.isProviderEnabled(p)) continue
            try {
                // Callbacks are delivered on the worker looper, so handleLocation and its database
                // insert run off the main thread.
                locationManager.requestLocationUpdates(p, minTimeMs, 0f, locationListener, looper)
                activeProviders.add(p)
                Log.i(TAG, "已注册 $p（间隔 ${minTimeMs}ms）")
            } catch (e: Throwable) {
                Log.w(TAG, "注册 $p 失败: ${e.message}")
            }
        }
        startGnssWatch()

        // With no providers registered, listening stays false, and the watchdog retries the
        // registration on every 30-second run.
        TrackerState.listening = activeProviders.isNotEmpty()
        TrackerState.message = if (activeProviders.isNotEmpty())
            "采集中（${activeProviders.joinToString("/")}）"
        else
            "定位开关未打开，请开启系统定位"
        primeLastKnown()                              // 首帧先用上一次缓存定位显示
        updateNotification()
        broadcastStatus()
    }

    /** 取最近一次已知定位填充 TrackerState 的最后定位，不写入队列。失败静默。 */
    private fun primeLastKnown() {
        // Providers are tried in the order GPS, network, passive, and only the first sane cached
        // fix is used. A GPS seed also stamps lastGpsFixTs, which suppresses network and passive
        // fixes for the next 5 s.
        if (!hasLocationPermission()) return
        for (p in listOf(LocationManager.GPS_PROVIDER,
                       LocationManager.NETWORK_PROVIDER,
                       LocationManager.PASSIVE_PROVIDER)) {
            val seed = try {
                locationManager.getLastKnownLocation(p)
            } catch (_: Throwable) { null }
            if (seed != null && isSaneFix(seed)) {
                handleLocation(seed, prime = true)
                break
            }
        }
    }

    /** 摘掉所有监听器，幂等（无已注册 provider 时 no-op） */
    private fun releaseLocation() {
        // The early return keeps repeated calls cheap. One removeUpdates call detaches every
        // provider, because all of them share the same listener.
        if (activeProviders.isEmpty()) return
        try {
            locationManager.removeUpdates(locationListener)
        } catch (e: Throwable) {
            Log.w(TAG, "注销监听失败: ${e.message}")
        }
        activeProviders.clear()
        TrackerState.listening = false
    }

    /**
     * One listener instance is shared by all providers, so a single removeUpdates call in
     * releaseLocation detaches every provider.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleLocation(location)
        }

        override fun onProviderEnabled(provider: String) {
            Log.i(TAG, "provider 已启用: $provider，重新注册监听")
            runOnMainThread { rebindLocation() }
        }

        override fun onProviderDisabled(provider: String) {
            Log.w(TAG, "provider 被关闭: $provider")
            runOnMainThread { rebindLocation() }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            // 这里只记日志
            Log.d(TAG, "provider 状态变化: $provider -> $status")
        }
    }

    // ── 定位处理 ──────────────────────────────────────────────────────────

    /** 处理一条定位：更新最后定位快照；非 prime 时按时间戳去重后写入本地队列。 */
    private fun handleLocation(loc: Location, prime: Boolean = false) {
        // Nothing is recorded, not even for display, while the tracking flag is off or an auth
        // error is set.
        if (!Prefs.tracking(this) || TrackerState.authError) return
        if (!isSaneFix(loc)) return
        val now = System.currentTimeMillis()
        // The GPS timestamp is wall-clock time at arrival, not the fix time. Example: a GPS fix at
        // t makes a network fix at t+3 s be dropped, while one at t+6 s is accepted.
        if (loc.provider == LocationManager.GPS_PROVIDER) {
            lastGpsFixTs = now
        } else if (now - lastGpsFixTs < 5_000L) {
            // 5 秒内已有 GPS 定位：忽略 network/passive 的低精度定位
            return
        }
        // Degrees times 1e7 fit in an Int because the largest value is 180e7, below Int.MAX_VALUE.
        // Example: 31.2304 becomes 312304000.
        val latE7 = Math.round(loc.latitude * 1e7).toInt()
        val lngE7 = Math.round(loc.longitude * 1e7).toInt()
        // Speed is in cm/s. Example: 5.25 m/s becomes 525; a missing or negative speed gives 0.
        val sogC = if (loc.hasSpeed() && loc.speed >= 0f) (loc.speed * 100).toInt() else 0
        // 静止或无有效航向时沿用上一次非负 COG，没有则为 -1
        val cogC = when {
            loc.hasSpeed() && loc.speed == 0f -> TrackerState.lastCogCenti.takeIf { it >= 0 } ?: -1
            loc.hasBearing() && loc.bearing >= 0f ->
                (((loc.bearing % 360f + 360f) % 360f) * 100).toInt()
            else -> TrackerState.lastCogCenti.takeIf { it >= 0 } ?: -1
        }
        // Accuracy is in decimetres. Example: 4.7 m becomes 47; a fix without accuracy is recorded
        // as 20, that is 2.0 m.
        val accDm = if (loc.hasAccuracy()) (loc.accuracy * 10).toInt() else 20

        // The display snapshot and Prefs are updated before the deduplication gate, so the last
        // shown fix is always the newest sane one, even when it is not stored.
        TrackerState.lastFixMs = loc.time.takeIf { it > 0L } ?: now
        TrackerState.lastLatE7 = latE7
        TrackerState.lastLngE7 = lngE7
        TrackerState.lastAccDm = accDm
        TrackerState.lastSogCms = sogC
        TrackerState.lastCogCenti = cogC
        TrackerState.hasFix = true
        Prefs.setLastFix(this, latE7, lngE7, accDm, sogC, cogC, TrackerState.lastFixMs)

        // 启动期 last-known 定位：只刷新显示，不写库
        if (prime) {
            updateNotification(); broadcastStatus()
            return
        }

        val database = db ?: return
        val epoch = Prefs.deviceEpoch(this)
        val rawTs = if (loc.time > 0L) loc.time else now
        // 时间戳单调递增门控：不晚于上一条的定位直接忽略
        if (rawTs <= lastPersistedTs) return
        // The timestamp advances before the standby and collection checks, so fixes received
        // during standby still raise the bar that later fixes must pass.
        lastPersistedTs = rawTs
        // In standby, after a V2 race has ended, or when the server has disabled collection, the
        // fix is displayed but never queued, and no sequence number is used up.
        if (TrackingReadiness.waiting(this)
            || (Prefs.protocolVersion(this) == 2 && TrackingReadiness.ended(this))
            || !Prefs.collectionEnabled(this)
        ) return
        val bindingId = Prefs.bindingId(this)
        val bindingVersion = Prefs.bindingVersion(this)
        val eventId = Prefs.eventId(this)
        val boatId = Prefs.boatId(this)
        val isV2 = Prefs.protocolVersion(this) == 2
        val batt = batteryPct()
        // The point sequence is taken only for rows that are actually inserted, so stored sequence
        // numbers have no gaps caused by skipped fixes.
        val seq = Prefs.takePointSeq(this)
        if (isV2) {
            // V2 rows go into the stream keyed by binding, version, event and boat, and store a
            // missing course as null. V1 rows clamp the course to 0 and store a fixed placeholder
            // when the battery level cannot be read.
            val stream = database.getOrCreateStream(bindingId, bindingVersion, eventId, boatId)
            database.insertPointV2(LocationDb.V2Point(0, stream.streamId, seq, rawTs, latE7, lngE7, sogC, cogC.takeIf { it >= 0 }, accDm, batt, "PENDING"))
        } else {
            database.insert(LocationDb.PendingPoint(0, epoch, seq, rawTs, latE7, lngE7, sogC, cogC.coerceAtLeast(0), accDm, batt ?: StupCodec.BATTERY_UNKNOWN))
            TrackerState.epoch = epoch
        }
        TrackerState.pointSeq = seq
        TrackerState.batteryPct = batt ?: -1
        val accStr = String.format(Locale.US, "%.1fm", accDm / 10.0)
        val satStr = if (TrackerState.satellites >= 0)
            "${TrackerState.satellites}/${TrackerState.satellitesTotal}星"
        else "GNSS"
        // cm/s converted to knots. Example: 525 × 0.0194384 ≈ 10.2 kn.
        val spdStr = String.format(Locale.US, "%.1fkn", sogC * 0.0194384)
        // Only every fifth sequence number is logged, to keep the app log small at high sample
        // rates.
        if (seq % 5 == 0L) // 降低高频点日志量
            AppLog.add("GPS", "${GeoFmt.lat(latE7)} ${GeoFmt.lng(lngE7)} | $spdStr | $accStr | $satStr | #$seq")
        refreshPendingCount()
        updateNotification(); broadcastStatus()

        // An early upload is requested only once the queue holds at least one full packet.
        if (TrackerState.pendingCount >= Prefs.maxPointsPerPacket(this)) {
            if (isV2) uploadEngineV2?.wakeUp(false) else uploadEngine?.wakeUp(false)
        }
    }

    /** 定位合理性校验：非 NaN、非 (0,0)、经纬度在有效范围内。 */
    private fun isSaneFix(loc: Location): Boolean {
        val lat = loc.latitude
        val lng = loc.longitude
        if (lat.isNaN() || lng.isNaN()) return false
        // An exact (0, 0) is rejected, in addition to NaN and out-of-range values, because it is
        // the typical value of an empty fix.
        if (lat == 0.0 && lng == 0.0) return false
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return false
        return true
    }

    /**
     * Only fine location counts; coarse-only access is treated as having no permission.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Readings outside 0..100, or a failed query, become null, so callers decide their own
     * fallback.
     */
    private fun batteryPct(): Int? = try {
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
    } catch (_: Throwable) { null }

    // ── 看门狗 / 计时 / 队列计数 ─────────────────────────────────────────

    private fun scheduleTasks() {
        // Any earlier scheduler is shut down first. All three tasks share a single thread, so a
        // slow network status poll delays the watchdog and the 3-second tick.
        scheduler?.shutdownNow()
        val exec = Executors.newSingleThreadScheduledExecutor()
        exec.scheduleWithFixedDelay({ pollDeviceStatus() }, STATUS_POLL_S, STATUS_POLL_S, TimeUnit.SECONDS)
        exec.scheduleWithFixedDelay({ watchdog() }, WATCHDOG_PERIOD_S, WATCHDOG_PERIOD_S, TimeUnit.SECONDS)
        exec.scheduleWithFixedDelay({
            // 每 3 秒：权限检测 → 队列计数 → 刷新通知。
            if (!hasLocationPermission()) {
                runOnMainThread {
                    shutdown("定位权限已失效，请允许精确定位")
                }
                return@scheduleWithFixedDelay
            }
            refreshPendingCount()
            updateNotification()
        }, 3, 3, TimeUnit.SECONDS)
        scheduler = exec
    }

    /**
     * This runs on the scheduler thread and makes a blocking network call. Any exception is
     * logged, and the next poll retries 15 s later.
     */
    private fun pollDeviceStatus() {
        try {
            val token: String = TokenStore.load(this) ?: return
            val base = Prefs.serverBaseUrl(this)
            if (Prefs.protocolVersion(this) == 2) {
                when (val outcome = ApiV2.status(base, token)) {
                    is ApiV2.Outcome.Ok -> {
                        val st = outcome.value
                        // The flag is re-checked after the request, because a stop may have
                        // happened while the request was in flight.
                        if (!Prefs.tracking(this)) return
                        // An unbind or revoke action, a different non-blank binding id, or any
                        // change in binding version counts as losing the binding. It sets
                        // authError, which also blocks later starts and stops new fixes from being
                        // recorded.
                        if (st.action?.uppercase(Locale.ROOT) in setOf("UNBIND", "REVOKE", "REVOKED")
                            || (st.bindingId.isNotBlank() && st.bindingId != Prefs.bindingId(this))
                            || st.bindingVersion != Prefs.bindingVersion(this)
                        ) {
                            TrackerState.authError = true
                            runOnMainThread { shutdown("绑定已变更或撤销，请重新绑定") }
                            return
                        }
                        // Collection or upload disabled on the server, or a STOP action in any
                        // case, ends the service without marking an auth error.
                        if (!st.collectionPolicy.enabled || !st.uploadEnabled || st.action?.uppercase(Locale.ROOT) == "STOP") {
                            runOnMainThread { shutdown("服务器已停用追踪，请联系赛事管理员") }
                            return
                        }
                        TrackerState.authError = false
                        Prefs.setCollectionEnabled(this, st.collectionPolicy.enabled)
                        Prefs.setUploadEnabled(this, st.uploadEnabled)
                        Prefs.setEventState(this, st.eventStatus)
                        if (st.startTimeMs > 0L) Prefs.setStartTimeMs(this, st.startTimeMs)
                        if (st.endTimeMs > 0L) Prefs.setEndTimeMs(this, st.endTimeMs)
                        val effectiveStart = if (st.startTimeMs > 0L) st.startTimeMs else Prefs.startTimeMs(this)
                        val nowMs = System.currentTimeMillis()
                        // 开赛前保持待机，不注册监听。
                        if (nowMs < effectiveStart) return

                        // 开赛后从待机切到采集：启动计时并在主线程注册定位与卫星状态监听。
                        if (!TrackerState.listening && !isFlushingAndStopping) {
                            AppLog.add("服务", "比赛已开赛，自动唤醒 GPS 采集芯片")
                            if (Prefs.startedAtMs(this) <= 0L) Prefs.startTimer(this)
                            runOnMainThread { rebindLocation(); startGnssWatch() }
                        }

                        TrackerState.message = "采集中（${st.eventStatus}）"
                        if (st.bindingVersion > Prefs.bindingVersion(this)) {
                            val msg = "绑定已被新设备接管（版本 ${st.bindingVersion} > ${Prefs.bindingVersion(this)}）"
                            TrackerState.message = msg
                            AppLog.add("状态", "⚠️ $msg")
                        }
                        refreshPendingCount(); updateNotification()
                    }
                    is ApiV2.Outcome.Fail -> {
                        // Only 401 and 403 end the service. Other failures leave everything as it
                        // is until the next poll.
                        if (outcome.error.http == 401 || outcome.error.http == 403) {
                            TrackerState.authError = true; val m = "状态查询失败：${outcome.error.code}"; TrackerState.message = m; updateNotification(); runOnMainThread { shutdown(m) }
                        }
                    }
                }
                return
            }
            when (val outcome = Api.status(base, token)) {
                is Api.Outcome.Ok -> {
                    val st      = outcome.value
                    TrackerState.authError = false
                    // The race window is stored whenever either bound is set; zero bounds from the
                    // server leave the stored window unchanged.
                    if (st.raceStartMs > 0 || st.raceEndMs > 0) Prefs.setRaceWindow(this, st.raceStartMs, st.raceEndMs)
                    val raceFinished      = st.roundStatus.equals("FINISHED", ignoreCase = true) ||
                                            st.roundStatus.equals("ARCHIVED", ignoreCase = true)
                    val raceArchivedBySvr = st.raceStatus.equals("ARCHIVED", ignoreCase = true)
                    val nowMs             = System.currentTimeMillis()
                    // Example: with an end of 12:00, at 12:10 only pastEndTime is true, so
                    // collection continues with a warning; at 12:31 extendedEnd is also true and
                    // collection stops.
                    val pastEndTime       = st.raceEndMs > 0 && nowMs > st.raceEndMs
                    val extendedEnd       = st.raceEndMs > 0 && nowMs > st.raceEndMs + RACE_END_GRACE_MS

                    if (!st.bindingActive || raceFinished || raceArchivedBySvr || extendedEnd) {
                        val msg = when {
                            !st.bindingActive  -> "绑定已失效（INACTIVE_BINDING）"
                            raceArchivedBySvr  -> "比赛已归档（ARCHIVED），停止采集"
                            extendedEnd        -> "比赛已结束超 30 分钟（${TimeFmt.dateTime(st.raceEndMs)}），停止采集"
                            else               -> "轮次已结束（${st.roundStatus}），停止采集"
                        }
                        TrackerState.message = msg
                        AppLog.add("状态", msg)

                        // 清除标志前记下是否仍在监控
                        val stillTracking = Prefs.tracking(this)
                        // 比赛结束、归档或超过宽限期：清除监控标志
                        if (raceFinished || raceArchivedBySvr || extendedEnd) {
                            Prefs.setTracking(this, false)
                        }

                        // 仍在监控或绑定失效时停止服务
                        if (stillTracking || !st.bindingActive) {
                            runOnMainThread { shutdown(msg) }
                        }
                    } else if (pastEndTime) {
                        // 已过结束时间但仍在宽限期内：继续采集，提示已到期
                        TrackerState.message = "采集中（比赛已到期，宽限保护中）"
                        refreshPendingCount(); updateNotification()
                    } else if (!TrackingReadiness.waiting(this)) {
                        // 比赛进行中：监听已断开则在主线程重新注册（开赛前保持待机）
                        if (!TrackerState.listening && !isFlushingAndStopping) {
                            runOnMainThread { rebindLocation(); startGnssWatch() }
                        }
                        TrackerState.message = "采集中（${st.roundStatus}）"
                        refreshPendingCount(); updateNotification()
                    }
                }
                is Api.Outcome.Fail -> {
                    if (outcome.error.http == 401 || outcome.error.http == 403) {
                        TrackerState.authError = true; val m = "状态查询失败：${outcome.error.code}"; TrackerState.message = m; updateNotification(); runOnMainThread { shutdown(m) }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "状态轮询异常: ${e.message}")
        }
    }

    /**
     * Called from the executor, the worker and the main thread. On V2, looking up the count may
     * create the stream row; on V1, errors count as zero.
     */
    private fun refreshPendingCount() {
        val proto = Prefs.protocolVersion(this)
        val n = if (proto == 2) {
            val bindingId = Prefs.bindingId(this)
            val bindingVersion = Prefs.bindingVersion(this)
            val eventId = Prefs.eventId(this)
            val boatId = Prefs.boatId(this)
            val stream = db?.getOrCreateStream(bindingId, bindingVersion, eventId, boatId)
            stream?.let { db?.countPendingPointsV2(it.streamId) } ?: 0
        } else {
            val epoch = Prefs.deviceEpoch(this); try { db?.countPending(epoch) ?: 0 } catch (_: Throwable) { 0 }
        }
        TrackerState.pendingCount = n
        TrackerState.uploadedTotal = Prefs.uploadedTotal(this)
        TrackerState.lastUploadMs  = Prefs.lastUploadMs(this)
        // Example: a confirmed sequence moving from 120 to 150 logs "+30"; a negative previous
        // value is not logged.
        val prevConfirmed = TrackerState.durableSeq
        TrackerState.acceptedSeq = Prefs.acceptedSeq(this)
        TrackerState.durableSeq = Prefs.durableSeq(this)
        TrackerState.packetSeq = Prefs.nextPacketSeq(this)
        // 服务端确认推进 → 写入日志
        if (TrackerState.durableSeq > prevConfirmed && prevConfirmed >= 0) {
            AppLog.add("上传", "服务端已确认 ${TrackerState.durableSeq} 点（+${TrackerState.durableSeq - prevConfirmed}）")
        }
    }

    // ── GnssStatus 卫星状态监听 ──────────────────────────────────────────

    private fun startGnssWatch() {
        // Not registered after an exit, when already registered, or without fine location.
        if (Prefs.monitorExited(this)) return
        if (gnssCallback != null) return
        if (!hasLocationPermission()) return
        val cb = object : GnssStatus.Callback() {
            // Example: 30 satellites visible with 9 used gives satellites=9 and
            // satellitesTotal=30, which the GPS log shows as 9/30.
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // The elapsed-realtime stamp is unaffected by wall-clock changes; the watchdog
                // uses it to tell "no satellites yet" from "callbacks stopped".
                lastGnssStatusElapsedMs = SystemClock.elapsedRealtime()
                var used = 0
                val n = status.satelliteCount
                for (i in 0 until n) if (status.usedInFix(i)) used++
                TrackerState.satellites = used
                TrackerState.satellitesTotal = n
                broadcastStatus()
            }
        }
        try {
            locationManager.registerGnssStatusCallback(cb, null)
            gnssCallback = cb
        } catch (e: Throwable) {
            Log.w(TAG, "注册卫星状态监听失败: ${e.message}")
        }
    }

    private fun stopGnssWatch() {
        val cb = gnssCallback ?: return
        try { locationManager.unregisterGnssStatusCallback(cb) } catch (e: Throwable) {
            Log.w(TAG, "注销卫星状态监听失败: ${e.message}")
        }
        gnssCallback = null
        // -1 means unknown. The log then shows GNSS, and the watchdog does not treat it as
        // searching, because it checks for exactly 0.
        TrackerState.satellites = -1
        TrackerState.satellitesTotal = -1
    }

    private fun watchdog() {
        try {
            // The timer checkpoint runs before every other check, so elapsed time is saved even
            // while draining or stopped.
            Prefs.checkpointTimer(this)
            if (isFlushingAndStopping) return
            if (!Prefs.tracking(this)) return

            if (!hasLocationPermission()) {
                runOnMainThread { shutdown("定位权限已失效，请允许精确定位") }
                return
            }

            val proto = Prefs.protocolVersion(this)
            val isV2 = proto == 2
            val nowMs = System.currentTimeMillis()

            // 待机期不做检查；V2 比赛已结束则停止服务。
            if (TrackingReadiness.waiting(this)) return
            // A V2 race that has ended stops the service here; V1 end-of-race handling happens
            // only in pollDeviceStatus.
            if (isV2 && TrackingReadiness.ended(this)) { handleRaceEnded(); return }

            // 重启后 startedAtMs 可能为 0，重新启动计时
            if (Prefs.startedAtMs(this) <= 0L) Prefs.startTimer(this)

            // No fix yet means not stale, since lastFixMs is 0, but listening=false still triggers
            // a re-registration below.
            val staleMs = TrackerState.lastFixMs > 0 && nowMs - TrackerState.lastFixMs > STALE_FIX_MS
            // 最近 15 秒内仍有卫星状态回调但 0 星：监听在工作、只是暂无卫星，不重挂。
            val gnssSearching = TrackerState.satellites == 0 && lastGnssStatusElapsedMs > 0 &&
                SystemClock.elapsedRealtime() - lastGnssStatusElapsedMs < 15_000L
            if ((staleMs && !gnssSearching) || !TrackerState.listening) {
                Log.w(TAG, "看门狗触发：${if (staleMs) "超时(45s)无定位" else "监听断开"}，重新注册")
                AppLog.add("GPS", "⚠️ 定位断流(45s无数据)，看门狗自动重启定位芯片…")
                // 重新注册放到主线程执行
                mainHandler.post { rebindLocation(); startGnssWatch() }
            }

            // 同步刷新状态指示器与通知内容
            refreshPendingCount()
            updateNotification()
            broadcastStatus()
        } catch (e: Exception) {
            Log.e(TAG, "看门狗异常: ${e.message}")
        }
    }

    // ── 唤醒锁 ───────────────────────────────────────────────────────────

    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            // Not reference-counted, so repeated acquire calls from bringUp and drainAfterExit do
            // not stack, and a single release frees it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyteTro:LocationLock")
                .apply { setReferenceCounted(false) }
        }
        try {
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire()   // 不设超时；停止服务时由 releaseWakeLock 释放
            }
        } catch (e: Throwable) {
            Log.w(TAG, "申请唤醒锁失败: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            // The field is cleared even if release throws, so the next acquire builds a fresh
            // lock.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Throwable) {
            Log.w(TAG, "释放唤醒锁失败: ${e.message}")
        }
        wakeLock = null
    }

    // ── 状态广播 ─────────────────────────────────────────────────────────

    private fun broadcastStatus() {
        try {
            // 显式指定本包，只发给应用内接收者
            sendBroadcast(Intent(ACTION_STATUS).setPackage(packageName))
        } catch (e: Throwable) {
            Log.w(TAG, "状态广播失败: ${e.message}")
        }
    }

    /**
     * Returns null, so the service can only be controlled through started intents and is never
     * bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; FLAG_UPDATE_CURRENT makes
     * a rebuilt notification replace an existing matching intent.
     */
    private fun pendingFlags(): Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}

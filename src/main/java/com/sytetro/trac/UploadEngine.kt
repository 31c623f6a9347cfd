/*
 * Runs one background thread that repeatedly takes unsent location points from LocationDb beyond
 * the locally accepted sequence, encodes them into a single packet and posts it with Api.upload.
 * Each round first checks binding, token, server URL and connectivity, and idles for five seconds
 * when any of them is missing. A success moves the accepted and durable watermarks in Prefs and
 * deletes points up to the durable sequence. A failure is routed by HTTP status to stopping
 * tracking, shrinking the packet size, dropping the rejected points or exponential backoff. Every
 * wait goes through sleep() on waitLock, so stop() and wakeUp() can end a wait early, and start()
 * launches the thread.
 */
package com.sytetro.trac

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 串行上传引擎 —— 失败时按指数退避重试
 */
class UploadEngine(
    private val ctx: Context,
    private val db: LocationDb,
    private val onStopTracking: (String) -> Unit
) {
    companion object {
        private const val TAG = "SyteTro"
        
        /**
         * Backoff starts at BASE_BACKOFF_MS, doubles after each network or server failure and
         * stops growing at MAX_BACKOFF_MS.
         */
        private const val MAX_BACKOFF_MS = 60_000L
        private const val BASE_BACKOFF_MS = 1_000L
        private const val IDLE_SLEEP_MS = 5_000L
        private const val MIN_UPLOAD_GAP_MS = 300L
        /**
         * After this many consecutive generic 4xx failures, the wait grows from IDLE_SLEEP_MS to a
         * full minute.
         */
        private const val MAX_HARD_ERRORS = 3
    }

    private var thread: Thread? = null
    @Volatile private var running = false
    /**
     * Makes start() launch at most one thread. stop() never clears it, so a second start() on the
     * same instance does nothing.
     */
    private val started = AtomicBoolean(false)
    /**
     * Monitor for every wait the worker makes; notifyAll on it ends the current wait early.
     */
    private val waitLock = Object()
    /**
     * Delay to use for the next network or server failure. It is reset to base on success, while
     * offline and by wakeUp(true).
     */
    @Volatile private var backoffMs = BASE_BACKOFF_MS
    @Volatile private var consecutiveHardErrors = 0
    /**
     * Only ever incremented; its sole use is throttling the offline log line.
     */
    @Volatile private var offlineRounds = 0

    @Volatile var lastError: String = ""
        private set

    fun start() {
        if (!started.compareAndSet(false, true)) return
        running = true
        val t = Thread({ loop() }, "stup-upload-engine")
        t.start()
        thread = t
    }

    /**
     * running is cleared before notifying, so the woken sleep() sees it and throws, and loop()
     * exits. The interrupt reaches the worker even when it is not waiting on waitLock.
     */
    fun stop() {
        running = false
        synchronized(waitLock) { waitLock.notifyAll() }
        thread?.interrupt()
    }

    /**
     * Ends the current wait so the next round starts at once. By default it also clears backoff
     * and the hard-error count.
     */
    fun wakeUp(resetBackoff: Boolean = true) {
        if (resetBackoff) {
            backoffMs = BASE_BACKOFF_MS
            consecutiveHardErrors = 0
        }
        synchronized(waitLock) { waitLock.notifyAll() }
    }

    /**
     * An InterruptedException that sleep() rethrows during shutdown ends the loop. Any other
     * exception is logged and the round is retried after 2 s.
     */
    private fun loop() {
        Log.i(TAG, "上传引擎启动")
        while (running) {
            try {
                step()
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                Log.e(TAG, "上传循环异常: ${e.message}", e)
                sleep(2_000)
            }
        }
        Log.i(TAG, "上传引擎退出")
    }

    private fun step() {
        if (!Prefs.isBound(ctx)) {
            lastError = "未绑定设备"
            sleep(IDLE_SLEEP_MS)
            return
        }
        val token = TokenStore.load(ctx)
        if (token.isNullOrBlank()) {
            lastError = "缺少 Device Token"
            sleep(IDLE_SLEEP_MS)
            return
        }

        val epoch = Prefs.deviceEpoch(ctx)
        val url = Prefs.serverBaseUrl(ctx)
        if (url.isBlank()) {
            lastError = "未配置服务器地址"
            sleep(IDLE_SLEEP_MS)
            return
        }

        // Offline rounds have their own counter, so the pending-points notice is logged every fifth
        // round (0, 5, 10…). Backoff is reset so the first failure after reconnecting waits only
        // the base delay.
        if (!isOnline()) {
            val pending = db.countPending(epoch)
            lastError = "网络不可用，等待恢复"
            backoffMs = BASE_BACKOFF_MS
            
            if (pending > 0 && offlineRounds % 5 == 0) {
                AppLog.add("NET", "⚠️ 无移动网络，点位已安全暂存本地 SQLite (待传: $pending)")
            }
            offlineRounds++
            sleep(IDLE_SLEEP_MS)
            return
        }

        val acceptedSeq = Prefs.acceptedSeq(ctx)

        // 按已确认水位修复本地待发点的缺口
        db.repairGapIfNeeded(epoch, acceptedSeq)

        // The batch holds at most maxPointsPerPacket points, taken after the server-accepted
        // sequence.
        val batch = db.takePointsAfter(epoch, acceptedSeq, Prefs.maxPointsPerPacket(ctx))

        if (batch.isEmpty()) {
            lastError = ""
            consecutiveHardErrors = 0
            // With nothing left to send, a durable mark behind the accepted mark means stored
            // points are still kept, so the server is asked for its durable ack.
            if (acceptedSeq > Prefs.durableSeq(ctx)) queryDurableAck(token, url, epoch)
            sleep(Prefs.uploadIntervalMs(ctx).coerceAtLeast(MIN_UPLOAD_GAP_MS))
            return
        }

        Log.i(TAG, "准备上传: epoch=$epoch acceptedSeq=$acceptedSeq 取出点数=${batch.size} 首点seq=${batch.firstOrNull()?.seq} 末点seq=${batch.lastOrNull()?.seq}")

        // A batch that cannot be encoded is deleted, so it cannot block the queue on every later
        // round.
        val packetBytes = try {
            encodePacket(epoch, batch)
        } catch (e: StupCodec.StupCodecException) {
            Log.e(TAG, "编码失败，丢弃 ${batch.size} 点: ${e.code}")
            db.deleteThrough(epoch, batch.last().seq)
            sleep(1_000)
            return
        }

        when (val result = Api.upload(url, token, packetBytes)) {
            is Api.Outcome.Ok -> handleAccepted(result.value, epoch, batch)
            is Api.Outcome.Fail -> handleFailure(result.error, epoch, url, token)
        }
    }

    /**
     * A reply counts as a success for backoff and error state even when its epoch differs, but
     * only a matching epoch changes stored data.
     */
    private fun handleAccepted(ack: Api.Ack, epoch: Int, inFlightBatch: List<LocationDb.PendingPoint>) {
        backoffMs = BASE_BACKOFF_MS
        consecutiveHardErrors = 0
        lastError = ""

        if (ack.deviceEpoch == epoch) {
            // 服务端未处理任何点，且本批首点 seq 超出服务端期望的下一个 seq：本地水位落后于服务端
            if (ack.pointsProcessed == 0 && inFlightBatch.isNotEmpty() && inFlightBatch.first().seq > ack.acceptedSeq + 1) {
                // Example: first in-flight seq 105 and server acceptedSeq 100 give an expected
                // next seq of 101 and a gap of 4. The watermarks move to the server's values and
                // nothing is deleted.
                val gap = inFlightBatch.first().seq - (ack.acceptedSeq + 1)
                AppLog.add("STUP", "⚠️ 水位落后: 服务端需从 seq=${ack.acceptedSeq + 1} 起(差$gap 点), 正在自动补齐对齐…")
                
                // 将本地水位对齐到服务端状态
                Prefs.setAckWatermarks(ctx, ack.acceptedSeq, ack.durableSeq)
                
                // 按服务端水位修复缺口
                db.repairGapIfNeeded(epoch, ack.acceptedSeq)
                
                // 短暂等待后继续补传
                sleep(500)
                return
            }

            // Points are deleted only up to durableSeq, so accepted-but-not-yet-durable points
            // stay stored. The next batch starts after acceptedSeq, so they are not resent.
            db.deleteThrough(epoch, ack.durableSeq)
            Prefs.setAckWatermarks(ctx, ack.acceptedSeq, ack.durableSeq)
            Prefs.addUploaded(ctx, ack.pointsProcessed)
            Prefs.setLastUploadMs(ctx, System.currentTimeMillis())
            
            val pending = db.countPending(epoch)
            
            if (ack.pointsProcessed == 0) {
                AppLog.add("STUP", "⚠️ 服务端已接收但未入库(processed=0): accepted=${ack.acceptedSeq}, durable=${ack.durableSeq} | 待发:$pending")
            } else {
                AppLog.add("STUP", "Binary Upload Confirmed: accepted-${ack.acceptedSeq}, durable-${ack.durableSeq} (+${ack.pointsProcessed}点, 待发:$pending)")
            }
            Log.i(TAG, "上传成功: epoch=$epoch accepted=${ack.acceptedSeq} durable=${ack.durableSeq} processed=${ack.pointsProcessed} 剩余=$pending")
        } else {
            val msg = "⚠️ Epoch不一致被服务端忽略(本地 $epoch / 服务端 ${ack.deviceEpoch})"
            AppLog.add("STUP", msg)
            Log.w(TAG, msg)
        }
        // A positive interval recommended by the server overrides the local setting; either way
        // the wait is at least 300 ms.
        sleep((if (ack.recommendedIntervalMs > 0L) ack.recommendedIntervalMs else Prefs.uploadIntervalMs(ctx)).coerceAtLeast(MIN_UPLOAD_GAP_MS))
    }

    /**
     * Branch order matters: 401, 403, 413 and 422 are matched before the generic 400..499 range,
     * and everything else, including non-4xx statuses, gets backoff.
     */
    private fun handleFailure(err: Api.ApiError, epoch: Int, url: String, token: String) {
        when {
            err.http == 401 -> {
                lastError = "Token 失效或过期（${err.code}），请重新绑定"
                AppLog.add("ERROR", "❌ 上传失败 HTTP 401: Token 失效或过期 (${err.code}), 请重新绑定")
                Log.e(TAG, lastError)
                onStopTracking(lastError)
            }
            err.http == 403 -> {
                lastError = "绑定已失效（${err.code}），已停止追踪"
                AppLog.add("ERROR", "❌ 上传失败 HTTP 403: 绑定已失效 (${err.code}) [${err.message}]")
                Log.e(TAG, lastError)
                onStopTracking(lastError)
            }
            err.http == 413 -> {
                // Example: 200 points per packet becomes 100; 1 stays 1, because 1/2 = 0 is raised
                // to 1. The batch is kept and retaken at the smaller size next round.
                val newMax = (Prefs.maxPointsPerPacket(ctx) / 2).coerceAtLeast(1)
                Prefs.setMaxPointsPerPacket(ctx, newMax)
                lastError = "包过大，每包点数降至 $newMax"
                AppLog.add("ERROR", "⚠️ 上传失败 HTTP 413: 数据包过大，每包点数已自动降至 $newMax")
                Log.w(TAG, lastError)
                sleep(1_000)
            }
            err.http == 422 -> {
                lastError = "包被拒（${err.code}）: ${err.message}"
                // Re-reads the batch with the same query step() used, so it can be deleted through
                // its last seq.
                val batch = db.takePointsAfter(epoch, Prefs.acceptedSeq(ctx), Prefs.maxPointsPerPacket(ctx))
                
                // 点位时间超出赛事窗口
                if (err.code.equals("OUTSIDE_EVENT_WINDOW", true) || err.message.contains("outside", true)) {
                    if (batch.isNotEmpty()) {
                        // 丢弃被拒的这批点
                        db.deleteThrough(epoch, batch.last().seq)
                        AppLog.add("STUP", "⚠️ 历史点位超出赛事窗口，已自动跳过 ${batch.size} 个历史旧点，正在对齐最新实时点位…")
                    } else {
                        AppLog.add("ERROR", "❌ 点位时间超出赛事窗口: ${err.message}")
                    }
                    
                    // 从服务端同步最新的赛事窗口
                    val statusResult = Api.status(url, token)
                    if (statusResult is Api.Outcome.Ok) {
                        val s = statusResult.value
                        // The stored race window is only replaced when the server reports at least
                        // one positive bound.
                        if (s.raceStartMs > 0L || s.raceEndMs > 0L) {
                            Prefs.setRaceWindow(ctx, s.raceStartMs, s.raceEndMs)
                            AppLog.add("NET", "ℹ️ 赛事窗口已同步: ${TimeFmt.clock(s.raceStartMs)} ~ ${TimeFmt.clock(s.raceEndMs)}")
                        }
                    }
                    sleep(1_000)
                } else {
                    AppLog.add("ERROR", "❌ 上传失败 HTTP 422: 服务端拒绝 [${err.code}] ${err.message}")
                    Log.e(TAG, lastError)
                    if (batch.isNotEmpty()) {
                        db.deleteThrough(epoch, batch.last().seq)
                    }
                    sleep(1_000)
                }
            }
            err.http in 400..499 -> {
                lastError = "请求被拒 HTTP ${err.http} [${err.code}] ${err.message}"
                Log.e(TAG, lastError)
                consecutiveHardErrors++
                if (consecutiveHardErrors >= MAX_HARD_ERRORS) sleep(60_000) else sleep(IDLE_SLEEP_MS)
            }
            else -> {
                // The message shows the current delay in whole seconds, read before
                // backoffWithJitter doubles it.
                lastError = "网络或服务器错误（${err.code}），${backoffMs / 1000}s 后重试"
                Log.w(TAG, lastError)
                sleep(backoffWithJitter())
            }
        }
    }

    /**
     * Only 401 and 403 are passed on to handleFailure. Other failures are ignored, and the next
     * empty round asks again.
     */
    private fun queryDurableAck(token: String, url: String, epoch: Int) {
        when (val r = Api.fetchAck(url, token, epoch)) {
            is Api.Outcome.Ok -> {
                if (r.value.deviceEpoch == epoch) {
                    db.deleteThrough(epoch, r.value.durableSeq)
                    Prefs.setAckWatermarks(ctx, r.value.acceptedSeq, r.value.durableSeq)
                }
            }
            is Api.Outcome.Fail -> {
                if (r.error.http == 401 || r.error.http == 403) handleFailure(r.error, epoch, url, token)
            }
        }
    }

    private fun encodePacket(epoch: Int, points: List<LocationDb.PendingPoint>): ByteArray {
        // A packet sequence is taken from Prefs on every call, even when the encode that follows
        // throws.
        val packetSeq = Prefs.takePacketSeq(ctx)
        // The header carries the first point's seq and timestamp; the codec receives the whole
        // list in order.
        val header = StupCodec.Header(deviceEpoch = epoch, packetSequence = packetSeq.toInt(),
            firstPointSequence = points.first().seq.toInt(), baseTimestampMs = points.first().ts)
        
        // 参数按 StupCodec.Point 的字段顺序传入
        val stupPoints = points.map { p ->
            StupCodec.Point(
                p.ts,
                0.0, 0.0,
                p.sogCms,
                p.cogCentiDeg,
                p.accDm,
                p.batteryPct,
                0,
                p.latE7,
                p.lngE7
            )
        }
        return StupCodec.encodePacket(header, stupPoints)
    }

    /**
     * Example: with backoffMs at 1000, the jitter falls within ±200, so 800–1200 ms is returned
     * and backoffMs becomes 2000. The result is never below 500 ms.
     */
    private fun backoffWithJitter(): Long {
        val d = backoffMs
        backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
        val jitter = (d * 0.2 * (Math.random() * 2 - 1)).toLong()
        return (d + jitter).coerceAtLeast(500L)
    }

    private fun isOnline(): Boolean {
        // A missing ConnectivityManager or an exception counts as online, so an upload is still
        // tried. No active network or no capabilities counts as offline.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return try {
            val net: Network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) { true }
    }

    /**
     * Checking running again inside the lock skips the wait when stop() has already run. An
     * interrupt restores the thread's flag; it is rethrown only while stopping, and otherwise just
     * ends the wait early.
     */
    private fun sleep(ms: Long) {
        if (ms <= 0 || !running) return
        synchronized(waitLock) {
            if (!running) return
            try { waitLock.wait(ms) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                if (!running) throw e
            }
        }
    }
}

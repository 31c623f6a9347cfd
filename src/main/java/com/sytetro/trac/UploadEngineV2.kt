/*
 * Runs a single background thread that keeps pulling the next binary point batch for the current
 * stream from LocationDb, posts it to the server, and confirms it locally only after the receipt
 * matches. Each pass of step() checks binding, auth state, token, server address, connectivity and
 * the upload switch in turn; any blocked check sleeps and returns so the next pass retries.
 * start() spawns the loop once, stop() clears running and wakes the thread, and wakeUp() cuts a
 * wait short. All waits go through sleep() on waitLock, and sleepReason tells wakeUp whether a
 * wait may be cut short without resetting backoff.
 */
package com.sytetro.trac

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * V2 二进制上传引擎 (STUP)
 *
 * - 上传从本地待发队列中读取批次，不直接发送内存对象。
 * - 服务端 ACK 校验通过后，才确认本地批次。
 */
class UploadEngineV2(
    private val ctx: Context,
    private val db: LocationDb,
    private val onAuthError: (code: String) -> Unit,
    private val onRaceEnded: () -> Unit = {}
) {
    // Guards against a second thread; it is never cleared, so calling start() again after stop()
    // does nothing.
    private val started = AtomicBoolean(false)
    // Read by loop() and sleep() on the worker thread and cleared by stop() from another thread,
    // hence volatile.
    @Volatile private var running: Boolean = false
    private var thread: Thread? = null

    // Every timed wait blocks on this monitor, so notifyAll on it ends the current wait early.
    private val waitLock = Object()
    // Set to BACKOFF only around penalty waits, so wakeUp(false) lets those run to their timeout;
    // reset to IDLE afterwards.
    @Volatile private var sleepReason: SleepReason = SleepReason.IDLE

    // 指数退避：起始 1s，上限 60s，叠加抖动
    @Volatile private var backoffMs = BASE_BACKOFF_MS

    // 排空模式：为 true 时即使服务端暂停上传，也继续提交本地待发点位
    @Volatile var isFlushing: Boolean = false

    // Empty after a successful upload or when nothing is pending, otherwise the last blocking
    // condition.
    @Volatile var lastError: String = ""
        private set

    fun start() {
        if (!started.compareAndSet(false, true)) return
        running = true
        val t = Thread(::loop, "stup-v2-uploader")
        t.start()
        thread = t
    }

    fun stop() {
        running = false
        // notifyAll ends a wait inside sleep(); the interrupt also reaches the thread when it is
        // busy elsewhere in step().
        synchronized(waitLock) { waitLock.notifyAll() }
        thread?.interrupt()
    }

    /**
     * 唤醒引擎开始上传。
     * @param resetBackoff 是否重置退避时间。为 false 时仅唤醒空闲休眠，不打断退避等待。
     */
    fun wakeUp(resetBackoff: Boolean = true) {
        // Resetting to 1s and waking every wait, backoff waits included, makes the next failure
        // start the backoff over.
        if (resetBackoff) {
            backoffMs = BASE_BACKOFF_MS
            synchronized(waitLock) { waitLock.notifyAll() }
        } else {
            synchronized(waitLock) {
                // Checked under the lock so the reason cannot change between the test and the
                // notify.
                if (sleepReason == SleepReason.IDLE) {
                    waitLock.notifyAll()
                }
            }
        }
    }

    private fun loop() {
        Log.i(TAG, "V2 上传引擎启动")
        while (running) {
            try {
                step()
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                Log.e(TAG, "V2 上传循环异常: ${e.message}", e)
                // Any other exception waits 60000 / 30 = 2000 ms before the next pass, so a
                // repeating fault cannot spin the thread.
                sleep(MAX_BACKOFF_MS / 30)
            }
        }
        Log.i(TAG, "V2 上传引擎退出")
    }

    private fun step() {
        // 1. 检查绑定状态 & 凭证完整性
        if (!Prefs.isBound(ctx)) {
            lastError = "未绑定设备"
            sleep(IDLE_SLEEP_MS)
            return
        }
        // Waits the full 60s as BACKOFF, so a non-resetting wakeUp cannot shorten it while the
        // auth error flag stays set.
        if (TrackerState.authError) {
            sleepReason = SleepReason.BACKOFF
            sleep(MAX_BACKOFF_MS)
            sleepReason = SleepReason.IDLE
            return
        }
        val token = TokenStore.load(ctx)
        if (token.isNullOrBlank()) {
            lastError = "缺少 Device Token"
            sleep(IDLE_SLEEP_MS)
            return
        }
        // ifBlank is inline, so the return inside the lambda leaves step() itself.
        val server = Prefs.serverBaseUrl(ctx).ifBlank {
            lastError = "未配置服务器地址"
            sleep(IDLE_SLEEP_MS)
            return
        }

        // 2. 网络状态探测：无网时休眠 3 秒，数据保留在本地
        if (!isOnline()) {
            lastError = "网络不可用，数据在本地安全缓冲"
            // Resetting here means the first failure after reconnecting waits only the base 1s.
            backoffMs = BASE_BACKOFF_MS
            sleep(IDLE_SLEEP_MS)
            return
        }

        // 3. 非排空模式下检查服务端上传开关
        if (!Prefs.uploadEnabled(ctx) && !isFlushing) {
            lastError = "服务端暂停上传指令"
            sleep(IDLE_SLEEP_MS)
            return
        }

        // 4. 获取当前场景数据流 (Stream)
        val bindingId = Prefs.bindingId(ctx)
        val bindingVersion = Prefs.bindingVersion(ctx)
        val eventId = Prefs.eventId(ctx)
        val boatId = Prefs.boatId(ctx)
        // streamId is taken before registration and used for every db call in this pass.
        val stream = db.getOrCreateStream(bindingId, bindingVersion, eventId, boatId)
        val streamId = stream.streamId

        // 5. Stream 注册（仅在尚未分配 streamId 且未登记时）
        val prevStreamId = Prefs.streamId(ctx)
        // Registration is tried only when no stream id is stored, this stream is not yet marked
        // registered, and both event and boat are known.
        if (prevStreamId.isBlank() &&
            !Prefs.isStreamRegistered(ctx, stream.streamId) &&
            eventId.isNotBlank() &&
            boatId.isNotBlank()) {
            val regOutcome = ApiV2.registerStream(
                server, token, stream.streamId, stream.bindingId,
                stream.bindingVersion, stream.eventId, stream.boatId
            )
            when (regOutcome) {
                is ApiV2.Outcome.Ok -> {
                    Prefs.setStreamRegistered(ctx, stream.streamId, true)
                }
                is ApiV2.Outcome.Fail -> {
                    // Only 401/403 stops this pass; other registration failures fall through to
                    // the upload and registration is retried next pass.
                    if (regOutcome.error.http == 401 || regOutcome.error.http == 403) {
                        lastError = "鉴权失败: ${regOutcome.error.code}"
                        onAuthError(regOutcome.error.code)
                        sleepReason = SleepReason.BACKOFF
                        sleep(MAX_BACKOFF_MS)
                        sleepReason = SleepReason.IDLE
                        return
                    }
                    // 注册失败不阻塞上传，下一轮重试
                    Log.w(TAG, "Stream 登记失败 (将重试): ${regOutcome.error.code}")
                }
            }
        }

        // 6. 读取配置参数
        val batchSize = Prefs.maxPointsPerPacket(ctx)
        val deviceEpoch = Prefs.deviceEpoch(ctx)
        val isBackup = Prefs.role(ctx) == "backup"

        // 7. 获取下一批次点位包
        val batch = db.createOrGetNextBinaryBatchV2(streamId, batchSize, deviceEpoch, isBackup)
        // A null batch means no pending points remain for this stream.
        if (batch == null) {
            // 待发点为 0
            lastError = ""
            if (isFlushing) {
                Log.i(TAG, "排空模式：所有本地待发点位已全部提交完成")
            }
            // The configured interval is clamped to at least 300ms; for example, a configured 0
            // becomes 300.
            val interval = Prefs.uploadIntervalMs(ctx).coerceAtLeast(MIN_UPLOAD_GAP_MS)
            sleepReason = SleepReason.IDLE
            sleep(interval)
            return
        }

        // 8. 执行 STUP 二进制协议上传
        Log.d(
            TAG,
            "准备发送 STUP v2: batchId=${batch.batchId} 点数=${batch.pointCount} 字节数=${batch.bytes.size}"
        )
        val uploadOutcome = ApiV2.uploadStupBinary(server, token, batch.bytes)

        // 上传期间绑定、stream 或凭证发生变化时丢弃本次结果
        if (Prefs.bindingId(ctx) != bindingId ||
            Prefs.bindingVersion(ctx) != bindingVersion ||
            Prefs.streamId(ctx) != prevStreamId ||
            TokenStore.load(ctx) != token) {
            return
        }

        when (uploadOutcome) {
            is ApiV2.Outcome.Ok -> {
                val receipt = uploadOutcome.value
                // The receipt must match the stored stream id, batch id, packet sequence, bytes
                // and point sequences; on a mismatch nothing is confirmed, backoff is untouched
                // and the batch is resent after 2s.
                if (!receipt.matches(prevStreamId, batch.batchId, batch.packetSequence, batch.bytes, batch.pointSequences)) {
                    lastError = "ACK 校验失败，数据保留在本地，稍后重试"
                    TrackerState.message = lastError
                    Log.w(TAG, "ACK 校验不匹配: expectedSeq=${batch.packetSequence}, ackSeq=${receipt.batchSeq}, status=${receipt.status}")
                    sleepReason = SleepReason.BACKOFF
                    sleep(2000L)
                    sleepReason = SleepReason.IDLE
                    return
                }
                // Confirmation happens only after the receipt check passes, so a batch is never
                // removed from the queue on an unverified ACK.
                db.confirmBinaryBatchV2(streamId, batch.pointIds, receipt.rejectedReasons)
                backoffMs = BASE_BACKOFF_MS
                lastError = ""

                // For example, 50 points with 3 rejected counts 47; the clamp keeps the count from
                // going below zero.
                val accepted = (batch.pointCount - receipt.rejected.size).coerceAtLeast(0)
                Prefs.addUploaded(ctx, accepted)
                Prefs.setLastUploadMs(ctx, System.currentTimeMillis())
                TrackerState.uploadedTotal = Prefs.uploadedTotal(ctx)
                TrackerState.lastUploadMs = Prefs.lastUploadMs(ctx)
                val pend = db.countPendingPointsV2(streamId)
                TrackerState.pendingCount = pend
                AppLog.add("上传", "+${accepted}点服务器已收到 (累计${TrackerState.uploadedTotal}点, 待发${TrackerState.pendingCount})")
                Log.i(TAG, "服务器已收到: +${accepted}点，累计 ${TrackerState.uploadedTotal}点")

                runCatching {
                    // Wrapped in runCatching so a failed broadcast cannot abort the step before
                    // action handling and the sleep.
                    ctx.sendBroadcast(Intent(TrackingService.ACTION_STATUS).setPackage(ctx.packageName))
                }

                // 处理服务端下发的 action 指令
                val action = receipt.action?.uppercase(Locale.ROOT)
                if (action in setOf("UNBIND", "REVOKE", "REVOKED")) {
                    onAuthError("绑定已撤销，请重新绑定")
                } else if (action == "STOP") {
                    Log.i(TAG, "收到服务端 action: STOP 指令，比赛已结束！")
                    onRaceEnded()
                }

                // 积压已满一包或处于排空模式时，以最小间隔投递下一包
                if (pend > 0 && (pend >= batchSize || isFlushing)) {
                    sleepReason = SleepReason.IDLE
                    sleep(MIN_UPLOAD_GAP_MS)
                } else {
                    val interval = Prefs.uploadIntervalMs(ctx).coerceAtLeast(MIN_UPLOAD_GAP_MS)
                    sleepReason = SleepReason.IDLE
                    sleep(interval)
                }
            }
            is ApiV2.Outcome.Fail -> {
                val err = uploadOutcome.error
                Log.w(TAG, "上传批次失败 HTTP ${err.http}: ${err.code} - ${err.message}")
                when (err.http) {
                    401, 403 -> {
                        lastError = "身份验证失败: ${err.code}"
                        AppLog.add("ERROR", "❌ 身份验证失败 HTTP ${err.http}: ${err.code}")
                        onAuthError(err.code)
                        sleepReason = SleepReason.BACKOFF
                        sleep(MAX_BACKOFF_MS)
                        sleepReason = SleepReason.IDLE
                    }
                    409 -> {
                        lastError = "冲突(${err.http}): ${err.code}"
                        AppLog.add("ERROR", "⚠️ 上传冲突 HTTP 409: ${err.code}, 正在协调重试…")
                        // A conflict resets backoff and waits 1s as IDLE, so wakeUp(false) can cut
                        // it short.
                        backoffMs = BASE_BACKOFF_MS
                        sleepReason = SleepReason.IDLE
                        sleep(BASE_BACKOFF_MS)
                    }
                    else -> {
                        lastError = "上传错误(${err.http}): ${err.code}"
                        AppLog.add("ERROR", "❌ 上传错误 HTTP ${err.http}: ${err.code}")
                        // The wait is backoff plus 0–499ms jitter, capped at 60s, and backoff then
                        // doubles: 1000, 2000, 4000… until it stays at 60000.
                        val jitter = (Math.random() * 500).toLong()
                        val waitTime = (backoffMs + jitter).coerceAtMost(MAX_BACKOFF_MS)
                        backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                        sleepReason = SleepReason.BACKOFF
                        sleep(waitTime)
                        sleepReason = SleepReason.IDLE
                    }
                }
            }
        }
    }

    private fun isOnline(): Boolean {
        // Without a ConnectivityManager the device counts as online; no active network or
        // capabilities counts as offline.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun sleep(ms: Long) {
        // A zero or negative wait, or a stopped engine, returns immediately.
        if (ms <= 0 || !running) return
        synchronized(waitLock) {
            // Checked again under the lock, so a stop() whose notifyAll ran before this thread
            // took the lock is not missed.
            if (!running) return
            try {
                waitLock.wait(ms)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag; the exception is rethrown only during shutdown,
                // which makes loop() exit.
                Thread.currentThread().interrupt()
                if (!running) throw e
            }
        }
    }

    private enum class SleepReason { IDLE, BACKOFF }
    companion object {
        private const val TAG = "SurgeTrackV2"
        /**
         * Backoff runs from 1s to 60s; idle checks poll every 3s; back-to-back packets are spaced
         * at least 300ms apart.
         */
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 60_000L
        private const val IDLE_SLEEP_MS = 3_000L
        private const val MIN_UPLOAD_GAP_MS = 300L
    }
}

package com.sytetro.trac

import android.content.Context
import android.net.ConnectivityManager
import com.sytetro.trac.stubs.RaceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class UploadTest : RaceTest() {
    private val db get() = LocationDb.getInstance(app)
    /**
     * 20 minutes in ms (1,200,000). A fix this old is rejected by the server in the tests below.
     */
    private val outside = 20 * 60_000L

    /** The network comes back: the service wakes its upload engine, as on a phone. */
    private fun wake() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    private fun uploadUntil(cond: () -> Boolean) {
        var polls = 0
        // polls starts at 0, so the first round wakes the engine at once. After that it wakes
        // every 50th round, about once per second given waitFor's 20 ms sleep.
        waitFor(30_000) { if (polls++ % 50 == 0) wake(); cond() }
    }

    private fun queue(vararg ages: Long) {
        val before = db.countUnsentPoints()
        // Each fix gets its own latitude, 1e-4 degrees apart. Ages are listed oldest first, so the
        // fixes arrive in time order.
        ages.forEachIndexed { i, age -> fix(31.23 + i / 1e4, 121.47, age) }
        // The wait counts from the queue size before the call, so repeated queue() calls in one
        // test add up correctly.
        waitFor { db.countUnsentPoints() == before + ages.size }
    }

    private fun binding() = Prefs.bindingId(app)

    @Test
    fun v2PointsReachServerAndLeaveQueue() {
        join("HRB101")
        startService()
        queue(4000, 2000, 0)
        uploadUntil { Prefs.uploadedTotal(app) == 3L && Prefs.lastUploadMs(app) > 0 }
        // Sequence numbers start at 1 and follow the fix order.
        assertEquals(listOf(1L, 2L, 3L), server.points(binding()).map { it.seq })
        assertEquals(0, db.countUnsentPoints())
    }

    @Test
    fun exitDrainsUnsentPointsThenStops() {
        join("HRB101")
        val service = startService()
        queue(2000, 0)
        TrackingService.exitMonitoring(app)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor(30_000) { shadowOf(service).isStoppedBySelf }
        assertEquals(2, server.pointCount(binding()))
        assertEquals(0, db.countUnsentPoints())
        assertTrue(Prefs.monitorExited(app))
    }

    @Test
    fun v2RegistersItsStreamAndQuarantinesRejectedPoints() {
        server.assignStreams = false
        join("HRB101")
        startService()
        queue(outside, 0)
        uploadUntil { Prefs.uploadedTotal(app) == 1L }
        assertEquals(0, db.countUnsentPoints())
        val stream = db.getOrCreateStream(binding(), Prefs.bindingVersion(app), Prefs.eventId(app), Prefs.boatId(app))
        // The 20-minute-old fix (seq 1) is rejected and quarantined. Only the fresh fix, seq 2, is
        // stored on the stream.
        assertEquals(listOf(2L), server.streamPoints(stream.streamId).map { it.seq })
        assertEquals(1, db.countQuarantinedV2())
    }

    @Test
    fun ackForAnotherStreamLeavesPointsQueued() {
        join("HRB101")
        // A stream id the server never issued makes the ack fail its check. The point reaches the
        // server but stays queued and is not counted as uploaded.
        Prefs.setStreamId(app, "stream-elsewhere")
        startService()
        queue(0)
        uploadUntil { TrackerState.message == "ACK 校验失败，数据保留在本地，稍后重试" }
        assertEquals(1, server.pointCount(binding()))
        assertEquals(1, db.countUnsentPoints())
        assertEquals(0L, Prefs.uploadedTotal(app))
    }

    @Test
    fun ackMustMatchThisBatch() {
        val bytes = byteArrayOf(1, 2, 3)
        val ack = ApiV2.BatchAckV2(true, "COMMITTED", "batch-7-3", 3, rejected = setOf(5L),
            streamId = "s-1", bodySha256 = StageContract.sha256(bytes))
        // The ack matches when the batch id, count and SHA-256 of the sent body agree and the sent
        // seqs include the rejected seq 5.
        assertTrue(ack.matches("s-1", "batch-7-3", 3, bytes, listOf(4L, 5L)))
        assertTrue(ack.matches("", "batch-7-3", 3, bytes, listOf(4L, 5L)))
        // Dropping seq 5 from the sent seqs fails the match, and so does a different batch id and
        // count or a different body.
        assertFalse(ack.matches("s-1", "batch-7-3", 3, bytes, listOf(4L)))
        assertFalse(ack.matches("s-1", "batch-7-4", 4, bytes, listOf(4L, 5L)))
        assertFalse(ack.matches("s-1", "batch-7-3", 3, byteArrayOf(9), listOf(4L, 5L)))
        // A PENDING, not-ok ack never matches, even when every other field agrees.
        assertFalse(ack.copy(status = "PENDING", ok = false).matches("s-1", "batch-7-3", 3, bytes, listOf(4L, 5L)))
    }

    @Test
    fun revokedBindingStopsTrackingWithAuthError() {
        join("HRB101")
        val service = startService()
        server.revoke(binding())
        queue(0)
        uploadUntil { shadowOf(service).isStoppedBySelf }
        assertTrue(TrackerState.authError)
        assertFalse(Prefs.tracking(app))
    }

    @Test
    fun stopActionFromServerEndsRecording() {
        server.stop()
        // A 10-minute event, so a point recorded 5 minutes ago is still inside it. The server then
        // answers the upload with the stop action.
        server = RaceServer(RaceServer.config().apply { getJSONArray("events").getJSONObject(0).put("durationMinutes", 10) })
        base = server.start()
        Prefs.setServerBaseUrl(app, base)
        join("HRB101")
        val service = startService()
        // A point recorded before the race ended, still queued when the server has finished it.
        val stream = db.getOrCreateStream(binding(), Prefs.bindingVersion(app), Prefs.eventId(app), Prefs.boatId(app))
        db.insertPointV2(LocationDb.V2Point(0, stream.streamId, Prefs.takePointSeq(app), System.currentTimeMillis() - 5 * 60_000L, 1, 1))
        uploadUntil { shadowOf(service).isStoppedBySelf }
        assertEquals(1, server.pointCount(binding()))
        assertFalse(Prefs.tracking(app))
    }

    @Test
    fun v1UploadHalvesOversizedPacketsAndDeletesDurablePoints() {
        server.v2Enabled = false
        // The server takes 2 points per packet and the app starts at 4. One oversized packet
        // halves the limit to 2, so the three points go as 2 + 1.
        server.maxPointsPerPacket = 2
        join("HRB202")
        Prefs.setMaxPointsPerPacket(app, 4)
        startService()
        queue(4000, 2000, 0)
        uploadUntil { Prefs.uploadedTotal(app) == 3L }
        assertEquals(2, Prefs.maxPointsPerPacket(app))
        assertEquals(listOf(1L, 2L, 3L), server.points(binding()).map { it.seq })
        // durableSeq 3 means every point up to seq 3 was acknowledged and deleted from the queue.
        assertEquals(3L, Prefs.durableSeq(app))
        assertEquals(0, db.countUnsentPoints())
    }

    @Test
    fun v1GapAfterRejectedPointsIsClosed() {
        server.v2Enabled = false
        join("HRB202")
        startService()
        // The 20-minute-old fix is rejected and leaves the queue. The two later fixes reach the
        // server as seqs 1 and 2, with acceptedSeq 2.
        queue(outside)
        uploadUntil { db.countUnsentPoints() == 0 }
        queue(2000, 0)
        uploadUntil { Prefs.uploadedTotal(app) == 2L }
        assertEquals(listOf(1L, 2L), server.points(binding()).map { it.seq })
        assertEquals(2L, Prefs.acceptedSeq(app))
        assertEquals(0, db.countUnsentPoints())
    }
}

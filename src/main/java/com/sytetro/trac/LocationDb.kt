/*
 * Keeps GPS fixes in a local SQLite queue, builds upload batches from them and deletes them once
 * the server confirms. Two queues exist side by side. The V1 points table is keyed by (epoch,
 * seq), read in order with takePointsAfter and trimmed with deleteThrough. In the V2 tables each
 * point moves from PENDING to BATCHED and is deleted on confirmation, and rejected points are
 * first copied into v2_quarantine. A V2 batch is either a JSON body stored in v2_batches, or a
 * binary STUP packet whose packet sequence stays pinned in the meta table until
 * confirmBinaryBatchV2 clears it; methods that read and then write are @Synchronized on the shared
 * instance.
 */
package com.sytetro.trac

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocationDb(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, 2) {

    /**
     * One row of the V1 points table, with coordinates as degrees times 1e7; id is the table's
     * rowid and only has meaning for rows read back by takePointsAfter.
     */
    data class PendingPoint(
        val id: Long,
        val epoch: Int,
        val seq: Long,
        val ts: Long,
        val latE7: Int,
        val lngE7: Int,
        val sogCms: Int,
        val cogCentiDeg: Int,
        val accDm: Int,
        val batteryPct: Int
    )

    // ── V2 数据模型 ────────────────────────────────────────────

    data class V2Stream(
        val streamId: String,
        val bindingId: String,
        val bindingVersion: Int,
        val eventId: String,
        val boatId: String,
        val state: String,
        val createdAt: Long
    )

    /**
     * One V2 point. The optional measurements map to nullable columns and are stored as SQL NULL
     * when absent. id stays 0 until the row is read back, and insertPointV2 ignores both id and
     * status.
     */
    data class V2Point(
        val id: Long = 0,
        val streamId: String,
        val seq: Long,
        val occurredAtMs: Long,
        val latE7: Int,
        val lngE7: Int,
        val sogCms: Int? = null,
        val cogCentiDeg: Int? = null,
        val accDm: Int? = null,
        val batteryPct: Int? = null,
        val status: String = "PENDING"
    )

    /**
     * A JSON upload batch as stored in v2_batches. bodySha256 is the hex SHA-256 of the UTF-8
     * body, and receiptJson holds the server receipt after commit or the reason text after
     * quarantine.
     */
    data class V2Batch(
        val batchId: String,
        val streamId: String,
        val bodyJson: String,
        val bodySha256: String,
        val pointCount: Int,
        val status: String = "PENDING",
        val retryCount: Int = 0,
        val lastAttemptMs: Long = 0,
        val receiptJson: String? = null
    )

    /**
     * STUP 二进制 Batch。
     *
     * 与旧 JSON [V2Batch] 的区别：
     * - [bytes] 是已编码好的完整 STUP 二进制帧；
     * - [packetSequence] 来自 meta 表 nextMetaSeq("v2_packet_seq")；
     * - [pointIds] 记录该批点对应的 DB v2_points.id，确认时按 id 删除；
     * - [pointSequences] 为该批点的 seq 列表。
     */
    data class V2BinaryBatch(
        val batchId: String,
        val streamId: String,
        val packetSequence: Int,
        val bytes: ByteArray,          // 完整 STUP 包
        val pointCount: Int,
        val pointIds: List<Long> = emptyList(),
        val pointSequences: List<Long> = emptyList(),
        val status: String = "PENDING"
    )

    // ── Schema ────────────────────────────────────────────────

    override fun onCreate(db: SQLiteDatabase) {
        // Creates the V1 table and then all V2 tables. Every statement uses IF NOT EXISTS, so
        // running it on a database that already has some of these tables does not fail.
        db.execSQL(CREATE_POINTS)
        db.execSQL(CREATE_INDEX)
        createV2Tables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A database at version 1 only gains the V2 tables here; the existing points rows are kept
        // untouched.
        if (oldVersion < 2) createV2Tables(db)
    }

    override fun close() {
        // Closing the shared instance does nothing, so one caller cannot shut the connection that
        // every other getInstance caller uses; instances built directly still close normally.
        if (this !== instance) super.close()
    }

    /**
     * Each table is created before the index that refers to it.
     */
    private fun createV2Tables(db: SQLiteDatabase) {
        db.execSQL(CREATE_V2_STREAMS)
        db.execSQL(CREATE_V2_POINTS)
        db.execSQL(CREATE_V2_POINTS_INDEX)
        db.execSQL(CREATE_V2_BATCHES)
        db.execSQL(CREATE_V2_BATCHES_INDEX)
        db.execSQL(CREATE_META)
        db.execSQL(CREATE_V2_QUARANTINE)
    }

    // ── V2: Stream ─────────────────────────────────────────────

    @Synchronized
    fun getOrCreateStream(bindingId: String, bindingVersion: Int, eventId: String, boatId: String): V2Stream {
        // Returns the newest OPEN stream whose four binding fields all match, and inserts a new
        // one only when there is none. Because the method is @Synchronized, two concurrent callers
        // on the same instance cannot both miss and create two streams.
        val db = writableDatabase
        db.query(
            TABLE_V2_STREAMS, null,
            "binding_id = ? AND binding_version = ? AND event_id = ? AND boat_id = ? AND state = 'OPEN'",
            arrayOf(bindingId, bindingVersion.toString(), eventId, boatId),
            null, null, "created_at DESC", "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return V2Stream(
                    streamId = cursor.getString(cursor.getColumnIndexOrThrow("stream_id")),
                    bindingId = cursor.getString(cursor.getColumnIndexOrThrow("binding_id")),
                    bindingVersion = cursor.getInt(cursor.getColumnIndexOrThrow("binding_version")),
                    eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id")),
                    boatId = cursor.getString(cursor.getColumnIndexOrThrow("boat_id")),
                    state = cursor.getString(cursor.getColumnIndexOrThrow("state")),
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                )
            }
        }
        // 创建新 stream
        val streamId = UUID.randomUUID().toString()
        // The same timestamp is stored and returned, so the returned V2Stream matches the row
        // exactly.
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("stream_id", streamId)
            put("binding_id", bindingId)
            put("binding_version", bindingVersion)
            put("event_id", eventId)
            put("boat_id", boatId)
            put("state", "OPEN")
            put("created_at", now)
        }
        db.insert(TABLE_V2_STREAMS, null, cv)
        return V2Stream(streamId, bindingId, bindingVersion, eventId, boatId, "OPEN", now)
    }

    // ── V2: metadata sequence ──────────────────────────────────

    /**
     * 在事务中递增并持久化 meta 表中 [key] 的计数并返回新值；
     * 该 key 不存在时返回 [initialVal]。
     */
    @Synchronized
    fun nextMetaSeq(key: String, initialVal: Long = 1): Long {
        // Read, increment and write run in one transaction. Example with initialVal 1: an absent
        // key gives current 0, and 1 is stored and returned; the next call reads 1 and returns 2.
        // With initialVal 100 the first call returns 100.
        val db = writableDatabase
        db.beginTransaction()
        try {
            var current = initialVal - 1
            db.rawQuery("SELECT val FROM meta WHERE key = ?", arrayOf(key)).use { cursor ->
                if (cursor.moveToFirst()) current = cursor.getLong(0)
            }
            val next = current + 1
            // CONFLICT_REPLACE on the key primary key turns this into an upsert, so both the first
            // write and later writes use the same statement.
            db.insertWithOnConflict(
                "meta",
                null,
                ContentValues().apply { put("key", key); put("val", next) },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            db.setTransactionSuccessful()
            return next
        } finally {
            // If anything above throws, the transaction ends without being marked successful and
            // the counter is not advanced.
            db.endTransaction()
        }
    }

    /**
     * Takes the database handle from the caller so it can run inside that caller's transaction;
     * returns null when the key is absent.
     */
    private fun getMetaLong(db: SQLiteDatabase, key: String): Long? =
        db.rawQuery("SELECT val FROM meta WHERE key = ?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /**
     * Overwrites the value without incrementing it, unlike nextMetaSeq.
     */
    private fun setMetaLong(db: SQLiteDatabase, key: String, value: Long) {
        db.insertWithOnConflict(
            "meta",
            null,
            ContentValues().apply { put("key", key); put("val", value) },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun deleteMetaKey(db: SQLiteDatabase, key: String) {
        db.delete("meta", "key = ?", arrayOf(key))
    }

    /**
     * Looks across all streams and picks the point with the smallest id still PENDING or BATCHED.
     * Since AUTOINCREMENT ids grow with each insert, this is the stream of the earliest queued
     * point, or null when nothing is queued.
     */
    fun getOldestPendingStreamId(): String? {
        return readableDatabase.rawQuery(
            "SELECT stream_id FROM v2_points WHERE status IN ('PENDING', 'BATCHED') ORDER BY id ASC LIMIT 1",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Follows the highest seq ever stored for the stream, kept in meta by insertPointV2, so seqs
     * are not reused once sent points are deleted: with seqs 1 to 7 stored it returns 8, and for a
     * new stream COALESCE turns the NULL maximum into 0, so it returns 1.
     */
    fun nextSeq(streamId: String): Long {
        readableDatabase.rawQuery(
            "SELECT MAX(COALESCE(MAX(seq), 0), COALESCE((SELECT val FROM meta WHERE key = ?), 0)) + 1 " +
                "FROM $TABLE_V2_POINTS WHERE stream_id = ?",
            arrayOf("v2_last_seq_$streamId", streamId)
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        return 1
    }

    // ── V2: Point ──────────────────────────────────────────────

    fun insertPointV2(p: V2Point) {
        // The stored status is always PENDING, whatever p.status holds.
        val cv = ContentValues().apply {
            put("stream_id", p.streamId)
            put("seq", p.seq)
            put("occurred_at_ms", p.occurredAtMs)
            put("lat_e7", p.latE7)
            put("lng_e7", p.lngE7)
            put("sog_cms", p.sogCms)
            put("cog_centi", p.cogCentiDeg)
            put("acc_dm", p.accDm)
            // A battery value outside 0..100 is stored as NULL. For example 255 becomes NULL and
            // 87 is kept.
            put("battery_pct", p.batteryPct?.takeIf { it in 0..100 })
            put("status", "PENDING")
        }
        // The UNIQUE(stream_id, seq) constraint together with CONFLICT_IGNORE means a second point
        // with the same seq is dropped and the first one stays.
        writableDatabase.insertWithOnConflict(TABLE_V2_POINTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        val key = "v2_last_seq_${p.streamId}"
        setMetaLong(writableDatabase, key, maxOf(p.seq, getMetaLong(writableDatabase, key) ?: 0L))
    }

    // ── V2: Batch ──────────────────────────────────────────────

    @Synchronized
    fun createOrGetNextBatchV2(streamId: String, maxBatchPoints: Int): V2Batch? {
        // An unfinished batch (PENDING or SENDING) is returned first, oldest rowid first. A retry
        // therefore resends the same batchId and the same stored body and hash, and new points are
        // batched only after that batch leaves those two states.
        val db = writableDatabase

        // 先取已有 SENDING/PENDING 批次（可重发）
        db.query(
            TABLE_V2_BATCHES, null,
            "stream_id = ? AND (status = 'PENDING' OR status = 'SENDING')",
            arrayOf(streamId), null, null, "rowid ASC", "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return V2Batch(
                    batchId = cursor.getString(cursor.getColumnIndexOrThrow("batch_id")),
                    streamId = cursor.getString(cursor.getColumnIndexOrThrow("stream_id")),
                    bodyJson = cursor.getString(cursor.getColumnIndexOrThrow("body_json")),
                    bodySha256 = cursor.getString(cursor.getColumnIndexOrThrow("body_sha256")),
                    pointCount = cursor.getInt(cursor.getColumnIndexOrThrow("point_count")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("retry_count")),
                    lastAttemptMs = cursor.getLong(cursor.getColumnIndexOrThrow("last_attempt_ms")),
                    receiptJson = cursor.getString(cursor.getColumnIndexOrThrow("receipt_json"))
                )
            }
        }

        // 按 seq 顺序取 PENDING 点
        val points = mutableListOf<V2Point>()
        // Only PENDING points are taken, so points already inside a batch are never picked twice.
        // The limit is clamped, so 0 becomes 1 and 1000 becomes 255.
        db.query(
            TABLE_V2_POINTS, null,
            "stream_id = ? AND status = 'PENDING'",
            arrayOf(streamId), null, null, "seq ASC",
            maxBatchPoints.coerceIn(1, 255).toString()
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow("id")
            val seqIdx = cursor.getColumnIndexOrThrow("seq")
            val occIdx = cursor.getColumnIndexOrThrow("occurred_at_ms")
            val latIdx = cursor.getColumnIndexOrThrow("lat_e7")
            val lngIdx = cursor.getColumnIndexOrThrow("lng_e7")
            val sogIdx = cursor.getColumnIndexOrThrow("sog_cms")
            val cogIdx = cursor.getColumnIndexOrThrow("cog_centi")
            val accIdx = cursor.getColumnIndexOrThrow("acc_dm")
            val batIdx = cursor.getColumnIndexOrThrow("battery_pct")
            while (cursor.moveToNext()) {
                points.add(V2Point(
                    id = cursor.getLong(idIdx),
                    streamId = streamId,
                    seq = cursor.getLong(seqIdx),
                    occurredAtMs = cursor.getLong(occIdx),
                    latE7 = cursor.getInt(latIdx),
                    lngE7 = cursor.getInt(lngIdx),
                    sogCms = if (cursor.isNull(sogIdx)) null else cursor.getInt(sogIdx),
                    cogCentiDeg = if (cursor.isNull(cogIdx)) null else cursor.getInt(cogIdx),
                    accDm = if (cursor.isNull(accIdx)) null else cursor.getInt(accIdx),
                    batteryPct = if (cursor.isNull(batIdx)) null else cursor.getInt(batIdx),
                    status = "PENDING"
                ))
            }
        }

        // With no PENDING points nothing is written and the caller gets null.
        if (points.isEmpty()) return null

        // 构建 body JSON
        val batchId = UUID.randomUUID().toString()
        val pointsJson = JSONArray()
        for (pt in points) {
            val obj = JSONObject()
            obj.put("seq", pt.seq)
            obj.put("occurredAtMs", pt.occurredAtMs)
            obj.put("latE7", pt.latE7)
            obj.put("lngE7", pt.lngE7)
            // Missing measurements are written as explicit JSON null, so every point object
            // carries the same keys.
            obj.put("sogCms", pt.sogCms ?: JSONObject.NULL)
            obj.put("cogCentiDeg", pt.cogCentiDeg ?: JSONObject.NULL)
            obj.put("accuracyDm", pt.accDm ?: JSONObject.NULL)
            obj.put("batteryPct", pt.batteryPct?.takeIf { it in 0..100 } ?: JSONObject.NULL)
            pointsJson.put(obj)
        }

        val bodyJson = JSONObject().apply {
            put("protocolVersion", 2)
            put("streamId", streamId)
            put("batchId", batchId)
            put("points", pointsJson)
        }.toString()

        // The hash is taken over the exact bytes of the string that is stored, so a resend read
        // back from v2_batches matches its stored hash.
        val bodyBytes = bodyJson.toByteArray(Charsets.UTF_8)
        val bodySha = sha256Hex(bodyBytes)

        // The batch row and the BATCHED marks are written together. If the transaction fails,
        // neither exists and the points stay PENDING for the next attempt.
        db.beginTransaction()
        try {
            // 创建 batch 记录
            db.insert(TABLE_V2_BATCHES, null, ContentValues().apply {
                put("batch_id", batchId)
                put("stream_id", streamId)
                put("body_json", bodyJson)
                put("body_sha256", bodySha)
                put("point_count", points.size)
                put("status", "PENDING")
                put("retry_count", 0)
                put("last_attempt_ms", 0)
            })

            // 标记这些点为 BATCHED
            for (pt in points) {
                db.update(TABLE_V2_POINTS, ContentValues().apply {
                    put("status", "BATCHED")
                }, "id = ?", arrayOf(pt.id.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // retryCount, lastAttemptMs and receiptJson take their defaults, which match what was just
        // inserted.
        return V2Batch(
            batchId = batchId,
            streamId = streamId,
            bodyJson = bodyJson,
            bodySha256 = bodySha,
            pointCount = points.size,
            status = "PENDING"
        )
    }

    /**
     * SENDING batches are still returned by createOrGetNextBatchV2, so a send that never got an
     * answer is resent later; last_attempt_ms records when this attempt started, and retry_count
     * is left as it is.
     */
    fun markBatchSendingV2(batchId: String) {
        writableDatabase.update(TABLE_V2_BATCHES, ContentValues().apply {
            put("status", "SENDING")
            put("last_attempt_ms", System.currentTimeMillis())
        }, "batch_id = ?", arrayOf(batchId))
    }

    /**
     * rejectedMap is keyed by seq. Rejected points are copied into quarantine before the batch's
     * points are deleted, because the quarantine values are read from those rows. The batch row is
     * kept as COMMITTED along with the receipt, and everything happens in one transaction.
     */
    @Synchronized
    fun confirmBatchV2(streamId: String, batchId: String, receiptJson: String, rejectedMap: Map<Long, String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // 拒绝的点进 quarantine
            for ((seq, reason) in rejectedMap) {
                // A rejected seq with no matching row in v2_points is skipped and leaves no
                // quarantine entry.
                db.rawQuery(
                    "SELECT occurred_at_ms, lat_e7, lng_e7 FROM $TABLE_V2_POINTS WHERE stream_id = ? AND seq = ?",
                    arrayOf(streamId, seq.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        db.insert(TABLE_V2_QUARANTINE, null, ContentValues().apply {
                            put("stream_id", streamId)
                            put("seq", seq)
                            put("occurred_at_ms", cursor.getLong(0))
                            put("lat_e7", cursor.getInt(1))
                            put("lng_e7", cursor.getInt(2))
                            put("reason_code", reason)
                            put("created_at_ms", System.currentTimeMillis())
                        })
                    }
                }
            }

            // 提取 body_json 中的 seq
            val batch = getBatch(batchId)
            // Points are deleted by the seqs listed in the stored body, not by their status. When
            // the batch id is unknown, no points are deleted and the update below matches no row.
            if (batch != null) {
                val bodyObj = JSONObject(batch.bodyJson)
                val pointsArr = bodyObj.getJSONArray("points")
                // For a body with points at seq 4, 5 and 6, this yields [4, 5, 6].
                val seqsToDelete = (0 until pointsArr.length()).map {
                    pointsArr.getJSONObject(it).getLong("seq")
                }

                for (confirmedSeq in seqsToDelete) {
                    db.delete(TABLE_V2_POINTS, "stream_id = ? AND seq = ?", arrayOf(streamId, confirmedSeq.toString()))
                }
            }

            // 标记 batch 为 COMMITTED
            db.update(TABLE_V2_BATCHES, ContentValues().apply {
                put("status", "COMMITTED")
                put("receipt_json", receiptJson)
            }, "batch_id = ?", arrayOf(batchId))

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The reason text is kept in receipt_json. A QUARANTINED batch no longer matches the
     * PENDING/SENDING lookup, and its points stay BATCHED, so createOrGetNextBatchV2 never selects
     * them again.
     */
    fun quarantineBatchV2(batchId: String, reason: String) {
        writableDatabase.update(TABLE_V2_BATCHES, ContentValues().apply {
            put("status", "QUARANTINED")
            put("receipt_json", reason)
        }, "batch_id = ?", arrayOf(batchId))
    }

    // ── STUP 二进制封包 ──────────────────────────────────────────
    /**
     * 创建/续发一个 seq 连续的二进制 STUP 包。
     *
     * 若已有 BATCHED 点，则优先重发它们，并沿用 meta 中记录的 inflight
     * [V2BinaryBatch.packetSequence]；否则取 PENDING 点，分配新的 packetSequence，
     * 记录为 inflight 并把这些点标为 BATCHED。
     */
    @Synchronized
    fun createOrGetNextBinaryBatchV2(
        streamId: String,
        maxBatchPoints: Int,
        deviceEpoch: Int,
        isBackup: Boolean
    ): V2BinaryBatch? {
        // The point limit is clamped to 1..255 and passed as a string because it becomes the LIMIT
        // clause.
        val db = writableDatabase
        val maxN = maxBatchPoints.coerceIn(StupCodec.MIN_POINTS, StupCodec.MAX_POINTS).toString()
        // There is one inflight key per stream, so each stream pins its own packet sequence.
        val inflightKey = "v2_inflight_seq_$streamId"

        // Walks the points in seq order and keeps only the leading run that has consecutive seqs
        // and non-decreasing timestamps. For seqs 5, 6, 7, 9 it returns 5, 6, 7, and a point whose
        // time is earlier than the one before it also ends the run. The result can therefore be
        // shorter than maxN.
        fun queryContinuousPoints(status: String): List<V2Point> {
            val result = mutableListOf<V2Point>()
            db.query(
                TABLE_V2_POINTS,
                null,
                "stream_id = ? AND status = ?",
                arrayOf(streamId, status),
                null, null, "seq ASC", maxN
            ).use { cursor ->
                val idIdx = cursor.getColumnIndexOrThrow("id")
                val seqIdx = cursor.getColumnIndexOrThrow("seq")
                val occIdx = cursor.getColumnIndexOrThrow("occurred_at_ms")
                val latIdx = cursor.getColumnIndexOrThrow("lat_e7")
                val lngIdx = cursor.getColumnIndexOrThrow("lng_e7")
                val sogIdx = cursor.getColumnIndexOrThrow("sog_cms")
                val cogIdx = cursor.getColumnIndexOrThrow("cog_centi")
                val accIdx = cursor.getColumnIndexOrThrow("acc_dm")
                val batIdx = cursor.getColumnIndexOrThrow("battery_pct")
                while (cursor.moveToNext()) {
                    val sequence = cursor.getLong(seqIdx)
                    val occurredAtMs = cursor.getLong(occIdx)
                    val previous = result.lastOrNull()
                    // Stop at the first gap in seq or at a timestamp that goes backwards.
                    if (
                        previous != null &&
                        (
                            sequence != previous.seq + 1 ||
                                occurredAtMs < previous.occurredAtMs
                            )
                    ) {
                        break
                    }
                    result.add(
                        V2Point(
                            id = cursor.getLong(idIdx),
                            streamId = streamId,
                            seq = sequence,
                            occurredAtMs = occurredAtMs,
                            latE7 = cursor.getInt(latIdx),
                            lngE7 = cursor.getInt(lngIdx),
                            sogCms = if (cursor.isNull(sogIdx)) null else cursor.getInt(sogIdx),
                            cogCentiDeg = if (cursor.isNull(cogIdx)) null else cursor.getInt(cogIdx),
                            accDm = if (cursor.isNull(accIdx)) null else cursor.getInt(accIdx),
                            batteryPct = if (cursor.isNull(batIdx)) null else cursor.getInt(batIdx),
                            status = status
                        )
                    )
                }
            }
            return result
        }

        // Resend the already-pinned in-flight range first.
        var selected = queryContinuousPoints("BATCHED")
        // If any BATCHED points exist, an earlier packet was never confirmed, so that same range
        // is sent again before any PENDING point.
        val usingInflight = selected.isNotEmpty()
        if (!usingInflight) {
            selected = queryContinuousPoints("PENDING")
        }
        // null means there is nothing to send, and no meta or point rows are changed.
        if (selected.isEmpty()) return null

        // On a resend the pinned number is reused. If the pin is missing, a new number is drawn
        // below.
        val inflightSequence = if (usingInflight) getMetaLong(db, inflightKey)?.toInt() else null
        // The modulo keeps the counter inside Int range: a value of 2147483647 maps to 0 and
        // 2147483648 maps to 1.
        val packetSequence = inflightSequence
            ?: (nextMetaSeq("v2_packet_seq") % Int.MAX_VALUE).toInt()

        // Coordinates are sent both as degrees and as the raw E7 integers; for example 314159265
        // becomes 31.4159265. A battery value that is null or outside 0..100 becomes 255.
        val points = selected.map {
            StupCodec.Point(
                occurredAtMs = it.occurredAtMs,
                lat = it.latE7 / 1e7,
                lng = it.lngE7 / 1e7,
                sogCms = it.sogCms,
                cogCentiDeg = it.cogCentiDeg,
                accuracyDm = it.accDm,
                batteryPct = it.batteryPct?.takeIf { value -> value in 0..100 } ?: StupCodec.BATTERY_UNKNOWN,
                latE7 = it.latE7,
                lngE7 = it.lngE7
            )
        }

        // The id is derived from the epoch and the packet sequence, so a resend gets the same id;
        // for example epoch 3 with sequence 42 gives "batch-3-42".
        val batchId = "batch-$deviceEpoch-$packetSequence"
        // The header carries the first point's seq and time, and flags is 1 for backup sends and 0
        // otherwise.
        val header = StupCodec.Header(
            deviceEpoch = deviceEpoch,
            packetSequence = packetSequence,
            firstPointSequence = selected.first().seq.toInt(),
            baseTimestampMs = selected.first().occurredAtMs,
            flags = if (isBackup) 1 else 0
        )

        // An encoding failure returns before any write, so the points keep their status and no
        // sequence is pinned. A freshly drawn packet number is still used up.
        val bytes = try {
            StupCodec.encodePacket(header, points)
        } catch (e: Exception) {
            Log.e("LocationDb", "STUP 编码异常: ${e.message}")
            return null
        }

        val pointIds = selected.map { it.id }
        // Writes are needed for a fresh PENDING selection, or for a resend whose pin was missing.
        // A resend that found its pinned number changes nothing.
        if (!usingInflight || inflightSequence == null) {
            db.beginTransaction()
            try {
                // Pin the packet sequence so a resend of these points reuses it.
                setMetaLong(db, inflightKey, packetSequence.toLong())
                // Points that are already BATCHED are not updated again; only a fresh PENDING
                // selection is marked, in the same transaction as the pin.
                if (!usingInflight) {
                    for (point in selected) {
                        db.update(
                            TABLE_V2_POINTS,
                            ContentValues().apply { put("status", "BATCHED") },
                            "id = ?",
                            arrayOf(point.id.toString())
                        )
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        // pointIds are what the caller passes back to confirmBinaryBatchV2 to delete exactly these
        // rows.
        return V2BinaryBatch(
            batchId = batchId,
            streamId = streamId,
            packetSequence = packetSequence,
            bytes = bytes,
            pointCount = selected.size,
            pointIds = pointIds,
            pointSequences = selected.map { it.seq },
            status = "PENDING"
        )
    }

    /**
     * 标记一批 STUP 上传成功，按点 id 删除对应的 BATCHED 点并清除 inflight 序号。
     */
    @Synchronized
    fun confirmBinaryBatchV2(
        streamId: String,
        pointIds: List<Long>,
        rejectedReasons: Map<Long, String> = emptyMap()
    ) {
        // An empty id list returns before any write, so the inflight pin for the stream is left in
        // place.
        if (pointIds.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Copy rejected points into quarantine before the source points are removed.
            for ((sequence, reason) in rejectedReasons) {
                // rejectedReasons is keyed by seq, not by point id. A seq that is not found is
                // skipped.
                db.rawQuery(
                    "SELECT occurred_at_ms, lat_e7, lng_e7 FROM $TABLE_V2_POINTS " +
                        "WHERE stream_id = ? AND seq = ?",
                    arrayOf(streamId, sequence.toString())
                ).use { cursor ->
                    if (!cursor.moveToFirst()) return@use
                    db.insert(
                        TABLE_V2_QUARANTINE,
                        null,
                        ContentValues().apply {
                            put("stream_id", streamId)
                            put("seq", sequence)
                            put("occurred_at_ms", cursor.getLong(0))
                            put("lat_e7", cursor.getInt(1))
                            put("lng_e7", cursor.getInt(2))
                            put("reason_code", reason)
                            put("created_at_ms", System.currentTimeMillis())
                        }
                    )
                }
            }

            // Delete by point id.
            val placeholders = pointIds.joinToString(",") { "?" }
            // The arguments are in the same order as the placeholders: streamId first, then one id
            // per "?". For ids [10, 11] the clause is "IN (?,?)" and the arguments are [streamId,
            // "10", "11"]. Only BATCHED rows of this stream are deleted.
            val args = (listOf(streamId) + pointIds.map(Long::toString)).toTypedArray()
            db.execSQL(
                "DELETE FROM $TABLE_V2_POINTS WHERE stream_id = ? " +
                    "AND status = 'BATCHED' AND id IN ($placeholders)",
                args
            )
            // Removing the pin makes the next binary batch for this stream draw a new packet
            // sequence.
            deleteMetaKey(db, "v2_inflight_seq_$streamId")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Looks up a single batch by id and returns null when there is none.
     */
    fun getBatch(batchId: String): V2Batch? {
        readableDatabase.query(
            TABLE_V2_BATCHES, null, "batch_id = ?", arrayOf(batchId), null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return V2Batch(
                    batchId = cursor.getString(cursor.getColumnIndexOrThrow("batch_id")),
                    streamId = cursor.getString(cursor.getColumnIndexOrThrow("stream_id")),
                    bodyJson = cursor.getString(cursor.getColumnIndexOrThrow("body_json")),
                    bodySha256 = cursor.getString(cursor.getColumnIndexOrThrow("body_sha256")),
                    pointCount = cursor.getInt(cursor.getColumnIndexOrThrow("point_count")),
                    status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                    retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("retry_count")),
                    lastAttemptMs = cursor.getLong(cursor.getColumnIndexOrThrow("last_attempt_ms")),
                    receiptJson = cursor.getString(cursor.getColumnIndexOrThrow("receipt_json"))
                )
            }
        }
        return null
    }

    // ── 计数与 V1 points 表 ──────────────────────────────────

    fun countPendingPointsV2(streamId: String): Int {
        // Counts points that are not yet confirmed, so BATCHED points still in flight are included
        // along with PENDING ones.
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_V2_POINTS WHERE stream_id = ? AND status IN ('PENDING', 'BATCHED')",
            arrayOf(streamId)
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    /**
     * Adds unconfirmed V2 points from all streams to every row in the V1 points table.
     */
    fun countUnsentPoints(): Int {
        var count = 0
        readableDatabase
            .rawQuery("SELECT COUNT(*) FROM $TABLE_V2_POINTS WHERE status IN ('PENDING', 'BATCHED')", null)
            .use { cursor -> if (cursor.moveToFirst()) count += cursor.getInt(0) }
        count += countAll()
        return count
    }

    /**
     * Counts every quarantined point. discardPreviousQueues does not delete from v2_quarantine, so
     * this total survives it.
     */
    fun countQuarantinedV2(): Int {
        readableDatabase
            .rawQuery("SELECT COUNT(*) FROM $TABLE_V2_QUARANTINE", null)
            .use { cursor ->
                if (cursor.moveToFirst()) return cursor.getInt(0)
            }
        return 0
    }

    /**
     * UNIQUE(epoch, seq) with CONFLICT_IGNORE drops a repeated seq within an epoch. The battery
     * value is stored as given, without the range check used for V2.
     */
    fun insert(p: PendingPoint) {
        val cv = ContentValues().apply {
            put("epoch", p.epoch)
            put("seq", p.seq)
            put("ts", p.ts)
            put("latE7", p.latE7)
            put("lngE7", p.lngE7)
            put("sog_cms", p.sogCms)
            put("cog_centi", p.cogCentiDeg)
            put("acc_dm", p.accDm)
            put("battery_pct", p.batteryPct)
        }
        writableDatabase.insertWithOnConflict(TABLE_POINTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Returns rows of one epoch with seq strictly greater than afterSeq, in ascending order. For
     * example afterSeq 10 with limit 3 gives seqs 11, 12 and 13 when they exist, and fewer when
     * they do not.
     */
    fun takePointsAfter(epoch: Int, afterSeq: Long, limit: Int): List<PendingPoint> {
        val out = ArrayList<PendingPoint>(limit)
        readableDatabase.query(
            TABLE_POINTS, null,
            "epoch = ? AND seq > ?", arrayOf(epoch.toString(), afterSeq.toString()),
            null, null, "seq ASC", limit.toString()
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow("id")
            val seqIdx = cursor.getColumnIndexOrThrow("seq")
            val tsIdx = cursor.getColumnIndexOrThrow("ts")
            val latIdx = cursor.getColumnIndexOrThrow("latE7")
            val lngIdx = cursor.getColumnIndexOrThrow("lngE7")
            val sogIdx = cursor.getColumnIndexOrThrow("sog_cms")
            val cogIdx = cursor.getColumnIndexOrThrow("cog_centi")
            val accIdx = cursor.getColumnIndexOrThrow("acc_dm")
            val batIdx = cursor.getColumnIndexOrThrow("battery_pct")
            while (cursor.moveToNext()) {
                out += PendingPoint(
                    id = cursor.getLong(idIdx), epoch = epoch, seq = cursor.getLong(seqIdx),
                    ts = cursor.getLong(tsIdx), latE7 = cursor.getInt(latIdx),
                    lngE7 = cursor.getInt(lngIdx), sogCms = cursor.getInt(sogIdx),
                    cogCentiDeg = cursor.getInt(cogIdx), accDm = cursor.getInt(accIdx),
                    batteryPct = cursor.getInt(batIdx)
                )
            }
        }
        return out
    }

    /**
     * Deletes inclusively within one epoch: durableSeq 13 removes seqs up to and including 13, and
     * other epochs are untouched.
     */
    fun deleteThrough(epoch: Int, durableSeq: Long) {
        writableDatabase.delete(TABLE_POINTS, "epoch = ? AND seq <= ?", arrayOf(epoch.toString(), durableSeq.toString()))
    }

    /**
     * Counts every row of the epoch, because V1 rows are removed only by deleteThrough or a full
     * clear.
     */
    fun countPending(epoch: Int): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_POINTS WHERE epoch = ?", arrayOf(epoch.toString())).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    fun countAll(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_POINTS", null).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    /**
     * Same effect as discardPreviousQueues, so it also empties the V2 queues.
     */
    fun clear() {
        discardPreviousQueues()
    }

    /**
     * 在一个事务中清空 points、v2_points、v2_batches 以及所有 inflight 序号。
     */
    @Synchronized
    fun discardPreviousQueues() {
        // Streams, quarantine and the other meta keys, including v2_packet_seq, are kept, so
        // packet numbers keep increasing after a discard. Only the per-stream inflight pins are
        // removed.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_POINTS, null, null)
            db.delete(TABLE_V2_POINTS, null, null)
            db.delete(TABLE_V2_BATCHES, null, null)
            db.delete("meta", "key LIKE 'v2_inflight_seq_%'", null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * When the first unsent point of the epoch lies past acceptedSeq + 1 (points were discarded),
     * renumbers the unsent points so they follow acceptedSeq, and returns how many moved. The
     * shifted seqs pass through negative values so UNIQUE(epoch, seq) never sees a clash.
     */
    @Synchronized
    fun repairGapIfNeeded(epoch: Int, acceptedSeq: Long): Int {
        val db = writableDatabase
        val args = arrayOf(epoch.toString(), acceptedSeq.toString())
        val first = db.rawQuery("SELECT MIN(seq) FROM $TABLE_POINTS WHERE epoch = ? AND seq > ?", args)
            .use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }
        if (first == null || first <= acceptedSeq + 1) return 0
        val shift = first - (acceptedSeq + 1)
        db.beginTransaction()
        try {
            val moved = db.compileStatement("UPDATE $TABLE_POINTS SET seq = -(seq - ?) WHERE epoch = ? AND seq > ?")
                .apply { bindLong(1, shift); bindLong(2, epoch.toLong()); bindLong(3, acceptedSeq) }
                .executeUpdateDelete()
            db.execSQL("UPDATE $TABLE_POINTS SET seq = -seq WHERE epoch = ? AND seq < 0", arrayOf(args[0]))
            db.setTransactionSuccessful()
            return moved
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        private const val DATABASE_NAME = "sytetro.db"
        private const val TABLE_POINTS = "points"
        private const val TABLE_V2_STREAMS = "v2_streams"
        private const val TABLE_V2_POINTS = "v2_points"
        private const val TABLE_V2_BATCHES = "v2_batches"
        private const val TABLE_V2_QUARANTINE = "v2_quarantine"

        @Volatile
        private var instance: LocationDb? = null

        /**
         * Double-checked locking: the fast path skips the lock once the instance exists, and the
         * second check inside the lock stops two threads from both constructing one.
         */
        fun getInstance(context: Context): LocationDb {
            return instance ?: synchronized(this) {
                instance ?: LocationDb(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Writes each byte as two lowercase hex digits, giving a 64-character string.
         */
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * UNIQUE(epoch, seq) is what makes insert drop duplicates. The flags column and the
         * defaults are not set by insert, except for the measurement columns it writes explicitly.
         */
        private const val CREATE_POINTS = """
            CREATE TABLE IF NOT EXISTS points (
                id         INTEGER PRIMARY KEY AUTOINCREMENT,
                epoch      INTEGER NOT NULL,
                seq        INTEGER NOT NULL,
                ts         INTEGER NOT NULL,
                latE7      INTEGER NOT NULL,
                lngE7      INTEGER NOT NULL,
                sog_cms    INTEGER NOT NULL DEFAULT 0,
                cog_centi  INTEGER NOT NULL DEFAULT 0,
                acc_dm     INTEGER NOT NULL DEFAULT 20,
                battery_pct INTEGER NOT NULL DEFAULT 255,
                flags      INTEGER NOT NULL DEFAULT 0,
                UNIQUE(epoch, seq)
            )
        """

        private const val CREATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_epoch_seq ON points(epoch, seq)"

        /**
         * stream_id is a random UUID string from getOrCreateStream, and state is the only field
         * that lookup filters to OPEN.
         */
        private const val CREATE_V2_STREAMS = """
            CREATE TABLE IF NOT EXISTS v2_streams (
                stream_id       TEXT PRIMARY KEY,
                binding_id      TEXT NOT NULL,
                binding_version INTEGER NOT NULL DEFAULT 1,
                event_id        TEXT NOT NULL,
                boat_id         TEXT NOT NULL,
                state           TEXT NOT NULL DEFAULT 'OPEN',
                created_at      INTEGER NOT NULL
            )
        """

        /**
         * The optional measurements allow NULL, and UNIQUE(stream_id, seq) gives one row per seq
         * within a stream.
         */
        private const val CREATE_V2_POINTS = """
            CREATE TABLE IF NOT EXISTS v2_points (
                id              INTEGER PRIMARY KEY AUTOINCREMENT,
                stream_id       TEXT NOT NULL,
                seq             INTEGER NOT NULL,
                occurred_at_ms  INTEGER NOT NULL,
                lat_e7          INTEGER NOT NULL,
                lng_e7          INTEGER NOT NULL,
                sog_cms         INTEGER,
                cog_centi       INTEGER,
                acc_dm          INTEGER,
                battery_pct     INTEGER,
                status          TEXT NOT NULL DEFAULT 'PENDING',
                UNIQUE(stream_id, seq)
            )
        """

        /**
         * Serves the stream_id plus status filters used by batching and counting.
         */
        private const val CREATE_V2_POINTS_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_v2_points_stream_status ON v2_points(stream_id, status)"

        /**
         * body_json and body_sha256 are written once when the batch is created and never changed
         * afterwards; status and receipt_json change as the batch is sent, committed or
         * quarantined.
         */
        private const val CREATE_V2_BATCHES = """
            CREATE TABLE IF NOT EXISTS v2_batches (
                batch_id        TEXT PRIMARY KEY,
                stream_id       TEXT NOT NULL,
                body_json       TEXT NOT NULL,
                body_sha256     TEXT NOT NULL,
                point_count     INTEGER NOT NULL,
                status          TEXT NOT NULL DEFAULT 'PENDING',
                retry_count     INTEGER NOT NULL DEFAULT 0,
                last_attempt_ms INTEGER NOT NULL DEFAULT 0,
                receipt_json    TEXT
            )
        """

        private const val CREATE_V2_BATCHES_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_v2_batches_stream_status ON v2_batches(stream_id, status)"

        // V2: meta 序号表
        private const val CREATE_META = """
            CREATE TABLE IF NOT EXISTS meta (
                key TEXT PRIMARY KEY,
                val INTEGER NOT NULL
            )
        """

        /**
         * There is no unique constraint, so quarantining the same seq twice produces two rows.
         */
        private const val CREATE_V2_QUARANTINE = """
            CREATE TABLE IF NOT EXISTS v2_quarantine (
                id              INTEGER PRIMARY KEY AUTOINCREMENT,
                stream_id       TEXT,
                seq             INTEGER,
                occurred_at_ms  INTEGER,
                lat_e7          INTEGER,
                lng_e7          INTEGER,
                reason_code     TEXT,
                created_at_ms   INTEGER
            )
        """
    }
}

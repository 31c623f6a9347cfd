/*
 * Packs a list of track points, with latitude and longitude in units of 1e-7 degree, into a binary
 * packet, and unpacks it again. encodePacket writes a payload where the first point's coordinates
 * are raw 4-byte integers and later points carry zigzag varint differences from the point before.
 * Every point carries an unsigned varint timestamp delta. It then prefixes a 32-byte big-endian
 * header that holds a CRC32 of the payload. decodePacket checks the header, optionally checks the
 * CRC, and walks the payload in the same field order while carrying the previous coordinates and a
 * running timestamp. Both directions share the varint, zigzag, big-endian and CRC helpers at the
 * bottom, so a change to field order or width must be made in both loops.
 */
package com.sytetro.trac

import java.util.zip.CRC32

/**
 * STUP 编解码器
 *
 * 用法：
 *   val bytes = StupCodec.encodePacket(header, points)
 *   val decoded = StupCodec.decodePacket(bytes)
 */
object StupCodec {

    // ─── 常量 ────────────────────────────────────────────────────
    const val MAGIC = "STUP"
    /**
     * The decoder accepts only this exact value in byte 4, and the encoder always writes it.
     */
    const val VERSION = 1
    /**
     * Header layout, all big-endian: magic at 0..3, version at 4, flags at 5, point count at 6..7,
     * device epoch at 8, packet sequence at 12, first point sequence at 16, base timestamp at
     * 20..27, payload CRC32 at 28..31.
     */
    const val HEADER_SIZE = 32
    const val MIN_POINTS = 1
    /**
     * The point count field is 16 bits wide, but both encoder and decoder cap it at this value.
     */
    const val MAX_POINTS = 255
    /**
     * This limit covers the whole packet, header included. decodePacket rejects larger inputs, and
     * the encoder sizes its scratch buffer to this minus the header.
     */
    const val MAX_PACKET_SIZE = 65536
    const val FIRST_SEQUENCE = 1
    const val BATTERY_UNKNOWN = 0xFF

    // ─── 数据类 ──────────────────────────────────────────────────

    data class Header(
        val deviceEpoch: Int,
        val packetSequence: Int,
        val firstPointSequence: Int,
        val baseTimestampMs: Long,
        val flags: Int = 0
    )

    /**
     * When latE7 or lngE7 is set, it takes precedence over lat or lng during encoding. The decoder
     * fills only lat and lng and always returns non-null speed, course and accuracy, so a null
     * input comes back as 0, or as 20 for accuracy.
     */
    data class Point(
        val occurredAtMs: Long,
        val lat: Double,
        val lng: Double,
        val sogCms: Int? = null,
        val cogCentiDeg: Int? = null,
        val accuracyDm: Int? = null,
        val batteryPct: Int = BATTERY_UNKNOWN,
        val pointFlags: Int = 0,
        val latE7: Int? = null,
        val lngE7: Int? = null
    )

    data class DecodedPacket(
        val header: Header,
        val points: List<Point>
    )

    /**
     * Returned by the varint readers so the caller can advance its cursor by bytesRead.
     */
    class VarintResult(
        val value: Long,
        val bytesRead: Int
    )

    /**
     * code is a fixed tag such as CRC_MISMATCH that callers can match on; message is
     * human-readable text.
     */
    class StupCodecException(val code: String, message: String) : Exception(message)

    // ─── 编码 ────────────────────────────────────────────────────

    @Throws(StupCodecException::class)
    fun encodePacket(header: Header, points: List<Point>): ByteArray {
        /**
         * Checked before any bytes are written, so an out-of-range list never yields a partial
         * packet.
         */
        if (points.isEmpty() || points.size > MAX_POINTS) {
            throw StupCodecException("POINT_COUNT_OUT_OF_RANGE",
                "点数必须在 $MIN_POINTS..$MAX_POINTS 之间，实际 ${points.size}")
        }

        /**
         * This scratch buffer holds only the payload; it is trimmed to the bytes used before the
         * header is added.
         */
        val maxPayload = MAX_PACKET_SIZE - HEADER_SIZE
        val payload = ByteArray(maxPayload)
        var pos = 0

        /**
         * Coordinate differences chain from one point to the next, and the first point sets the
         * starting values because it is written raw.
         */
        var prevLatE7 = 0
        var prevLngE7 = 0
        /**
         * Timestamps are encoded relative to a running maximum that starts at the header's base
         * timestamp.
         */
        var prevTimestamp = header.baseTimestampMs

        for ((index, point) in points.withIndex()) {
            // A supplied E7 value wins; otherwise degrees are scaled by 1e7 and rounded, so
            // 31.2304 becomes 312304000.
            val latE7 = point.latE7 ?: Math.round(point.lat * 1e7).toInt()
            val lngE7 = point.lngE7 ?: Math.round(point.lng * 1e7).toInt()
            // Negative or missing speed and course are sent as 0, because they are written as
            // unsigned varints.
            val sogCms = point.sogCms?.coerceAtLeast(0) ?: 0
            val cogCentiDeg = point.cogCentiDeg?.coerceAtLeast(0) ?: 0
            // Missing accuracy defaults to 20, and the decoder cannot tell this default apart from
            // a real 20.
            val accuracyDm = point.accuracyDm?.coerceAtLeast(0) ?: 20
            // Only the low 8 bits are kept, so 300 is sent as 44. The default is BATTERY_UNKNOWN.
            val battery = point.batteryPct and 0xFF
            val flags = point.pointFlags and 0xFF
            val timestampMs = point.occurredAtMs

            if (index == 0) {
                // A first timestamp earlier than the base is sent as a zero delta, so it decodes
                // as the base timestamp.
                val delta = if (timestampMs >= prevTimestamp) timestampMs - prevTimestamp else 0L

                // 首点使用 raw int32
                putInt32(payload, pos, latE7)
                pos += 4
                putInt32(payload, pos, lngE7)
                pos += 4

                // After the raw coordinates, the field order must match decodePacket exactly:
                // delta, speed, course, accuracy, then the battery byte and the flags byte.
                pos += writeUVarint(payload, pos, delta)
                pos += writeUVarint(payload, pos, sogCms.toLong())
                pos += writeUVarint(payload, pos, cogCentiDeg.toLong())
                pos += writeUVarint(payload, pos, accuracyDm.toLong())

                payload[pos++] = battery.toByte()
                payload[pos++] = flags.toByte()

                prevLatE7 = latE7
                prevLngE7 = lngE7
            } else {
                val delta = if (timestampMs >= prevTimestamp) timestampMs - prevTimestamp else 0L
                // Zigzag encoding keeps small negative moves short; for example, -5 becomes 9 and
                // fits in one byte.
                val dLat = latE7 - prevLatE7
                val dLng = lngE7 - prevLngE7

                pos += writeUVarint(payload, pos, delta)
                pos += writeZigzagVarint(payload, pos, dLat.toLong())
                pos += writeZigzagVarint(payload, pos, dLng.toLong())
                pos += writeUVarint(payload, pos, sogCms.toLong())
                pos += writeUVarint(payload, pos, cogCentiDeg.toLong())
                pos += writeUVarint(payload, pos, accuracyDm.toLong())

                payload[pos++] = battery.toByte()
                payload[pos++] = flags.toByte()

                prevLatE7 = latE7
                prevLngE7 = lngE7
            }

            // Keeping the maximum means an out-of-order point does not rewind the clock. With base
            // 1000 and points at 1500, 1200 and 1800, the deltas are 500, 0 and 300, and they
            // decode as 1500, 1500 and 1800.
            prevTimestamp = maxOf(prevTimestamp, timestampMs)

            // After each point, the payload plus header is checked against the full packet limit.
            if (pos + HEADER_SIZE > MAX_PACKET_SIZE) {
                throw StupCodecException("PACKET_TOO_LARGE",
                    "编码后的包超过 $MAX_PACKET_SIZE 字节上限")
            }
        }

        val payloadBytes = payload.copyOfRange(0, pos)
        /**
         * The CRC covers only the payload bytes, not the header.
         */
        val crc = crc32(payloadBytes)
        val totalSize = HEADER_SIZE + payloadBytes.size
        val result = ByteArray(totalSize)

        // 填充 Header (32 bytes)
        result[0] = 'S'.code.toByte()
        result[1] = 'T'.code.toByte()
        result[2] = 'U'.code.toByte()
        result[3] = 'P'.code.toByte()
        result[4] = VERSION.toByte()
        result[5] = (header.flags and 0xFF).toByte()
        /**
         * The count goes into the 16-bit big-endian field at offset 6.
         */
        putUInt16(result, 6, points.size)

        /**
         * Epoch and sequence Ints are written as raw 32-bit patterns and read back into Int, so
         * negative values round-trip unchanged.
         */
        putUInt32(result, 8, header.deviceEpoch)
        putUInt32(result, 12, header.packetSequence)
        putUInt32(result, 16, header.firstPointSequence)
        putUInt64(result, 20, header.baseTimestampMs)
        /**
         * A CRC32 value fits in 32 bits, so toInt keeps every bit; decodePacket reads it back as
         * an unsigned Long.
         */
        putUInt32(result, 28, crc.toInt())

        System.arraycopy(payloadBytes, 0, result, HEADER_SIZE, payloadBytes.size)

        return result
    }

    // ─── 解码 ────────────────────────────────────────────────────

    fun decodePacket(bytes: ByteArray, verifyCrc: Boolean = true): DecodedPacket {
        // The size checks come first so the fixed-offset header reads below cannot run past the
        // array.
        if (bytes.size < HEADER_SIZE) {
            throw StupCodecException("TRUNCATED_HEADER",
                "包长(${bytes.size})小于 Header(${HEADER_SIZE})")
        }
        if (bytes.size > MAX_PACKET_SIZE) {
            throw StupCodecException("PACKET_TOO_LARGE",
                "包长(${bytes.size})超过上限($MAX_PACKET_SIZE)")
        }

        // 1. 解析 Header
        val magic = String(bytes, 0, 4, Charsets.US_ASCII)
        if (magic != MAGIC) {
            throw StupCodecException("MAGIC_MISMATCH", "非法 magic: $magic")
        }
        // The version is read as a signed byte, and any value other than VERSION is rejected.
        val version = bytes[4].toInt()
        if (version != VERSION) {
            throw StupCodecException("UNSUPPORTED_VERSION", "不支持版本: $version")
        }

        val flags = bytes[5].toInt() and 0xFF
        // The count comes from the header, not from the payload length, and decoding reads exactly
        // this many points.
        val pointCount = readUInt16(bytes, 6)
        if (pointCount < MIN_POINTS || pointCount > MAX_POINTS) {
            throw StupCodecException("POINT_COUNT_OUT_OF_RANGE", "点数越界: $pointCount")
        }

        val deviceEpoch = readUInt32AsInt(bytes, 8)
        val packetSequence = readUInt32AsInt(bytes, 12)
        val firstPointSequence = readUInt32AsInt(bytes, 16)
        val baseTimestampMs = readUInt64(bytes, 20)
        // Read as unsigned so it compares equal to CRC32.value, which lies in 0..2^32-1.
        val headerCrc32 = readUInt32(bytes, 28)

        // 2. CRC 校验
        val payloadLen = bytes.size - HEADER_SIZE
        // pos counts from the start of the payload, so every read of the packet adds HEADER_SIZE.
        if (verifyCrc) {
            // Passing verifyCrc = false skips only this check; all structural checks still run.
            val computedCrc = crc32(bytes, HEADER_SIZE, payloadLen)
            if (computedCrc != headerCrc32) {
                throw StupCodecException("CRC_MISMATCH",
                    "CRC32 不匹配: 期望 $headerCrc32 实际 $computedCrc")
            }
        }

        // 3. 解码点
        val points = mutableListOf<Point>()
        var pos = 0
        var prevLatE7 = 0
        var prevLngE7 = 0
        var currentTimestamp = baseTimestampMs

        // Each iteration reads one point in the same field order the encoder wrote it.
        for (index in 0 until pointCount) {
            try {
                // This catches a header count larger than the number of points actually present.
                if (pos >= payloadLen) {
                    throw StupCodecException("TRUNCATED_PAYLOAD", "Payload 在解码第 ${index + 1} 点时提前结束")
                }

                var latE7: Int
                var lngE7: Int
                var accuracyDm: Long

                if (index == 0) {
                    if (pos + 8 > payloadLen) {
                        throw StupCodecException("TRUNCATED_PAYLOAD", "读取首点坐标时 Payload 提前结束")
                    }
                    latE7 = readInt32(bytes, pos + HEADER_SIZE)
                    lngE7 = readInt32(bytes, pos + HEADER_SIZE + 4)
                    pos += 8
                } else {
                    // Later points start from the previous coordinates and apply the decoded
                    // differences below.
                    latE7 = prevLatE7
                    lngE7 = prevLngE7
                }

                // deltaMs
                val deltaResult = readUVarint(bytes, pos + HEADER_SIZE, bytes.size)
                pos += deltaResult.bytesRead
                val deltaMs = deltaResult.value
                // Each delta is added to the running timestamp, so the first point decodes as the
                // base plus its own delta.
                currentTimestamp += deltaMs

                // deltaLatE7, deltaLngE7, sog, cog, accuracy
                var sogCms: Long
                var cogCentiDeg: Long

                if (index == 0) {
                    // Each field is read twice at the same pos, once for its value and once for
                    // its length. pos moves only after the second call, so both calls see the same
                    // bytes.
                    sogCms = readUVarint(bytes, pos + HEADER_SIZE, bytes.size).value
                    pos += readUVarint(bytes, pos + HEADER_SIZE, bytes.size).bytesRead
                    cogCentiDeg = readUVarint(bytes, pos + HEADER_SIZE, bytes.size).value
                    pos += readUVarint(bytes, pos + HEADER_SIZE, bytes.size).bytesRead
                    accuracyDm = readUVarint(bytes, pos + HEADER_SIZE, bytes.size).value
                    pos += readUVarint(bytes, pos + HEADER_SIZE, bytes.size).bytesRead

                    prevLatE7 = latE7
                    prevLngE7 = lngE7
                } else {
                    val deltaLatResult = readZigzagVarint(bytes, pos + HEADER_SIZE, bytes.size)
                    pos += deltaLatResult.bytesRead
                    // Int addition here wraps the same way the encoder's Int subtraction did, so
                    // coordinates round-trip.
                    latE7 += deltaLatResult.value.toInt()

                    val deltaLngResult = readZigzagVarint(bytes, pos + HEADER_SIZE, bytes.size)
                    pos += deltaLngResult.bytesRead
                    lngE7 += deltaLngResult.value.toInt()

                    sogCms = readUVarint(bytes, pos + HEADER_SIZE, bytes.size).value
                    pos += readUVarint(bytes, pos + HEADER_SIZE, bytes.size).bytesRead
                    cogCentiDeg = readUVarint(bytes, pos + HEADER_SIZE, bytes.size).value
                    pos += readUVarint(bytes, pos + HEADER_SIZE, bytes.size).bytesRead
                    accuracyDm = readUVarint(bytes, pos + HEADER_SIZE, bytes.size).value
                    pos += readUVarint(bytes, pos + HEADER_SIZE, bytes.size).bytesRead

                    prevLatE7 = latE7
                    prevLngE7 = lngE7
                }

                // battery + pointFlags
                if (pos + 2 > payloadLen) {
                    throw StupCodecException("TRUNCATED_PAYLOAD",
                        "读取第 ${index + 1} 点 flags 时 Payload 提前结束")
                }
                val battery = bytes[pos + HEADER_SIZE].toInt() and 0xFF
                val pointFlags = bytes[pos + HEADER_SIZE + 1].toInt() and 0xFF
                pos += 2

                points.add(
                    Point(
                        occurredAtMs = currentTimestamp,
                        lat = latE7.toDouble() / 1e7,
                        lng = lngE7.toDouble() / 1e7,
                        sogCms = sogCms.toInt(),
                        cogCentiDeg = cogCentiDeg.toInt(),
                        accuracyDm = accuracyDm.toInt(),
                        batteryPct = battery,
                        pointFlags = pointFlags
                    )
                )
            } catch (e: StupCodecException) {
                // Codec errors pass through with their own code. Anything else, such as an index
                // error from malformed bytes, is wrapped as DECODE_ERROR.
                throw e
            } catch (e: Exception) {
                throw StupCodecException("DECODE_ERROR", "解码失败: ${e.message}")
            }
        }

        // 4. 尾部多余字节
        if (pos != payloadLen) {
            throw StupCodecException("EXTRA_BYTES_IN_PAYLOAD",
                "Payload 解码 $pointCount 个点后还剩 ${payloadLen - pos} 字节未消费")
        }

        return DecodedPacket(
            header = Header(deviceEpoch, packetSequence, firstPointSequence, baseTimestampMs, flags),
            points = points
        )
    }

    // ─── 底层工具 ────────────────────────────────────────────────

    fun writeUVarint(buf: ByteArray, offset: Int, value: Long): Int {
        var v = value
        var pos = offset
        // Writes 7 value bits per byte, low group first, with the high bit set on every byte but
        // the last. For example, 300 is written as 0xAC 0x02 and 2 is returned. Negative values
        // shift with ushr, so they take 10 bytes. The caller must leave room in buf.
        while (v and 0x7FL.inv() != 0L) {
            buf[pos] = ((v and 0x7FL) or 0x80L).toByte()
            v = v ushr 7
            pos++
        }
        buf[pos] = (v and 0x7FL).toByte()
        return pos - offset + 1
    }

    fun writeZigzagVarint(buf: ByteArray, offset: Int, value: Long): Int {
        // Maps signed values to unsigned so small magnitudes stay small: 0 becomes 0, -1 becomes
        // 1, 1 becomes 2, and -2 becomes 3.
        val zz = (value shl 1) xor (value shr 63)
        return writeUVarint(buf, offset, zz)
    }

    @Throws(StupCodecException::class)
    fun readUVarint(buf: ByteArray, offset: Int, end: Int): VarintResult {
        // Accumulates 7-bit groups at increasing shifts until it reaches a byte without the high
        // bit, never reading at or past end.
        var result = 0L
        var shift = 0
        var pos = offset
        var bytesRead = 0

        while (pos < end) {
            val b = buf[pos].toInt() and 0xFF
            pos++
            bytesRead++

            if (bytesRead > 10) {
                throw StupCodecException("VARINT_OVERFLOW", "varint 超过 10 字节上限")
            }

            result = result or ((b and 0x7F).toLong() shl shift)
            shift += 7

            if (b and 0x80 == 0) {
                return VarintResult(result, bytesRead)
            }
        }

        // Reached when end comes before a terminating byte.
        throw StupCodecException("TRUNCATED_VARINT", "varint 未终止（buffer 耗尽）")
    }

    @Throws(StupCodecException::class)
    fun readZigzagVarint(buf: ByteArray, offset: Int, end: Int): VarintResult {
        val raw = readUVarint(buf, offset, end)
        // Inverse of writeZigzagVarint; for example, 3 becomes 1 xor -1, which is -2.
        val value = (raw.value ushr 1) xor (-(raw.value and 1L))
        return VarintResult(value, raw.bytesRead)
    }

    fun putUInt16(buf: ByteArray, off: Int, v: Int) {
        // Only the low 16 bits of v are stored, high byte first.
        buf[off] = (v ushr 8).toByte()
        buf[off + 1] = v.toByte()
    }

    fun putUInt32(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v ushr 24).toByte()
        buf[off + 1] = (v ushr 16).toByte()
        buf[off + 2] = (v ushr 8).toByte()
        buf[off + 3] = v.toByte()
    }

    fun putUInt64(buf: ByteArray, off: Int, v: Long) {
        buf[off] = (v ushr 56).toByte()
        buf[off + 1] = (v ushr 48).toByte()
        buf[off + 2] = (v ushr 40).toByte()
        buf[off + 3] = (v ushr 32).toByte()
        buf[off + 4] = (v ushr 24).toByte()
        buf[off + 5] = (v ushr 16).toByte()
        buf[off + 6] = (v ushr 8).toByte()
        buf[off + 7] = v.toByte()
    }

    /**
     * Writes the same bit pattern as the unsigned writer.
     */
    fun putInt32(buf: ByteArray, off: Int, v: Int) {
        putUInt32(buf, off, v)
    }

    fun readUInt16(buf: ByteArray, off: Int): Int {
        // Masking each byte avoids sign extension, so the result is in 0..65535.
        return ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)
    }

    fun readInt32(buf: ByteArray, off: Int): Int {
        // The first byte is not masked because shl 24 pushes its extended sign bits out, so the
        // result's sign comes from that byte.
        return (buf[off].toInt() shl 24) or
               ((buf[off + 1].toInt() and 0xFF) shl 16) or
               ((buf[off + 2].toInt() and 0xFF) shl 8) or
               (buf[off + 3].toInt() and 0xFF)
    }

    /**
     * Returns the raw pattern as a signed Int, so stored values of 2^31 and above come back
     * negative.
     */
    fun readUInt32AsInt(buf: ByteArray, off: Int): Int {
        return readInt32(buf, off)
    }

    fun readUInt32(buf: ByteArray, off: Int): Long {
        return readInt32(buf, off).toLong() and 0xFFFFFFFFL
    }

    fun readUInt64(buf: ByteArray, off: Int): Long {
        // Each byte is masked before shifting, giving back the exact Long whose bits putUInt64
        // wrote.
        return ((buf[off].toLong() and 0xFFL) shl 56) or
               ((buf[off + 1].toLong() and 0xFFL) shl 48) or
               ((buf[off + 2].toLong() and 0xFFL) shl 40) or
               ((buf[off + 3].toLong() and 0xFFL) shl 32) or
               ((buf[off + 4].toLong() and 0xFFL) shl 24) or
               ((buf[off + 5].toLong() and 0xFFL) shl 16) or
               ((buf[off + 6].toLong() and 0xFFL) shl 8) or
               (buf[off + 7].toLong() and 0xFFL)
    }

    /**
     * The defaults cover the whole array; decodePacket passes the payload range so no copy is
     * needed.
     */
    fun crc32(buf: ByteArray, offset: Int = 0, length: Int = buf.size - offset): Long {
        val crc = CRC32()
        crc.update(buf, offset, length)
        return crc.value
    }
}

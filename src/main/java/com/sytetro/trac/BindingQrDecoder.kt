/*
 * Decodes a QR code from the luminance plane of a camera NV21 frame with ZXing; null when the
 * frame holds none.
 */
package com.sytetro.trac

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BindingQrDecoder {
    private val reader = QRCodeReader()

    fun decode(nv21: ByteArray, width: Int, height: Int): String? = try {
        val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
        reader.decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: ReaderException) {
        null
    } finally {
        reader.reset()
    }
}

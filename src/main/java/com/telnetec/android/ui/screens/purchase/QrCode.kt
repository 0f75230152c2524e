package com.telnetec.android.ui.screens.purchase

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** Default render size in px. */
const val QR_PIXELS = 720

/**
 * Encodes [text] into a ZXing QR [BitMatrix]. Returns null if encoding fails.
 */
fun qrMatrix(text: String, size: Int = QR_PIXELS): BitMatrix? = try {
    // Output is square: size pixels on each side.
    QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
} catch (e: Throwable) {
    null
}

/** QR bitmap for [text], or null if generation fails (caller shows a loading state). */
fun qrBitmap(text: String): Bitmap? = runCatching {
    // runCatching is inline, so this return leaves qrBitmap with null directly.
    val matrix = qrMatrix(text) ?: return null
    val pixels = IntArray(matrix.width * matrix.height)
    for (y in 0 until matrix.height) {
        val row = y * matrix.width
        for (x in 0 until matrix.width) {
            // Row-major index (y * width + x). Set modules are opaque black and the rest opaque
            // white.
            pixels[row + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}.getOrElse { null }

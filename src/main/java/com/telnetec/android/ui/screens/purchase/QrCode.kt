package com.telnetec.android.ui.screens.purchase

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

// Stand-in for ML Kit's Barcode: one code read by ZXing.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}

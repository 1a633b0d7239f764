// Stand-in for ML Kit's BarcodeScannerOptions: the stand-in scanner reads QR codes only, whatever is set.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int): Builder = this

        fun build() = BarcodeScannerOptions()
    }
}

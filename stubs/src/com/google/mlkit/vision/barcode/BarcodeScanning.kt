// Stand-in for ML Kit's BarcodeScanning: hands out scanners that read QR codes with ZXing.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner()
}

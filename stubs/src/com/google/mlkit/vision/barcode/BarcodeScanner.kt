// Stand-in for ML Kit's BarcodeScanner: reads QR codes from the image's pixels with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.VisionExecutor
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.Closeable
import java.util.concurrent.Callable

class BarcodeScanner internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(VisionExecutor.executor, QrRead(image))

    override fun close() {}

    private class QrRead(private val image: InputImage) : Callable<List<Barcode>> {
        override fun call(): List<Barcode> {
            val source = RGBLuminanceSource(image.width, image.height, image.argb())
            val results = try {
                QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
            } catch (none: NotFoundException) {
                emptyArray()
            }
            // Every result is reported as a QR code and the options' formats are never consulted,
            // unlike ML Kit, which scans for the formats it was given.
            return results.map { Barcode(it.text, Barcode.FORMAT_QR_CODE) }
        }
    }
}

// Stand-in for ML Kit's InputImage: holds the picture as an Android Bitmap for the stand-in detectors.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val bitmap: Bitmap) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    /** The pixels as ARGB ints, row by row. */
    internal fun argb(): IntArray = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)

        @JvmStatic
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() } ?: throw IOException()
            return InputImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException())
        }
    }
}

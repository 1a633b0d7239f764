/*
 * Scores a JPEG cover by decoding it, running cheap size and brightness checks, then running ML
 * Kit QR, text and face detection, and it rejects the cover at the first check that fails. Text
 * from three recognizers is merged and deduplicated. It is then checked for promotional phrases,
 * total text coverage and web-address lines. The largest face's share of the image sets the final
 * score. The bitmap and all five clients are released in finally blocks on every return path.
 */
package com.weldelia.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// Returns score 0..1 if cover is acceptable, null if rejected. Local ML Kit only.
internal object CoverQuality {
    /**
     * Any line of recognized text matching one of these phrases rejects the cover.
     */
    private val promotion = Regex(
        "WARNING|警告|無断転載|転載は禁止|凤凰娱乐|鳳凰娛樂|PHOENIX\\s*ENTERTAINMENT|乐鱼|樂魚|体育赞助|體育贊助|娱乐城|娛樂城|博彩|棋牌|赌场|賭場|投注平台|备用网址|永久域名|点击进入|充值|注册送|最新网址|精彩继续|精彩繼續|广告\\s*\\d*\\s*秒",
        RegexOption.IGNORE_CASE,
    )
    private val domain = Regex("(?:https?://|www\\.|[a-z0-9-]{3,}\\.(?:com|net|org|xyz|top|pw|vip|cc|tv|bet)\\b)", RegexOption.IGNORE_CASE)

    suspend fun score(jpeg: ByteArray): Double? {
        // Accepts 129 to 512000 bytes inclusive and rejects anything else before decoding.
        if (jpeg.size !in 129 until 512_001) return null
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        try {
            if (min(bitmap.width, bitmap.height) < 32) return null
            if (max(bitmap.width, bitmap.height) > 1024) return null
            if (!hasDetail(bitmap)) return null
            val image = InputImage.fromBitmap(bitmap, 0)
            val qr = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
            val faceDetector = FaceDetection.getClient(FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE).setMinFaceSize(0.04f).build())
            val latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            val zh = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            val ja = TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
            try {
                // A single detected QR code rejects the cover.
                if (qr.process(image).await().any { it.format == Barcode.FORMAT_QR_CODE }) return null
                val lines = mutableListOf<Pair<String, Rect>>()
                // The recognizers run one after another on the same image, and a line without a
                // bounding box is skipped by the continue.
                for (r in listOf(latin, zh, ja)) {
                    val res = r.process(image).await()
                    for (block in res.textBlocks) for (line in block.lines) {
                        lines.add(line.text to (line.boundingBox ?: continue))
                    }
                }
                // Drop lines found by more than one recognizer (same box on a
                // 16px grid) before the promotion and coverage checks.
                val seen = HashSet<List<Int>>()
                // HashSet.add returns false for a repeated key, so only the first copy survives,
                // with Latin ahead of Chinese and Japanese.
                val uniq = lines.filter { (_, box) ->
                    seen.add(listOf(box.centerX() / 16, box.centerY() / 16, box.width() / 16, box.height() / 16))
                }
                for ((t, _) in uniq) if (promotion.containsMatchIn(t)) return null
                val area = bitmap.width.toDouble() * bitmap.height
                val textArea = uniq.sumOf { it.second.height().toDouble() * it.second.width() }
                // Example: a 400x300 image has an area of 120000, so text boxes summing past 24000
                // px reject it; overlapping boxes are counted twice.
                if (textArea / area > 0.20) return null
                val urlLines = uniq.filter { domain.containsMatchIn(it.first) }
                if (urlLines.size >= 2) return null
                for ((_, box) in urlLines) {
                    // A single address line passes only if its box covers at most 2.5% of the
                    // image and its centre lies in the top or bottom fifth.
                    if (box.height() * box.width().toDouble() / area > 0.025 || (box.centerY().toDouble() / bitmap.height) in 0.2..0.8) return null
                }
                val faces = faceDetector.process(image).await()
                val faceFrac = if (faces.isEmpty()) 0.0 else
                    faces.maxOf { it.boundingBox.let { bb -> bb.width().toDouble() * bb.height() / area } }
                // With no face, faceFrac is 0, so a cover without a face is always rejected.
                if (faceFrac < 0.003) return null
                // Example: a face covering 1% scores sqrt(0.01)*4 = 0.4, the 0.003 minimum scores
                // about 0.22, and 6.25% or more reaches 1.0.
                return min(sqrt(faceFrac) * 4, 1.0)
            } finally {
                qr.close(); faceDetector.close(); latin.close(); zh.close(); ja.close()
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Rejects near-flat images by shrinking to 32x18 and measuring the mean and variance of
     * luminance.
     */
    private fun hasDetail(bitmap: Bitmap): Boolean {
        val small = Bitmap.createScaledBitmap(bitmap, 32, 18, true)
        try {
            val px = IntArray(32 * 18)
            small.getPixels(px, 0, 32, 0, 0, 32, 18)
            // Rec. 601 weights give a luminance from 0 to 255 per pixel.
            val lum = px.map { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000.0 }
            val mean = lum.average()
            // A mean outside this range means the image is almost entirely black or white.
            if (mean !in 10.0..246.0) return false
            val variance = lum.map { (it - mean) * (it - mean) }.average()
            return variance > 30.0
        } finally {
            // createScaledBitmap can return the source itself when the size already matches, and
            // recycling it then would free the caller's bitmap.
            if (small !== bitmap) small.recycle()
        }
    }
}

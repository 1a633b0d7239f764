// Stand-in for ML Kit's TextRecognition: hands out recognizers that run Debian's tesseract in the options' language.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(
        when (options) {
            is ChineseTextRecognizerOptions -> "chi_sim"
            is JapaneseTextRecognizerOptions -> "jpn"
            else -> "eng"
        }
    )
}

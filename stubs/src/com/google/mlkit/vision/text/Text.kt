// Stand-in for ML Kit's Text: the blocks and lines read from tesseract's TSV output, with their boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(val text: String, val boundingBox: Rect?)
}

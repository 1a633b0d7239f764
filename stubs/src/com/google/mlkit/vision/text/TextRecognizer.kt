// Stand-in for ML Kit's TextRecognizer: writes the image to a temporary PNG and runs Debian's `tesseract <png> stdout -l <lang> tsv`.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.VisionExecutor
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import javax.imageio.ImageIO

class TextRecognizer internal constructor(private val language: String) : Closeable {
    fun process(image: InputImage): Task<Text> = Tasks.call(VisionExecutor.executor, TesseractRead(image, language))

    override fun close() {}

    private class TesseractRead(private val image: InputImage, private val language: String) : Callable<Text> {
        override fun call(): Text {
            val png = File.createTempFile("mlkit-text-", ".png")
            try {
                val picture = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
                picture.setRGB(0, 0, image.width, image.height, image.argb(), 0, image.width)
                ImageIO.write(picture, "png", png)
                val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                process.outputStream.close()
                val rows = process.inputStream.bufferedReader().readLines()
                val code = process.waitFor()
                if (code != 0) throw IOException("tesseract $code")
                return parse(rows)
            } finally {
                png.delete()
            }
        }

        // TSV columns: level page block par line word left top width height conf text. Level 2 opens
        // a block, level 4 a line, level 5 is a word of the current line.
        private fun parse(rows: List<String>): Text {
            val blocks = mutableListOf<MutableList<Pair<StringBuilder, Rect>>>()
            for (row in rows.drop(1)) {
                val cells = row.split('\t', limit = 12)
                if (cells.size < 12) continue
                val (left, top, width, height) = cells.subList(6, 10).map(String::toInt)
                when (cells[0]) {
                    "2" -> blocks.add(mutableListOf())
                    "4" -> blocks.lastOrNull()?.add(StringBuilder() to Rect(left, top, left + width, top + height))
                    "5" -> blocks.lastOrNull()?.lastOrNull()?.first?.let { line ->
                        val word = cells[11].trim()
                        if (word.isNotEmpty()) line.append(if (line.isEmpty() || joined(line.last()) || joined(word.first())) word else " $word")
                    }
                }
            }
            return Text(blocks.map { lines -> Text.TextBlock(lines.filter { it.first.isNotEmpty() }.map { Text.Line(it.first.toString(), it.second) }) }
                .filter { it.lines.isNotEmpty() })
        }

        // tesseract gives CJK text one character per word: those are joined without spaces, other words with one.
        private fun joined(c: Char) = Character.UnicodeScript.of(c.code) in CJK || c in '\u3000'..'\u303f' || c in '\uff00'..'\uffef'

        private companion object {
            val CJK = setOf(Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA)
        }
    }
}

/*
 * Wraps a media DataSource so a shared AtomicLong follows the absolute byte position of the last
 * open or read; every other call passes straight to the delegate.
 */
package com.weldelia.android

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.util.concurrent.atomic.AtomicLong

internal class PlaybackCursorSource(
    private val delegate: DataSource,
    private val cursor: AtomicLong,
) : DataSource by delegate {
    private var offset = 0L

    // Mirrors the current read position into cursor.
    override fun open(dataSpec: DataSpec): Long {
        offset = dataSpec.position
        cursor.set(offset)
        return delegate.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val bytes = delegate.read(buffer, offset, length)
        // End of input (-1) and empty reads leave the cursor alone.
        if (bytes > 0) {
            this.offset += bytes
            cursor.set(this.offset)
        }
        return bytes
    }
}

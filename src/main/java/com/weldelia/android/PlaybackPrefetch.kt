/*
 * Downloads media bytes ahead of a shared playback cursor through a caching data source, so they
 * land in the SimpleCache. The player reports play state and buffered time through update, and the
 * suspending run loop polls every 500 ms while idle. Each pass reads one chunk at an aligned start
 * within PREFETCH_AHEAD of the cursor, skipping bytes already cached. It moves forward only when
 * the cache shows new data; on failure it waits and retries the same start.
 */
package com.weldelia.android

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.SimpleCache
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Fills the cache in 1 MiB chunks ahead of the playback cursor while playback is well buffered.
class PlaybackPrefetch(
    val factory: DataSource.Factory,
    private val cached: DataSource.Factory,
    private val cache: SimpleCache,
    private val uri: Uri,
    private val key: String,
    private val size: Long,
    private val cursor: AtomicLong
) {
    /**
     * Written by update and read by the run loop, which may be on another thread, so it must be
     * volatile.
     */
    @Volatile private var active = false
    fun update(playing: Boolean, bufferAheadMs: Long) { active = playing && bufferAheadMs >= 10000L }
    suspend fun run() {
        var next = -1L
        var source: DataSource? = null
        val buffer = ByteArray(65536)
        try {
            while (coroutineContext.isActive) {
                val current = cursor.get()
                if (!active || current < 0L) { delay(500); continue }
                // First chunk boundary at or after the playback cursor
                val currentWindow = (current + PREFETCH_CHUNK - 1) / PREFETCH_CHUNK * PREFETCH_CHUNK
                // Resumes from the last position if it is still inside the window, otherwise
                // restarts at the boundary; a cursor of 0 stays 0, while a cursor of 1 rounds up
                // to one full chunk.
                var start = if (next in currentWindow..(current + PREFETCH_AHEAD)) next else currentWindow
                if (start >= size || start >= current + PREFETCH_AHEAD) { next = start; delay(500); continue }
                val limit = minOf(PREFETCH_CHUNK, size - start)
                val already = cache.getCachedLength(key, start, limit)
                // Moves past the cached prefix and loops again with no delay.
                if (already > 0) { next = start + already; continue }
                val spec = DataSpec.Builder().setUri(uri).setPosition(start).setLength(limit).build()
                val input = cached.createDataSource(); source = input
                try {
                    input.open(spec)
                    // For an https source, a nonzero start whose first byte is not yet cached must
                    // get back a Content-Range starting at that exact byte; otherwise the read is
                    // rejected and handled by the catch below.
                    if (uri.scheme == "https" && start > 0 && cache.getCachedLength(key, start, 1) < 1) {
                        val range = input.responseHeaders.entries.firstOrNull { it.key.equals("Content-Range", true) }
                            ?.value?.firstOrNull().orEmpty()
                        if (!range.startsWith("bytes $start-", true)) throw IOException("预取来源不支持字节范围")
                    }
                    var remaining = limit
                    // Stops early once playback is no longer well buffered.
                    while (remaining > 0 && active && coroutineContext.isActive) {
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read == C.RESULT_END_OF_INPUT) break
                        remaining -= read
                    }
                    val fetched = limit - remaining
                    input.close()
                    // Advances only if the cache really holds data at start; otherwise it retries
                    // the same start after one second.
                    if (fetched > 0 && cache.getCachedLength(key, start, fetched) > 0L) next = start + fetched
                    else { delay(1000); next = start }
                    if (remaining > 0) delay(500)
                } catch (e: Exception) {
                    // Backs off two seconds, then retries the same chunk.
                    delay(2000)
                    next = start
                }
                // Closes again in case an exception skipped the earlier close.
                runCatching { input.close() }
            }
        } catch (e: Throwable) {
            // On cancellation or any other error, releases the open source before rethrowing.
            runCatching { source?.close() }
            throw e
        }
    }
}

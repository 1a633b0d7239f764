// Stand-in for LibVLC's MediaPlayer: renders nothing. play() reads the start of the media URL (HttpURLConnection,
// or a file) and asks Debian's `ffprobe` for its length, then advances the time by the wall clock, reporting
// Playing, Paused, Stopped, EndReached and EncounteredError on the main thread.
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(libVLC: LibVLC) {
    /**
     * Only these five event types are ever posted; LibVLC also sends events such as Opening,
     * Buffering, TimeChanged and PositionChanged, which never arrive from this stub.
     */
    class Event internal constructor(val type: Int) {
        companion object {
            const val Playing = 1
            const val Paused = 2
            const val Stopped = 3
            const val EndReached = 4
            const val EncounteredError = 5
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()

    @Volatile
    private var listener: EventListener? = null
    private var state = IDLE
    // Bumped whenever the media is dropped, so a running opener/ticker thread of an earlier open ends.
    private var generation = 0
    private var wantPlay = false
    // Playback position in ms at resumedAt (System.nanoTime) while playing, the position otherwise.
    private var position = 0L
    private var resumedAt = 0L
    private var total = 0L

    var media: Media? = null
        set(value) {
            synchronized(lock) { field = value; unload() }
        }

    val time: Long get() = synchronized(lock) { current() }

    val length: Long get() = synchronized(lock) { total }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    /**
     * Nothing is drawn into the layout here, and detaching does nothing either, unlike LibVLC,
     * which renders the video into the attached views.
     */
    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) {}

    fun detachViews() {}

    fun play() {
        synchronized(lock) {
            when (state) {
                IDLE -> media?.let {
                    state = OPENING
                    wantPlay = true
                    Thread(Opener(this, it.uri, generation), "libvlc-standin").apply { isDaemon = true }.start()
                }
                OPENING -> wantPlay = true
                PAUSED -> resume()
                ENDED -> { position = 0; resume() }
            }
        }
    }

    fun pause() {
        synchronized(lock) {
            when (state) {
                OPENING -> wantPlay = false
                PLAYING -> { position = current(); state = PAUSED; post(Event.Paused) }
            }
        }
    }

    fun setTime(time: Long) {
        synchronized(lock) {
            if (total <= 0) return
            position = time.coerceIn(0, total)
            resumedAt = System.nanoTime()
            if (state == ENDED) state = PAUSED
        }
    }

    fun stop() {
        synchronized(lock) {
            if (state == RELEASED) return
            unload()
            post(Event.Stopped)
        }
    }

    fun release() {
        synchronized(lock) {
            unload()
            state = RELEASED
            listener = null
        }
    }

    private fun unload() {
        if (state != RELEASED) state = IDLE
        generation++
        position = 0
        total = 0
    }

    /**
     * The time is the wall-clock time since the last resume, capped at the ffprobe length, rather
     * than the position LibVLC takes from the decoded stream.
     */
    private fun current() = if (state == PLAYING) minOf(position + (System.nanoTime() - resumedAt) / 1_000_000, total) else position

    private fun resume() {
        resumedAt = System.nanoTime()
        state = PLAYING
        post(Event.Playing)
    }

    private fun post(type: Int) {
        main.post(Dispatch(this, Event(type)))
    }

    private class Dispatch(private val player: MediaPlayer, private val event: Event) : Runnable {
        override fun run() {
            player.listener?.onEvent(event)
        }
    }

    // Opens the media, then ticks every 250 ms until the media is dropped.
    private class Opener(private val player: MediaPlayer, private val uri: Uri, private val generation: Int) : Runnable {
        override fun run() {
            // Any media that ffprobe gives no duration for, such as a live stream, ends in
            // EncounteredError here, although LibVLC plays such streams.
            val length = try { read(); probe() } catch (error: IOException) { 0L }
            synchronized(player.lock) {
                if (player.generation != generation) return
                if (length <= 0) {
                    player.state = IDLE
                    player.post(Event.EncounteredError)
                    return
                }
                player.total = length
                if (player.wantPlay) player.resume() else player.state = PAUSED
            }
            while (true) {
                Thread.sleep(250)
                synchronized(player.lock) {
                    if (player.generation != generation) return
                    if (player.state == PLAYING && player.current() >= player.total) {
                        player.position = player.total
                        player.state = ENDED
                        player.post(Event.EndReached)
                    }
                }
            }
        }

        // Reads the first 64 KiB, as a player buffering its start would.
        private fun read() {
            val buffer = ByteArray(64 * 1024)
            if (uri.scheme == "http" || uri.scheme == "https") {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Range", "bytes=0-${buffer.size - 1}")
                    if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                    connection.inputStream.use { it.readNBytes(buffer, 0, buffer.size) }
                } finally {
                    connection.disconnect()
                }
            } else {
                File(uri.path ?: uri.toString()).inputStream().use { it.readNBytes(buffer, 0, buffer.size) }
            }
        }

        // The length in ms from `ffprobe -show_entries format=duration`, 0 when it gives none.
        private fun probe(): Long {
            val target = if (uri.scheme == "http" || uri.scheme == "https") uri.toString() else uri.path ?: uri.toString()
            val process = ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "format=duration", "-of", "csv=p=0", target)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            process.outputStream.close()
            val seconds = process.inputStream.bufferedReader().readText().trim().toDoubleOrNull()
            process.waitFor()
            return if (seconds == null) 0 else (seconds * 1000).toLong()
        }
    }

    private companion object {
        const val IDLE = 0
        const val OPENING = 1
        const val PLAYING = 2
        const val PAUSED = 3
        const val ENDED = 4
        const val RELEASED = 5
    }
}

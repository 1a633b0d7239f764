/*
 * Serves a media3 DataSource as a plain HTTP resource on the loopback interface, so a player that
 * only accepts URLs can stream it. A daemon thread accepts connections and hands each one to a
 * three-thread pool. serve handles one GET or HEAD request with at most one byte range, writes the
 * headers, then copies bytes from a fresh DataSource opened at exactly that span. A request whose
 * path does not match the random segment in url is dropped without any reply. close ends the
 * accept loop and interrupts the workers.
 */
package com.weldelia.android

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors

class CompatMediaBridge(
    private val factory: DataSource.Factory,
    private val source: Uri,
    private val size: Long,
) : AutoCloseable {
    /**
     * A zero or negative size would leave no valid byte range, so construction fails first.
     */
    init { require(size > 0) }
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    /**
     * At most three requests are served at once; further accepted sockets wait in the pool's
     * queue.
     */
    private val pool = Executors.newFixedThreadPool(3)
    /**
     * 24 random bytes become 48 hex characters, used as an unguessable path segment.
     */
    private val secret = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    private val path = "/$secret/media"
    val url = "http://127.0.0.1:${server.localPort}$path"

    init {
        Thread({
            while (!server.isClosed) {
                // accept throws once close() has closed the server socket, which ends this thread.
                val client = try { server.accept() } catch (e: Exception) { return@Thread }
                // If the pool rejects the task after shutdown, the socket is closed here so it
                // does not leak. A client that hangs up, a read that times out or a source that
                // fails to open ends only that request.
                runCatching { pool.execute { try { serve(client) } catch (e: IOException) {} } }.onFailure { client.close() }
            }
        }, "compat-media-loopback").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) {
        socket.use {
            // A client that stalls for 30 seconds makes a read throw, ending this request.
            socket.soTimeout = 30_000
            val input = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
            val firstLine = input.readLine() ?: return@use
            val requestLine = firstLine.split(' ')
            // Only an exact three-part request line with the secret path is served; anything else
            // closes the socket without a response.
            if (firstLine.length > 4096 || requestLine.size != 3 || requestLine[0] !in setOf("GET", "HEAD") ||
                requestLine[1] != path) return@use
            // The header count is capped; the last Range header wins.
            var headerRange: String? = null
            var headerCount = 0
            while (true) {
                // A request with 50 or more headers is abandoned.
                if (headerCount >= 50) return@use
                val line = input.readLine() ?: return@use
                if (line.isEmpty()) break
                if (line.length > 8192) return@use
                if (line.startsWith("Range:", ignoreCase = true)) headerRange = line.substringAfter(':').trim()
                headerCount++
            }
            // Only the single form bytes=N- or bytes=N-M is accepted, so suffix ranges such as
            // bytes=-500 or multi-range lists do not match.
            val parsedRange = headerRange?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it) }
            // A Range header that fails to parse closes the connection instead of falling back to
            // a full 200 response.
            if (headerRange != null && parsedRange == null) return@use
            val start = parsedRange?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val end = parsedRange?.groupValues?.get(2)
                ?.takeIf(String::isNotEmpty)?.toLongOrNull()?.coerceAtMost(size - 1) ?: size - 1
            // Rejects a start at or past size (bytes=1000- with size 1000) and reversed ranges
            // such as bytes=500-100.
            if (start !in 0 until size || end < start) return@use
            // Inclusive bounds: bytes=100-999 gives length 900 and Content-Range bytes
            // 100-999/1000.
            val length = end - start + 1
            val output = socket.getOutputStream()
            output.write(buildString {
                append("HTTP/1.1 ${if (parsedRange == null) "200 OK" else "206 Partial Content"}\r\n")
                append("Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\n")
                append("Content-Length: $length\r\n")
                if (parsedRange != null) append("Content-Range: bytes $start-$end/$size\r\n")
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.US_ASCII))
            // HEAD gets the same headers, including Content-Length, but the source is never
            // opened.
            if (requestLine[0] == "HEAD") return@use
            val reader = factory.createDataSource()
            try {
                // The DataSpec asks the source for exactly the byte span announced in the headers.
                reader.open(DataSpec.Builder().setUri(source).setPosition(start).setLength(length).build())
                val buffer = ByteArray(64 * 1024)
                var remaining = length
                while (remaining > 0) {
                    // Each read asks for at most 64 KiB or the bytes still owed, whichever is
                    // smaller.
                    val read = reader.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // A negative count means the source has ended; the loop stops even if fewer
                    // than length bytes were written.
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    remaining -= read
                }
            } finally { reader.close() }
        }
    }

    /**
     * Closing the server first stops new connections; shutdownNow then interrupts requests already
     * running.
     */
    override fun close() {
        server.close()
        pool.shutdownNow()
    }
}

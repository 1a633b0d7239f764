/*
 * Serves one SMB file over HTTP on a loopback socket whose request path carries a random secret. A
 * daemon thread accepts connections and hands each one to a three-thread pool. Each handler reads
 * a GET or HEAD request, checks the path, and applies an optional single byte range. It then
 * writes the response headers and, for GET, opens its own SmbDataSource limited to that range and
 * copies it to the socket. close() stops accepting and interrupts handlers that are still running.
 */
package com.weldelia.android

import androidx.media3.datasource.DataSpec
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors

/**
 * Serves one SMB file to ExoPlayer through a randomized loopback URL. Only the active
 * playback request keeps an authenticated SMB session and file handle open.
 */
class SmbAudioBridge(
    source: SourceConnection,
    file: SourceFile
) : AutoCloseable {
    /**
     * Each of the 24 random bytes becomes two hex digits, giving a 48-character path segment that
     * only holders of url know.
     */
    private val secret = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private val path = "/$secret/media"
    /**
     * Port 0 lets the system choose a free port, and the backlog is 4. The socket is bound only to
     * 127.0.0.1.
     */
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newFixedThreadPool(3)
    val url: String = "http://127.0.0.1:${server.localPort}$path"

    init {
        Thread({
            while (!server.isClosed) {
                val connection = try {
                    server.accept()
                } catch (_: Exception) {
                    // accept throws once close() has closed the server socket, which ends this
                    // loop.
                    return@Thread
                }
                // After shutdownNow the pool rejects new tasks, so the socket is closed here
                // because no handler will own it.
                runCatching { pool.execute { handle(connection, source, file) } }
                    .onFailure { connection.close() }
            }
        }, "smb-audio-loopback").apply { isDaemon = true }.start()
    }

    private fun handle(connection: Socket, source: SourceConnection, file: SourceFile) {
        connection.use { socket ->
            socket.soTimeout = 30_000
            val input = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
            val request = input.readLine() ?: return
            if (request.length > 4096) return
            val requestParts = request.split(' ')
            // The request line must have at least three space-separated parts, the exact secret
            // path and GET or HEAD. Otherwise the socket closes with no response.
            if (requestParts.size < 3 || requestParts[1] != path || requestParts[0] !in setOf("GET", "HEAD")) return

            var rangeHeader: String? = null
            var headerCount = 0
            while (true) {
                // Allows at most 49 header lines before the blank line that ends the headers.
                if (++headerCount > 50) return
                val line = input.readLine() ?: return
                if (line.isEmpty()) break
                if (line.length > 8192) return
                if (line.startsWith("Range:", ignoreCase = true)) rangeHeader = line.substringAfter(':').trim()
            }

            // Only "bytes=first-last" and "bytes=first-" are accepted, and any other Range value
            // drops the connection. For example, "bytes=100-" on a 1000-byte file gives first 100,
            // last 999 and length 900.
            val range = rangeHeader?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it) }
            if (rangeHeader != null && range == null) return
            val first = range?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            if (first >= file.size || first < 0L) return
            // An empty or too-large end is clamped to file.size - 1.
            val last = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }
                ?.toLongOrNull()
                ?.coerceAtMost(file.size - 1)
                ?: (file.size - 1)
            if (last < first) return
            val output = socket.getOutputStream()
            val length = last - first + 1
            // Any Range header yields 206, even one that covers the whole file.
            val status = when {
                rangeHeader == null -> "200 OK"
                else -> "206 Partial Content"
            }
            output.write(
                buildString {
                    append("HTTP/1.1 $status\r\n")
                    append("Content-Type: application/octet-stream\r\n")
                    append("Accept-Ranges: bytes\r\n")
                    append("Content-Length: $length\r\n")
                    if (rangeHeader != null) append("Content-Range: bytes $first-$last/${file.size}\r\n")
                    append("Connection: close\r\n\r\n")
                }.toByteArray(Charsets.US_ASCII)
            )
            // HEAD gets headers only and opens no SMB session.
            if (requestParts[0] == "HEAD") return

            // Each request opens its own SMB session for exactly length bytes, and the finally
            // block releases it.
            val smb = SmbDataSource(source, file)
            try {
                smb.open(
                    DataSpec.Builder()
                        .setUri(SmbSource.playbackUri(source, file))
                        .setPosition(first)
                        .setLength(length)
                        .build()
                )
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val count = smb.read(buffer, 0, buffer.size)
                    // RESULT_END_OF_INPUT is negative, so this check also ends the copy.
                    if (count <= 0) break
                    output.write(buffer, 0, count)
                }
            } finally {
                smb.close()
            }
        }
    }

    override fun close() {
        server.close()
        pool.shutdownNow()
    }
}

/*
 * Keeps a map from code to cover URL in sync with a remote change feed, and saves the map with a
 * cursor to a JSON file so a restart resumes from the last applied change. The constructor loads
 * the file. catchUp pages through changes after the cursor under a mutex and validates each item
 * before it saves and publishes the new map on urls. start runs a loop that catches up, opens a
 * WebSocket whose events trigger more catch-ups, and reconnects with backoff; stop cancels the
 * loop and the socket.
 */
package com.weldelia.android

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class CoverUpdates(context: Context) {
    private val base = "https://player-metadata.example"
    private val file = File(context.noBackupFilesDir, "cover-updates.json")
    /**
     * SupervisorJob keeps one failed child, such as a listener-launched catch-up, from cancelling
     * the reconnect loop.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    /**
     * Highest applied sequence number; 0 means nothing has been applied yet.
     */
    private var cursor = 0L
    private var socket: WebSocket? = null
    internal var job: Job? = null
    val urls = MutableStateFlow<Map<String, String>>(emptyMap())

    init {
        load()
    }

    /**
     * Example: "AB12-0042X" is 2 to 16 uppercase letters or digits, a dash, 2 to 8 digits and an
     * optional trailing letter.
     */
    private fun validCode(value: String) = Regex("[A-Z0-9]{2,16}-[0-9]{2,8}[A-Z]?").matches(value)

    private fun validURL(raw: String): Boolean {
        val url = runCatching { URL(raw) }.getOrNull() ?: return false
        return url.protocol == "https" &&
            url.host == "player-metadata.example" &&
            url.userInfo == null && url.query == null && url.ref == null &&
            url.path.matches(Regex("/covers/[a-f0-9]{64}\\.(jpg|png|webp)"))
    }

    /**
     * A single bad entry or parse error discards the whole file, resetting to an empty map and
     * cursor 0, so the next catchUp refetches from the start.
     */
    private fun load() = runCatching {
        if (!file.exists()) return@runCatching
        val envelope = JSONObject(file.readText())
        val inputURLs = envelope.getJSONObject("urls")
        val loaded = linkedMapOf<String, String>()
        inputURLs.keys().forEach { code -> loaded[code] = inputURLs.getString(code) }
        require(envelope.getLong("cursor") >= 0L)
        require(loaded.all { (code, coverURL) -> validCode(code) && validURL(coverURL) })
        cursor = envelope.getLong("cursor")
        urls.value = loaded
    }.onFailure {
        cursor = 0L
        urls.value = emptyMap()
    }

    /**
     * Writes a sibling .tmp file, syncs it to disk, then renames it over the real file, so readers
     * see the old or the new contents and never a partial write. A failed rename throws.
     */
    private fun save(nextCursor: Long, next: Map<String, String>) {
        val text = JSONObject().put("cursor", nextCursor).put("urls", JSONObject(next)).toString()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(text.toByteArray())
            output.fd.sync()
        }
        check(temporary.renameTo(file))
    }

    /**
     * The mutex serialises callers from the loop, the ping timer and the listener, so no two pages
     * update cursor and urls at once.
     */
    suspend fun catchUp() = mutex.withLock {
        while (true) {
            val response = ProviderHttp.request(URL("$base/v1/covers/changes?after=$cursor"), maxBytes = 512 * 1024)
            if (response.status != 200) throw SourceException("封面更新服务不可用")
            val body = response.json()
            val items = body.getJSONArray("items")
            val hasMore = body.getBoolean("hasMore")
            // Paging is rejected if hasMore is set on an empty page, because the same cursor would
            // be requested again forever.
            if (items.length() > 500 || (hasMore && items.length() == 0)) {
                throw SourceException("封面更新格式无效")
            }
            var nextCursor = cursor
            // Changes go into a copy, so a bad item anywhere in the page leaves cursor, file and
            // urls unchanged.
            val staged = urls.value.toMutableMap()
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val sequence = item.getLong("sequence")
                val code = item.getString("code")
                val coverURL = item.getString("coverURL")
                // Sequences must strictly increase: with cursor 10, items 11, 14 and 15 give
                // nextCursor 15, but a repeated 14 throws.
                if (sequence <= nextCursor || !validCode(code) || !validURL(coverURL)) {
                    throw SourceException("封面更新格式无效")
                }
                staged[code] = coverURL
                nextCursor = sequence
            }
            // The reported cursor must equal the last item's sequence, or the old cursor if the
            // page is empty.
            if (body.getLong("cursor") != nextCursor) throw SourceException("封面更新游标无效")
            if (nextCursor > cursor) {
                // The file is written before memory changes, so a failed write leaves memory
                // matching the file.
                save(nextCursor, staged)
                cursor = nextCursor
                urls.value = staged
            }
            if (!hasMore) return@withLock
        }
    }

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            var backoff = 1L
            try {
                while (true) {
                    try {
                        catchUp()
                        val closed = CompletableDeferred<Unit>()
                        socket = client.newWebSocket(
                            Request.Builder()
                                .url(base.replace("https:", "wss:") + "/v1/covers/events")
                                .header("User-Agent", "M1Player/1.0")
                                .build(),
                            object : WebSocketListener() {
                                override fun onMessage(webSocket: WebSocket, text: String) {
                                    if (text == "pong") return
                                    val type = runCatching { JSONObject(text).getString("type") }.getOrNull()
                                    // Any other message, including text that is not valid JSON,
                                    // ends this connection and causes a reconnect.
                                    if (type != "ready" && type != "covers_changed") {
                                        closed.complete(Unit)
                                        return
                                    }
                                    // job is checked before and inside the launch, so messages
                                    // after stop start no catch-up. Errors are ignored here.
                                    if (job?.isActive == true) scope.launch {
                                        if (job?.isActive == true) runCatching { catchUp() }
                                    }
                                }

                                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                                    closed.complete(Unit)
                                }

                                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                                    closed.complete(Unit)
                                }
                            }
                        )
                        backoff = 1L
                        var pings = 0
                        while (!closed.isCompleted) {
                            delay(25_000)
                            if (socket?.send("ping") != true) break
                            // Twelve pings of 25 seconds each make the full catch-up run about
                            // every five minutes.
                            pings++
                            // Periodic full catch-up in case an event was missed
                            if (pings % 12 == 0) catchUp()
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so stop ends the loop. Any other failure falls
                        // through to a reconnect.
                        throw error
                    } catch (_: Exception) {
                    }
                    socket?.cancel()
                    socket = null
                    // Waits of 1, 2, 4, 8 and 16 seconds follow, then 30 seconds for every later
                    // attempt.
                    delay(1000 * backoff)
                    backoff = minOf(backoff * 2, 30L)
                }
            } finally {
                // Runs on cancellation too, so the socket closes whenever the job ends.
                socket?.cancel()
                socket = null
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        socket?.cancel()
        socket = null
    }

}

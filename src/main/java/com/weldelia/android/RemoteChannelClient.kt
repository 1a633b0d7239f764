/*
 * Keeps one authenticated WebSocket open while the account store has both a token and an account
 * id, and turns the server's JSON events into calls to wake with a provider name. start launches a
 * loop that opens a socket, makes it current and polls once a second until the socket closes or
 * the token or account changes. The loop then tears the socket down and retries after a growing
 * delay. The socket field marks the current connection, so callbacks from stale sockets are
 * ignored. connected turns true only after a "ready" event.
 */
package com.weldelia.android

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RemoteChannelClient(private val account: AccountStore, private val wake: (String) -> Unit) {
    /**
     * Redirects are not followed, and the 25-second pings let OkHttp detect a dead peer, which
     * arrives as onFailure.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).pingInterval(25, TimeUnit.SECONDS).build()
    private val endpoint = "https://m1player-commerce.example".replaceFirst("https://", "wss://") + "/v1/channel"

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    var connected = false
        private set
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // A second call while the loop is running does nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            // The backoff runs 1, 2, 4, 8, 16 and then 30 seconds, and a "ready" event resets it
            // to 1.
            var retrySeconds = 1L
            while (isActive) {
                val token = account.token()
                val accountId = account.account.value?.id
                // Missing credentials are rechecked every second without growing the backoff.
                if (token == null || accountId == null) {
                    delay(1_000)
                    continue
                }
                // Either onFailure or onClosed completes this, and completing it a second time has
                // no effect.
                val closed = CompletableDeferred<Unit>()
                var attemptSocket: WebSocket? = null
                try {
                    attemptSocket = client.newWebSocket(Request.Builder().url(endpoint).header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            when (event(text)) {
                                "ready" -> {
                                    if (socket !== webSocket) return
                                    connected = true
                                    retrySeconds = 1
                                    // 连接就绪后唤醒两个提供方做一次全量确认。
                                    wake("115")
                                    wake("pikpak")
                                }
                                "115", "pikpak" -> if (socket === webSocket) wake(event(text).orEmpty())
                            }
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            closed.complete(Unit)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            closed.complete(Unit)
                        }
                    })
                    socket = attemptSocket
                    // Because of this one-second poll, a token or account switch ends the
                    // connection within about a second.
                    while (isActive && !closed.isCompleted && account.token() == token && account.account.value?.id == accountId) delay(1_000)
                } finally {
                    // 连接关闭、token 或账号变化、协程取消时都结束本次连接。
                    attemptSocket?.cancel()
                    // If stop already cleared socket, this cleanup neither resets state nor wakes
                    // the providers.
                    if (socket === attemptSocket) {
                        connected = false
                        socket = null
                        // 仅当前连接断开时重置状态并唤醒两个提供方。
                        wake("115")
                        wake("pikpak")
                    }
                }
                // The delay applies after clean closes too.
                delay(retrySeconds * 1_000)
                retrySeconds = (retrySeconds * 2).coerceAtMost(30)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        socket?.cancel()
        socket = null
        connected = false
    }

    companion object {
        /**
         * For example, {"type":"jobs_changed","provider":"115"} yields "115", any other provider
         * yields null, and type "ready" yields "ready".
         */
        internal fun event(text: String): String? =
            try {
                val value = JSONObject(text)
                val type = value.optString("type")
                if (type == "ready") "ready"
                else if (type == "jobs_changed") value.optString("provider").takeIf { it == "115" || it == "pikpak" }
                else null
            } catch (_: Throwable) {
                // 解析失败时忽略该事件。
                null
            }
    }
}

/*
 * Sends one blocking HTTPS request through a single shared OkHttp client and returns status,
 * headers and a size-capped body as HttpReply.
 */
package com.weldelia.android

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ProviderHttp {
    /**
     * Redirects are not followed, so a 3xx reply comes back to the caller as is, Location header
     * included, instead of being chased to another address.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    fun request(
        url: URL,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        maxBytes: Int = 16 * 1024 * 1024,
    ): HttpReply {
        // Only plain HTTPS addresses without embedded credentials are accepted
        require(url.protocol == "https" && url.userInfo == null) { "无效的 HTTPS 地址" }
        val request = Request.Builder().url(url).apply {
            // Caller headers are applied after this one, and header() replaces existing values, so
            // a supplied User-Agent wins.
            header("User-Agent", "M1Player/1.0")
            headers.forEach { (name, value) -> header(name, value) }
            // The body's media type is taken from the Content-Type entry in headers, or left unset
            // if it is absent or unparsable.
            method(method, body?.toRequestBody(headers["Content-Type"]?.toMediaTypeOrNull()))
        }.build()
        // execute blocks, so callers must stay off Android's main thread; use closes the response
        // even when the size check throws.
        return client.newCall(request).execute().use { response ->
            // Read the body in chunks, aborting once it exceeds maxBytes
            val bytes = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so a body of exactly maxBytes passes and one more
                    // byte throws; with the default, 16,777,216 bytes is the limit.
                    if (output.size() + read > maxBytes) throw SourceException("来源响应过大")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            HttpReply(response.code, response.headers.toMultimap(), bytes)
        }
    }
}

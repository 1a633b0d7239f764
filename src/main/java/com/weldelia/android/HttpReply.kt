/*
 * Holds a finished HTTP response's status, headers and raw body. It decodes the body on demand,
 * either as UTF-8 text or as a JSON object built from that text.
 */
package com.weldelia.android

import org.json.JSONException
import org.json.JSONObject

data class HttpReply(val status: Int, val headers: Map<String, List<String>>, val body: ByteArray) {
    // 按名称（不区分大小写）取该响应头的第一个值。
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /**
     * Bytes that are not valid UTF-8 become replacement characters instead of raising an error.
     */
    fun text(): String = body.toString(Charsets.UTF_8)

    // body 不是合法 JSON 时抛出 JSONException。
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject(text())
}

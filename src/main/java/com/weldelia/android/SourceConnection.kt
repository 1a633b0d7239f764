/*
 * Holds one configured source, with its provider, credentials and SMB-style host, share, root and
 * port, and converts it to and from a JSONObject.
 */
package com.weldelia.android

import org.json.JSONException
import org.json.JSONObject

data class SourceConnection(
    val id: String,
    val provider: String,
    val name: String,
    val username: String = "",
    val password: String = "",
    val cookie: String = "",
    val host: String = "",
    val share: String = "",
    val root: String = "/",
    val port: Int = 445,
    val domain: String = ""
) {
    /**
     * Every field is written, so from(json()) gives back an equal instance.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("provider", provider)
        .put("name", name)
        .put("username", username)
        .put("password", password)
        .put("cookie", cookie)
        .put("host", host)
        .put("share", share)
        .put("root", root)
        .put("port", port)
        .put("domain", domain)

    companion object {
        // getString throws when id, provider or name is missing. The other keys fall back to the
        // constructor defaults: empty text, root "/" and port 445.
        @Throws(JSONException::class)
        fun from(value: JSONObject): SourceConnection = SourceConnection(
            id = value.getString("id"),
            provider = value.getString("provider"),
            name = value.getString("name"),
            username = value.optString("username"),
            password = value.optString("password"),
            cookie = value.optString("cookie"),
            host = value.optString("host"),
            share = value.optString("share"),
            root = value.optString("root", "/"),
            port = value.optInt("port", 445),
            domain = value.optString("domain")
        )
    }
}

package com.weldelia.android

import java.net.URI
import java.util.Base64

/**
 * The content of the browser pairing QR code:
 * `https://m1player-commerce.example/pair?id=<pairing id>&key=<AES key>`, where the key is 16, 24
 * or 32 bytes in base64url (padding optional). The id is sent back with the approval and the key
 * seals the configuration for that browser.
 */
class BrowserPairLink(val id: String, val key: ByteArray) {
    companion object {
        fun parse(raw: String): BrowserPairLink? {
            val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
            if (uri.scheme != "https" || uri.host != "m1player-commerce.example" || uri.path != "/pair") return null
            val query = uri.rawQuery?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") } ?: return null
            val id = query["id"]?.takeIf { it.isNotBlank() } ?: return null
            val key = runCatching { Base64.getUrlDecoder().decode(query["key"].orEmpty()) }.getOrNull() ?: return null
            if (key.size !in setOf(16, 24, 32)) return null
            return BrowserPairLink(id, key)
        }
    }
}

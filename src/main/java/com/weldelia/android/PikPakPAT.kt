/*
 * Holds a PikPak bearer token with its subject, audience, expiry and a random device ID. parse
 * builds one from pasted text using the JWT payload, json and from round-trip it under the same
 * keys, and accountID hashes the subject.
 */
package com.weldelia.android

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

data class PikPakPAT(
    val token: String,
    val subject: String,
    val audience: String,
    val expiresAt: Long,
    val deviceID: String,
) {
    val accountID: String get() = "pikpak|$subject".sha256()

    fun json(): JSONObject = JSONObject()
        .put("token", token)
        .put("subject", subject)
        .put("audience", audience)
        .put("expiresAt", expiresAt)
        .put("deviceID", deviceID)

    companion object {
        fun from(value: JSONObject) = PikPakPAT(
            value.getString("token"),
            value.getString("subject"),
            value.getString("audience"),
            value.getLong("expiresAt"),
            value.getString("deviceID"),
        )

        fun parse(input: String): PikPakPAT {
            val token = input.trim().let {
                // "Authorization: Bearer a.b.c" becomes "a.b.c"; either prefix may be absent and
                // case is ignored.
                val stripped = if (it.startsWith("Authorization:", ignoreCase = true)) it.substringAfter(':').trim() else it
                if (stripped.startsWith("Bearer ", ignoreCase = true)) stripped.drop(7).trim() else stripped
            }
            require(token.length < 16000 && token.split('.').size == 3 && token.none { it.isISOControl() }) { "" }
            val payload = runCatching {
                // Bad base64 or a payload that is not JSON both surface as
                // IllegalArgumentException.
                JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8))
            }.getOrElse { throw IllegalArgumentException("") }
            val subject = payload.optString("sub")
            val audience = payload.optString("aud")
            val expiresAt = payload.optLong("exp")
            require(subject.isNotBlank() && audience.isNotBlank() && expiresAt > System.currentTimeMillis() / 1000) { "" }
            // The first present claim among scope, scopes and scp is used; a missing claim passes,
            // but a value that is neither array nor string yields an empty list and fails the
            // cloud_download check.
            val scope = payload.opt("scope") ?: payload.opt("scopes") ?: payload.opt("scp")
            val scopes = when (scope) {
                is JSONArray -> (0 until scope.length()).map(scope::optString)
                is String -> scope.split(Regex(" "))
                else -> emptyList()
            }
            require(scope == null || "cloud_download" in scopes) { "" }
            // A fresh random device ID is made on each parse, so parsing the same token twice
            // gives two different values.
            return PikPakPAT(token, subject, audience, expiresAt, UUID.randomUUID().toString().replace("-", "").lowercase())
        }
    }
}

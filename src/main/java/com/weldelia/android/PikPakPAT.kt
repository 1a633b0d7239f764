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
            val softened = input.trim().let {
                val stripped = if (it.startsWith("Authorization:", ignoreCase = true)) it.substringAfter(':').trim() else it
                if (stripped.startsWith("Bearer ", ignoreCase = true)) stripped.drop(7).trim() else stripped
            }
            require(softened.length < 16000 && softened.split(*charArrayOf('.')).size == 3 && softened.none { it.isISOControl() }) { "" }
            val payload = runCatching {
                val json = JSONObject(String(Base64.getUrlDecoder().decode(softened.split(*charArrayOf('.'))[1]), Charsets.UTF_8))
                json
            }.getOrElse { throw IllegalArgumentException("") }
            val subject = payload.optString("sub")
            val audience = payload.optString("aud")
            val expiresAt = payload.optLong("exp")
            require(subject.isNotBlank() && audience.isNotBlank() && expiresAt > System.currentTimeMillis() / 1000) { "" }
            val scope = payload.opt("scope") ?: payload.opt("scopes") ?: payload.opt("scp")
            val scopes = when (scope) {
                is JSONArray -> (0 until scope.length()).map(scope::optString)
                is String -> scope.split(Regex(" "))
                else -> emptyList()
            }
            require(scope == null || "cloud_download" in scopes) { "" }
            return PikPakPAT(softened, subject, audience, expiresAt, UUID.randomUUID().toString().replace("-", "").lowercase())
        }
    }
}

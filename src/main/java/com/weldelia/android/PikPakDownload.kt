/*
 * Calls the PikPak drive API: validate probes the about endpoint and addOffline submits a magnet
 * link as an offline download. Both go through request, which refuses an expired token before any
 * network call and turns the status and JSON error field into RemoteSubmitException reasons or
 * SourceException.
 */
package com.weldelia.android

import org.json.JSONObject
import java.net.URL

internal object PikPakDownload {
    fun validate(pat: PikPakPAT) {
        request("/drive/v1/about", pat)
    }

    fun addOffline(magnet: String, pat: PikPakPAT): String {
        // The whole string must match, so magnets with extra parameters or uppercase hex fail with
        // IllegalArgumentException.
        require(magnet.matches(Regex("magnet:\\?xt=urn:btih:[a-f0-9]{40}")))
        val response = request(
            "/drive/v1/files",
            pat,
            JSONObject()
                .put("kind", "drive#file")
                .put("name", magnet)
                .put("upload_type", "UPLOAD_TYPE_URL")
                .put("url", JSONObject().put("url", magnet))
                .put("folder_type", "DOWNLOAD")
                .put("parent_id", ""),
        )
        val task = response.optJSONObject("task")
        val file = response.optJSONObject("file")
        if (task?.optString("phase") == "PHASE_TYPE_ERROR") throw RemoteSubmitException("rejected", "")
        // A non-blank id on either the task or the file counts as accepted; with neither, the call
        // throws SourceException.
        if (!task?.optString("id").isNullOrBlank() || !file?.optString("id").isNullOrBlank()) return "accepted"
        throw SourceException("")
    }

    fun request(path: String, pat: PikPakPAT, body: JSONObject? = null): JSONObject {
        // expiresAt holds seconds, so the millisecond clock is divided by 1000 before comparing.
        if (pat.expiresAt <= System.currentTimeMillis() / 1000) throw RemoteSubmitException("login", "")
        val response = ProviderHttp.request(
            URL("https://api-drive.mypikpak.com" + path),
            if (body == null) "GET" else "POST",
            mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json",
                "Authorization" to "Bearer ${pat.token}",
                "X-Client-ID" to pat.audience,
                "X-Device-ID" to pat.deviceID,
            ),
            body?.toString()?.toByteArray(),
            256 * 1024,
        )
        val json = runCatching { response.json() }.getOrElse { throw SourceException("") }
        val error = json.optString("error")
        // Order matters: status 400 with an error containing captcha is a verification failure,
        // status 500 with any error is rejected, and 500 with no error falls through to
        // SourceException.
        if (response.status == 401 || error == "unauthenticated") throw RemoteSubmitException("login", "")
        if (response.status == 403 || error == "permission_denied" || error == "insufficient_scope") throw RemoteSubmitException("rejected", "")
        if (error.contains("captcha") || error.contains("verification")) throw RemoteSubmitException("verification", "")
        if (response.status in 400..499 || error.isNotBlank()) throw RemoteSubmitException("rejected", "")
        if (response.status !in 200..299) throw SourceException("")
        return json
    }
}

/*
 * Cloud115 is a SourceAdapter for the 115 web APIs. It handles QR-code login, reading watch
 * progress and starred files, submitting magnet offline tasks, paging through the video inventory,
 * and resolving playback links. Login runs in order: newTicket produces the QR link, ticketStatus
 * is polled with that ticket, and completeLogin turns it into a SourceConnection that holds the
 * cookie header. Every other method sends that cookie. Most requests go through call, which builds
 * the URL and form and turns HTTP or state failures into SourceException. scanPage keeps its
 * paging state in a JSON cursor string that it both produces and reads back.
 */
package com.weldelia.android

import android.net.Uri
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object Cloud115 : SourceAdapter {
    /**
     * Sends a GET when form is null and a url-encoded POST otherwise. It returns the parsed JSON
     * only when the HTTP status is 2xx and the body's state counts as accepted.
     */
    private fun call(
        host: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        form: Map<String, String>? = null,
        cookie: String? = null
    ): JSONObject {
        // A cookie may only go to webapi.115.com. Passing one with the qrcodeapi or passportapi
        // host fails require with IllegalArgumentException.
        require(cookie == null || host == "webapi.115.com")
        val builder = Uri.Builder().scheme("https").authority(host).path(path)
        // Keys are appended in sorted order, so the same map always yields the same URL.
        query.toSortedMap().forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        // Sorted pairs are Uri-encoded and joined with &. For example, {app=web, account=42}
        // becomes account=42&app=web.
        val body = form?.toSortedMap()?.entries?.joinToString("&") {
            "${Uri.encode(it.key)}=${Uri.encode(it.value)}"
        }?.toByteArray(StandardCharsets.UTF_8)
        val headers = mutableMapOf("Accept" to "application/json", "User-Agent" to agent)
        if (cookie != null) {
            headers["Cookie"] = cookie
            headers["Referer"] = "https://115.com/"
        }
        if (body != null) headers["Content-Type"] = "application/x-www-form-urlencoded"
        val response = ProviderHttp.request(
            URL(builder.build().toString()),
            if (body == null) "GET" else "POST",
            headers,
            body
        )
        if (response.status !in 200..299) {
            throw SourceException("115 请求失败（HTTP ${response.status}）")
        }
        val value = response.json()
        // Only boolean true, integer 1 or string "1" count as success. A missing or other state is
        // a failure.
        val accepted = when (value.opt("state")) {
            true, 1, "1" -> true
            else -> false
        }
        if (!accepted) {
            // The code is read from errno, then errNo, then code, and falls back to 0 when none is
            // present. In that case the message shows (0).
            val code = value.optInt("errno", value.optInt("errNo", value.optInt("code")))
            throw SourceException(
                when (code) {
                    99, 401 -> "115 登录已失效，请重新连接"
                    911 -> "请先在 115 官方 App 完成账号验证"
                    990001 -> "115 登录已失效，请重新连接"
                    else -> "115 未完成请求（$code）"
                }
            )
        }
        return value
    }

    fun newTicket(): Cloud115Ticket {
        // getString throws JSONException if uid, qrcode, time or sign is missing from the token
        // data.
        val data = call("qrcodeapi.115.com", "/api/1.0/web/1.0/token/").getJSONObject("data")
        val uid = data.getString("uid")
        val qrcode = data.getString("qrcode")
        val qr = URI(qrcode)
        // The QR link must be on host 115.com with path /scan/dg- followed by the returned uid,
        // and must have no user info. For example, uid abc requires the path /scan/dg-abc.
        if (qr.host != "115.com" || qr.path != "/scan/dg-$uid" || qr.userInfo != null) {
            throw SourceException("115 返回的二维码地址无效")
        }
        return Cloud115Ticket(uid, data.getString("time"), data.getString("sign"), qrcode)
    }

    /**
     * Echoes the ticket's uid, time and sign back and returns the raw status integer. Interpreting
     * that status is left to the caller.
     */
    fun ticketStatus(ticket: Cloud115Ticket): Int =
        call(
            "qrcodeapi.115.com",
            "/get/status/",
            mapOf("uid" to ticket.uid, "time" to ticket.time, "sign" to ticket.sign)
        ).getJSONObject("data").getInt("status")

    fun completeLogin(ticket: Cloud115Ticket): SourceConnection {
        val cookie = call(
            "passportapi.115.com",
            "/app/1.0/web/1.0/login/qrcode/",
            form = mapOf("account" to ticket.uid, "app" to "web")
        ).getJSONObject("data").getJSONObject("cookie")
        // UID, CID and SEID must be non-blank. KID is optional and is added only when present.
        val keys = listOf("UID", "CID", "SEID", "KID")
        keys.take(3).forEach { key ->
            if (cookie.optString(key).isBlank()) throw SourceException("115 登录凭据不完整")
        }
        // Joins present keys in list order, for example "UID=1_x; CID=c; SEID=s".
        val header = keys.filter(cookie::has).joinToString("; ") { "$it=${cookie.getString(it)}" }
        // The account is the UID part before the first underscore; for example, 123_A1 gives 123.
        // The connection id is sha256 of that account.
        val account = cookie.getString("UID").substringBefore('_')
        return SourceConnection(sha256(account), "115", "115", "", "", header)
    }

    fun accountActivity(source: SourceConnection): SourceAccountActivity {
        require(source.provider == "115")
        // Reads only the first 200 history entries, starting at offset 0.
        val history = call(
            "webapi.115.com",
            "/history/list",
            mapOf("offset" to "0", "limit" to "200", "type" to "3"),
            cookie = source.cookie
        ).getJSONObject("data").getJSONArray("list")
        val progress = mutableMapOf<String, Pair<Long, Long>>()
        for (index in 0 until history.length()) {
            val item = history.getJSONObject(index)
            val fid = item.optString("file_id")
            // A missing field defaults to "0". A non-numeric value skips the entry.
            val duration = item.optString("play_long", "0").toDoubleOrNull() ?: continue
            val current = item.optString("current_time", "0").toDoubleOrNull() ?: continue
            if (fid.isBlank() || !duration.isFinite() || !current.isFinite() || duration < 0 || current < 0) {
                continue
            }
            // played_end 1 marks the entry as fully watched, so the position becomes the duration.
            // For example, play_long 1500.5 and current_time 300 with played_end 0 give (300000,
            // 1500500). A repeated file_id overwrites the earlier entry.
            val seconds = if (item.optInt("played_end") == 1) duration else current
            progress[fid] = (seconds * 1_000).toLong() to (duration * 1_000).toLong()
        }
        val starred = mutableSetOf<String>()
        var offset = 0
        // Reads at most 100 pages of 200, so up to 20000 starred files, before giving up.
        repeat(100) {
            val body = call(
                "webapi.115.com",
                "/files",
                mapOf(
                    "aid" to "1",
                    "cid" to "0",
                    "offset" to offset.toString(),
                    "limit" to "200",
                    "show_dir" to "0",
                    "cur" to "0",
                    "type" to "4",
                    "star" to "1",
                    "format" to "json"
                ),
                cookie = source.cookie
            )
            val total = body.getInt("count")
            val data = body.getJSONArray("data")
            (0 until data.length()).mapNotNullTo(starred) {
                data.getJSONObject(it).optString("fid").takeIf(String::isNotBlank)
            }
            offset += data.length()
            // Checked before the empty-page test, so a count of 0 with an empty first page returns
            // an empty set.
            if (offset >= total) {
                return SourceAccountActivity(starred, progress)
            }
            // An empty page before count is reached would otherwise loop without progress.
            if (data.length() == 0) throw SourceException("115 星标清单不完整")
        }
        throw SourceException("115 星标清单过大，已保留上次记录")
    }

    fun addOffline(magnet: String, source: SourceConnection): String {
        // The magnet must be exactly a 40-character lowercase-hex btih with nothing after it.
        // Uppercase hex or extra parameters fail require.
        require(source.provider == "115" && magnet.matches(Regex("magnet:\\?xt=urn:btih:[a-f0-9]{40}")))
        val body = "ac=add_task_url&url=${Uri.encode(magnet)}".toByteArray(StandardCharsets.UTF_8)
        // Bypasses call so that failures map to RemoteSubmitException kinds (login, verification,
        // rejected) and a duplicate counts as a result rather than an error.
        val response = ProviderHttp.request(
            URL("https://clouddownload.115.com/web/"),
            "POST",
            mapOf(
                "Accept" to "application/json",
                "User-Agent" to agent,
                "Cookie" to source.cookie,
                "Referer" to "https://115.com/",
                "Content-Type" to "application/x-www-form-urlencoded"
            ),
            body,
            256 * 1024
        )
        if (response.status == 401 || response.status == 403) {
            throw RemoteSubmitException("login", "115 登录已失效")
        }
        if (response.status !in 200..299) {
            throw SourceException("115 提交结果待确认（HTTP ${response.status}）")
        }
        // An unparseable body throws SourceException instead of RemoteSubmitException, leaving the
        // submission outcome unconfirmed.
        val value = runCatching { response.json() }
            .getOrElse { throw SourceException("115 提交结果待确认") }
        // Returns "accepted", or "duplicate" for code 10008. Every other code throws.
        if (value.opt("state") in listOf(true, 1, "1")) return "accepted"
        val code = value.optInt("errno", value.optInt("errNo", value.optInt("code")))
        return when (code) {
            10008 -> "duplicate"
            99, 401, 990001 -> throw RemoteSubmitException("login", "115 登录已失效")
            911 -> throw RemoteSubmitException("verification", "请先在 115 官方 App 完成账号验证")
            else -> throw RemoteSubmitException("rejected", "115 拒绝了离线任务（$code）")
        }
    }

    override suspend fun scanPage(source: SourceConnection, cursor: String?): ScanPage {
        // A null cursor starts a full scan at offset 0. Incremental mode applies only when the
        // cursor says so: it fetches 200 per page, newest user_utime first. Otherwise it fetches
        // 1000 per page in ascending file name order.
        val state = cursor?.let(::JSONObject)
        val offset = state?.optInt("offset") ?: 0
        val expectedTotal = state?.optInt("total") ?: -1
        val incremental = state?.optBoolean("incremental") ?: false
        val body = call(
            "webapi.115.com",
            "/files",
            mapOf(
                "aid" to "1",
                "cid" to "0",
                "offset" to offset.toString(),
                "limit" to if (incremental) "200" else "1000",
                "show_dir" to "0",
                "cur" to "0",
                "o" to if (incremental) "user_utime" else "file_name",
                "asc" to if (incremental) "0" else "1",
                "format" to "json",
                "record_open_time" to "0",
                "type" to "4"
            ),
            cookie = source.cookie
        )
        val total = body.getInt("count")
        // Offset paging over a list whose count changed could skip or repeat files. So any
        // difference from the count recorded on the first page aborts with
        // InventoryChangedException.
        if (expectedTotal >= 0 && total != expectedTotal) throw InventoryChangedException()
        val data = body.getJSONArray("data")
        if (data.length() == 0 && offset < total) {
            throw SourceException("115 返回了不完整的文件清单")
        }
        // Skips blank or "0" fids and non-video names. nextOffset still counts them because it
        // uses the raw page length.
        val files = (0 until data.length()).mapNotNull { index ->
            val item = data.getJSONObject(index)
            val fid = item.optString("fid")
            val name = item.optString("n")
            if (fid.isBlank() || fid == "0" || !isVideo(name)) return@mapNotNull null
            SourceFile(
                source.id,
                fid,
                name,
                item.optString("s", "0").toLongOrNull() ?: 0,
                item.optString("te", item.optString("tu", "0")).toDoubleOrNull() ?: 0.0,
                item.optString("cid"),
                item.optString("pc").ifBlank { null },
                codeFromName(name)
            )
        }
        val nextOffset = offset + data.length()
        // For example, at offset 1000 with 1000 items and count 2345, the next cursor has offset
        // 2000 and total 2345. At offset 2000 with 345 items, next is null and the scan ends.
        val next = if (nextOffset < total) {
            JSONObject()
                .put("offset", nextOffset)
                .put("total", total)
                .put("incremental", incremental)
                .toString()
        } else {
            null
        }
        return ScanPage(files, next)
    }

    override suspend fun playback(source: SourceConnection, file: SourceFile): PlaybackLink {
        val pickCode = file.pickCode
            ?: throw SourceException("115 尚未提供播放提取码")
        // The pick code must be 8 to 64 letters, digits, underscores or hyphens, otherwise require
        // throws.
        require(pickCode.matches(Regex("[A-Za-z0-9_-]{8,64}")))
        val body = call(
            "webapi.115.com",
            "/files/video",
            mapOf("pickcode" to pickCode, "local" to "0"),
            cookie = source.cookie
        )
        val link = body.optString("video_url")
        val uri = URI(link)
        val host = uri.host.orEmpty().lowercase()
        // The link must use https on 115.com, 115cdn.com or one of their subdomains. Anything
        // else, including an empty video_url whose host is null, is reported as not yet
        // transcoded.
        if (
            uri.scheme != "https" ||
            host != "115.com" &&
            !host.endsWith(".115.com") &&
            host != "115cdn.com" &&
            !host.endsWith(".115cdn.com")
        ) {
            throw SourceException("115 尚未完成视频转码，请稍后重试")
        }
        // The player gets the same User-Agent and cookie that the API calls used.
        return PlaybackLink(
            link,
            mapOf("User-Agent" to agent, "Cookie" to source.cookie)
        )
    }

    /**
     * A fixed mobile Safari User-Agent sent with every request from this object.
     */
    private const val agent =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 Version/17.0 Mobile/15E148 Safari/604.1"
}

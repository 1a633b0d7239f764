/*
 * Talks to a WebDAV server at a fixed https origin using Basic credentials, walks its directory
 * tree for video files, and turns a file path into a playback URL. listingPage sends a depth-1
 * PROPFIND, checks the multistatus XML and every href, and returns the child entries plus the
 * paths of subdirectories. scanPage carries a queue of pending directories in its cursor, lists
 * one directory per call and adds any subdirectories not seen before. playback asks for the first
 * byte of a file and returns the Location of the redirect.
 */
package com.weldelia.android

import android.net.Uri
import java.io.ByteArrayInputStream
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

object PikPakDav : SourceAdapter {
    private val origin = URI("https://dav.pikpak.ai")

    /**
     * The trimmed email must be non-empty and free of ':' and control characters, because a colon
     * would make the Basic "user:password" pair ambiguous. The id hashes only the origin and
     * email, so changing the password keeps the same id.
     */
    fun connection(username: String, password: String, name: String): SourceConnection {
        val email = username.trim()
        require(email.isNotEmpty() && password.isNotEmpty() && !email.contains(':') && email.none(Char::isISOControl))
        return SourceConnection("pikpak-${"https://dav.pikpak.ai|$email".sha256()}", "pikpak", name.ifBlank { "" }, email, password)
    }

    private fun basic(source: SourceConnection) =
        "Basic " + Base64.getEncoder().encodeToString("${source.username}:${source.password}".toByteArray(Charsets.UTF_8))

    /**
     * Accepts only absolute paths with no backslash, no "." or ".." segment and no control
     * character; it is applied both to requested paths and to hrefs the server returns.
     */
    private fun valid(path: String) =
        path.startsWith('/') && '\\' !in path && path.split('/').none { it == "." || it == ".." } && path.none(Char::isISOControl)

    fun listing(source: SourceConnection, path: String): List<SourceFile> = listingPage(source, path).first

    private fun listingPage(source: SourceConnection, path: String): Pair<List<SourceFile>, List<String>> {
        require(valid(path))
        // Uri.encode leaves '/' unescaped so the path stays hierarchical while the other
        // characters are percent-encoded before resolving against the origin.
        val response = ProviderHttp.request(
            origin.resolve(Uri.encode(path, "/")).toURL(),
            "PROPFIND",
            headers = mapOf(
                "Authorization" to basic(source),
                "Depth" to "1",
                "Content-Type" to "application/xml; charset=utf-8",
                // Without this, URLConnection supplies Java's default user agent.
                "User-Agent" to "",
            ),
            body = ("""<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:displayname/><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>""").toByteArray(),
        )
        // A 204 with an empty body for a non-root path is treated as an empty directory rather
        // than an error.
        if (response.status == 204 && path != "/" && response.body.isEmpty()) return emptyList<SourceFile>() to emptyList()
        if (response.status == 401 || response.status == 403) throw SourceException("")
        if (response.status != 207) throw SourceException("${response.status}")
        val body = response.body
        // Rejects the body outright if it mentions a DOCTYPE or ENTITY in any case, before the
        // parser, which is also set to refuse doctypes and external entities.
        if (body.decodeToString().contains("<!DOCTYPE", true) || body.decodeToString().contains("<!ENTITY", true)) throw SourceException("")
        val builder = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }.newDocumentBuilder()
        val document = builder.parse(ByteArrayInputStream(body))
        if (document.documentElement.localName != "multistatus" || document.documentElement.namespaceURI != "DAV:") throw SourceException("")
        val responses = document.documentElement.getElementsByTagNameNS("DAV:", "response")
        val files = mutableListOf<SourceFile>()
        val directories = mutableListOf<String>()
        for (index in 0 until responses.length) {
            val item = responses.item(index) as Element
            val hrefText = item.getElementsByTagNameNS("DAV:", "href").item(0)?.textContent
                ?: throw SourceException("")
            val href = origin.resolve(hrefText)
            // Relative hrefs resolve onto the origin; absolute ones must keep the origin's host
            // over https, with no user info, query or fragment.
            if (href.scheme != "https" || href.host != origin.host || href.userInfo != null || href.query != null || href.fragment != null) throw SourceException("")
            // Trailing slashes are dropped, so "/Movies/" becomes "/Movies" and a root href "/"
            // becomes "" and then "/".
            val entryPath = href.path.trimEnd('/').ifBlank { "/" }
            if (!valid(entryPath)) throw SourceException("")
            // A depth-1 response includes the requested collection itself, which is skipped here.
            if (entryPath == path) continue
            // For example "/Movies/a.mp4" gives "/Movies", and "/a.mp4" gives "" and then "/"; any
            // entry that is not a direct child fails the whole listing.
            val parent = entryPath.substringBeforeLast('/', "").ifBlank { "/" }
            if (parent != path) throw SourceException("")
            val properties = item.getElementsByTagNameNS("DAV:", "propstat")
            val successfulProperties = properties
                .let { list ->
                    (0 until list.length).map { list.item(it) as Element }
                        .find {
                            // Takes the first propstat whose status line has "200" as its second
                            // word, as in "HTTP/1.1 200 OK", and uses its prop element.
                            it.getElementsByTagNameNS("DAV:", "status").item(0)
                                ?.textContent.orEmpty().split(' ').getOrNull(1) == "200"
                        }
                        ?.getElementsByTagNameNS("DAV:", "prop")?.item(0) as? Element
                }
                ?: throw SourceException("")
            fun text(name: String) = successfulProperties.getElementsByTagNameNS("DAV:", name).item(0)?.textContent.orEmpty()
            val directory = successfulProperties.getElementsByTagNameNS("DAV:", "collection").length > 0
            val fallbackName = entryPath.substringAfterLast('/')
            val name = text("displayname").ifBlank { fallbackName }
            // Parses an RFC 1123 date; a missing or malformed value becomes null, so updated falls
            // back to 0.
            val modifiedAt = runCatching {
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text("getlastmodified"))?.time
            }.getOrNull()
            // fileId is the full path and parentId the listed path; size defaults to 0, and
            // updated is in seconds, so 1500 ms gives 1.5.
            files += SourceFile(
                sourceId = source.id,
                fileId = entryPath,
                name = name,
                size = text("getcontentlength").toLongOrNull() ?: 0,
                updated = (modifiedAt ?: 0L) / 1000.0,
                parentId = path,
                code = codeFromName(name),
            )
            if (directory) directories += entryPath
        }
        return files to directories
    }

    override suspend fun scanPage(source: SourceConnection, cursor: String?): ScanPage {
        // A null cursor starts at "/", a cursor starting with "[" is a plain JSON array of pending
        // paths, and one starting with "{" is an object with pending, known and visited arrays; an
        // object without pending also restarts at "/".
        val state = cursor?.takeIf { it.startsWith("{") }?.let(::JSONObject)
        val queue = (state?.optJSONArray("pending")
            ?: cursor?.takeIf { it.startsWith("[") }?.let(::JSONArray))
            ?.let { array -> MutableList(array.length(), array::getString) }
            ?: mutableListOf("/")
        val known = state?.optJSONArray("known")?.let { array -> (0 until array.length()).map(array::getString).toMutableSet() }
        val visited = state?.optJSONArray("visited")?.let { array -> (0 until array.length()).map(array::getString).toMutableSet() }
        if (queue.isEmpty() || queue.size > 20_000) throw SourceException("")
        // Pops from the end, so the walk is depth-first, and among children appended in sorted
        // order the greatest is listed next.
        val path = queue.removeAt(queue.lastIndex)
        // Visited paths are tracked only with the object cursor, where listing the same path twice
        // is an error.
        if (visited != null && !visited.add(path)) throw SourceException("")
        val listed = listingPage(source, path)
        queue += listed.second.filterNot { it in queue || it in visited.orEmpty() || it in known.orEmpty() }.sorted()
        // An empty queue yields a null cursor, ending the scan; otherwise the cursor keeps the
        // same format it arrived in.
        val next = queue.takeIf { it.isNotEmpty() }?.let {
            if (state != null) JSONObject().put("pending", JSONArray(queue)).put("known", JSONArray(known.orEmpty().toList())).put("visited", JSONArray(visited.orEmpty().toList())).toString()
            else JSONArray(queue).toString()
        }
        // Only entries with video names that are not directories are returned.
        return ScanPage(listed.first.filter { it.name.isVideo() && it.fileId !in listed.second }, next, listOf(path))
    }

    override suspend fun playback(source: SourceConnection, file: SourceFile): PlaybackLink {
        if (!valid(file.fileId)) throw SourceException("")
        val response = ProviderHttp.request(
            origin.resolve(Uri.encode(file.fileId, "/")).toURL(),
            headers = mapOf("Authorization" to basic(source), "Range" to "bytes=0-0"),
            maxBytes = 131_072,
        )
        if (response.status == 401 || response.status == 403) throw SourceException("")
        val location = response.header("Location")?.let(origin::resolve)
        // Only a redirect status is accepted, and its Location, resolved against the origin, must
        // be https on a different host with no user info.
        if (response.status !in listOf(301, 302, 303, 307, 308) || location == null || location.scheme != "https" || location.host == origin.host || location.userInfo != null) {
            throw SourceException("")
        }
        // The MIME type comes from the extension; other extensions leave it null.
        val mime = when (file.name.substringAfterLast('.', "").lowercase()) { "mp4", "m4v" -> "video/mp4"; "mov" -> "video/quicktime"; else -> null }
        return PlaybackLink(location.toString(), mimeType = mime)
    }
}

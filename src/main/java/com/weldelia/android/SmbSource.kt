/*
 * Connects to SMB shares through smbj to check connection settings, list subdirectories, walk a
 * share for video files page by page, and build smb URIs for playback. connection builds a
 * SourceConnection with a normalized root and an id hashed from the fields that identify it. Every
 * other operation goes through session, which opens a client, connection, authenticated session
 * and disk share and closes all four after the action. Paths are kept slash-separated with a
 * leading slash and are turned into backslash form only when passed to the share.
 */
package com.weldelia.android

import android.net.Uri
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.net.URI
import java.util.concurrent.TimeUnit
import org.json.JSONArray

object SmbSource : SourceAdapter {
    // Normalizes to "/a/b" and rejects dot segments, backslashes and control characters.
    private fun path(value: String): String = "/${value.trim('/').split('/').filter { it.isNotEmpty() }.joinToString("/")}".also { p ->
        require((p == "/" || p.split('/').drop(1).all { it.isNotEmpty() && it != "." && it != ".." && !it.contains('\\') && it.none { c -> Character.isISOControl(c) } })) { "" }
    }
    /**
     * True when value is the root, lies under it, or the root is "/". The trailing slash in the
     * prefix keeps "/media2" outside a root of "/media".
     */
    private fun inside(source: SourceConnection, value: String): Boolean = value == source.root || source.root == "/" || value.startsWith("${source.root}/")
    fun connection(address: String, share: String, root: String, username: String, password: String, domain: String, guest: Boolean, name: String): SourceConnection {
        val uri = URI(if ("://" in address) address else "smb://${address.trim()}")
        // Only a host and an optional port may be given. User info, query, fragment and path are
        // all rejected.
        require(uri.scheme == "smb" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.path.isNullOrEmpty()) { "" }
        require(share.trim().let { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\\' !in it && it.none(Char::isISOControl) }) { "共享名称无效" }
        val rootPath = path(root); val account = if (guest) "Guest" else username.trim(); require(guest || account.isNotBlank()) { "请输入用户名" }; val port = if (uri.port == -1) 445 else uri.port; require(port in 1..65535)
        // Each field is length-prefixed before joining, so a "|" inside a field cannot make two
        // different settings yield the same string. Name and password are left out, so changing
        // either keeps the same id.
        val id = sha256(listOf(uri.host!!.lowercase(), port.toString(), share.trim(), rootPath, domain.trim(), account).joinToString("|") { "${it.length}:$it" })
        return SourceConnection(id, "smb", name.ifBlank { share.trim() }, account, if (guest) "" else password, host = uri.host!!.lowercase(), share = share.trim(), root = rootPath, port = port, domain = domain.trim())
    }
    /**
     * Both timeouts are 20 seconds. Guest authentication is used exactly when the username is
     * "Guest" and the password is empty, which is what connection produces for guest mode.
     */
    internal fun <T> session(source: SourceConnection, action: (SMBClient, Connection, Session, DiskShare) -> T): T = SMBClient(SmbConfig.builder().withTimeout(20, TimeUnit.SECONDS).withSoTimeout(20, TimeUnit.SECONDS).build()).use { client ->
        client.connect(source.host, source.port).use { connection ->
            connection.authenticate(if (source.username == "Guest" && source.password.isEmpty()) AuthenticationContext.guest() else AuthenticationContext(source.username, source.password.toCharArray(), source.domain.ifEmpty { null })).use { session ->
                (session.connectShare(source.share) as DiskShare).use { disk -> action(client, connection, session, disk) }
            }
        }
    }

    /**
     * Listing the root exercises connect, authentication and share access, and any failure
     * surfaces as an exception.
     */
    fun verify(source: SourceConnection) {
        session(source) { _, _, _, disk -> disk.list(source.root.trim('/').replace('/', '\\')) }
    }
    fun directories(address: String, share: String, root: String, username: String, password: String, domain: String, guest: Boolean): List<String> {
        val source = connection(address, share, root, username, password, domain, guest, share)
        // Returns the sorted names of the root's direct subdirectories. It skips dot entries,
        // names containing separators or control characters, and reparse points.
        return session(source) { _, _, _, disk -> disk.list(source.root.trim('/').replace('/', '\\')).filter { e -> e.fileName !in setOf(".", "..") && '/' !in e.fileName && '\\' !in e.fileName && e.fileName.none(Char::isISOControl) && (e.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L && (e.fileAttributes and FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value) == 0L }.map { it.fileName }.sorted() }
    }
    // The cursor is a JSON array of directories still to be scanned; the last one is scanned next.
    override suspend fun scanPage(source: SourceConnection, cursor: String?): ScanPage {
        // With no cursor, the walk starts with just the root.
        val pending = cursor?.let { JSONArray(it).let { a -> List(a.length(), a::getString) }.toMutableList() } ?: mutableListOf(source.root)
        if (pending.isEmpty() || pending.size > 20000) throw SourceException("SMB 扫描进度无效")
        // Popping the last entry makes the walk depth-first. The popped path is rechecked against
        // the root and normalization because the cursor is supplied by the caller.
        val current = pending.removeAt(pending.lastIndex); if (!inside(source, current) || path(current) != current) throw SourceException("")
        // Each entry is paired with its directory flag and reparse-point flag. Negative sizes are
        // clamped to 0, and updated is in seconds.
        val entries = session(source) { _, _, _, disk -> disk.list(current.trim('/').replace('/', '\\')).filter { e -> e.fileName !in setOf(".", "..") && '/' !in e.fileName && '\\' !in e.fileName && e.fileName.none(Char::isISOControl) }.map { e -> val child = if (current == "/") "/${e.fileName}" else "$current/${e.fileName}"; if (!inside(source, child)) throw SourceException(""); Triple(SourceFile(sourceId = source.id, fileId = child, name = e.fileName, size = e.endOfFile.coerceAtLeast(0), updated = e.lastWriteTime.toEpochMillis() / 1000.0, parentId = current, code = codeFromName(e.fileName)), (e.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L, (e.fileAttributes and FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value) != 0L) } }
        // Children are appended in sorted order and popped from the end. For example, with /r/a
        // and /r/b appended, /r/b is scanned next.
        pending += entries.filter { it.second && !it.third }.map { it.first.fileId }.filterNot(pending::contains).sorted()
        if (pending.size > 20000) throw SourceException("SMB 目录过多，请选择更具体的媒体目录")
        // Only plain files with video names are returned. A null cursor ends the scan.
        return ScanPage(entries.filter { !it.second && !it.third && isVideo(it.first.name) }.map { it.first }, if (pending.isEmpty()) null else JSONArray(pending).toString(), listOf(current))
    }

    fun playbackUri(source: SourceConnection, file: SourceFile): String {
        if (!inside(source, file.fileId) || path(file.fileId) != file.fileId) throw SourceException("SMB 文件路径无效")
        val builder = Uri.Builder().scheme("smb").authority(source.host).appendPath(source.share)
        file.fileId.trim('/').split('/').forEach(builder::appendPath)
        return builder.build().toString()
    }
    override suspend fun playback(source: SourceConnection, file: SourceFile) = PlaybackLink(playbackUri(source, file))
}

/*
 * Reads one SMB file for Media3 through smbj without copying it locally. open() builds a new
 * client, connection, authenticated session, disk share and read-only file handle, checks the
 * requested position against the server's end-of-file, and sets how many bytes remain. read()
 * issues positioned reads at a tracked file offset until that count runs out. close() releases the
 * handles from file back to client. open() calls close() first, so a reused instance drops its
 * earlier handles before connecting again.
 */
package com.weldelia.android

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Streams a selected SMB file to ExoPlayer without copying the music file locally. */
@UnstableApi
class SmbDataSource(
    private val source: SourceConnection,
    private val file: SourceFile
) : DataSource {
    /**
     * The five SMB handles are non-null only between a successful open and the next close.
     */
    private var client: SMBClient? = null
    private var connection: Connection? = null
    private var session: Session? = null
    private var share: DiskShare? = null
    private var remote: File? = null
    private var uri: Uri? = null
    /**
     * offset is the file position of the next read; remaining is how many bytes of the requested
     * span are left.
     */
    private var offset = 0L
    private var remaining = 0L

    class Factory(
        private val source: SourceConnection,
        private val file: SourceFile
    ) : DataSource.Factory {
        /**
         * Every call gives a new instance, so each reader holds its own SMB session.
         */
        override fun createDataSource(): SmbDataSource = SmbDataSource(source, file)
    }

    /**
     * Listeners are ignored and no transfer events are reported.
     */
    override fun addTransferListener(transferListener: TransferListener) = Unit

    override fun open(dataSpec: DataSpec): Long {
        close()
        val expected = SmbSource.playbackUri(source, file)
        // Only the URI that SmbSource.playbackUri builds for this same source and file is
        // accepted.
        if (dataSpec.uri.toString() != expected) throw IOException("SMB 地址与所选文件不符")
        try {
            val config = SmbConfig.builder()
                .withTimeout(25, TimeUnit.SECONDS)
                .withSoTimeout(25, TimeUnit.SECONDS)
                .build()
            client = SMBClient(config)
            connection = client!!.connect(source.host, source.port)
            session = connection!!.authenticate(
                if (source.username == "Guest" && source.password.isEmpty()) {
                    AuthenticationContext.guest()
                } else {
                    AuthenticationContext(source.username, source.password.toCharArray(), source.domain.ifEmpty { null })
                }
            )
            share = session!!.connectShare(source.share) as DiskShare
            // Converts the id to a backslash path relative to the share, so "/Music/a.flac"
            // becomes "Music\a.flac".
            val path = file.fileId.trim('/').replace('/', '\\')
            remote = share!!.openFile(
                path,
                setOf(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_ATTRIBUTES),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                null
            )
            val endOfFile = share!!.getFileInformation(path).standardInformation.endOfFile
            // A position equal to endOfFile passes and gives remaining 0, so the first read
            // reports end of input.
            if (dataSpec.position > endOfFile) throw EOFException("读取位置超出文件大小")
            offset = dataSpec.position
            // With endOfFile 1000, position 900 and length 500, remaining is min(100, 500) = 100.
            remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
                endOfFile - offset
            } else {
                minOf(endOfFile - offset, dataSpec.length)
            }
            uri = dataSpec.uri
            return remaining
        } catch (error: Exception) {
            // Releases whatever was opened before the failure, then wraps the cause in an
            // IOException.
            close()
            throw IOException("SMB 文件打开失败", error)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return C.RESULT_END_OF_INPUT
        val count = try {
            // Reads from file position this.offset into buffer at the caller's offset, never more
            // than remaining bytes.
            remote?.read(buffer, this.offset, offset, minOf(length.toLong(), remaining).toInt())
                ?: throw IOException("SMB 文件在播放期间断开")
        } catch (error: Exception) {
            throw IOException("SMB 文件读取失败", error)
        }
        if (count <= 0) return C.RESULT_END_OF_INPUT
        this.offset += count
        remaining -= count
        return count
    }

    override fun getUri(): Uri? = uri

    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    override fun close() {
        // Each release is wrapped in runCatching so one failing close does not stop the later
        // ones. Setting remaining to 0 makes later reads report end of input.
        runCatching { remote?.close() }
        remote = null
        runCatching { share?.close() }
        share = null
        runCatching { session?.close() }
        session = null
        runCatching { connection?.close() }
        connection = null
        runCatching { client?.close() }
        client = null
        uri = null
        remaining = 0
    }
}

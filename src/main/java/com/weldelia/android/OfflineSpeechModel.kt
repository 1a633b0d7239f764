/*
 * Fetches and checks one speech model file kept in app-private no-backup storage. ready() accepts
 * the file only if its byte length and SHA-256 digest both match the constants. prepare() returns
 * at once when ready() passes. Otherwise it streams the download into a sibling .part file,
 * hashing and counting bytes as it goes, and renames it into place only after both checks pass, so
 * the final path never holds an unverified download.
 */
package com.weldelia.android

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OfflineSpeechModel {
    const val path = "/downloads/models/ggml-base-q5_1.bin"
    const val size = 59_707_625L
    const val sha256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898"

    private const val address = "https://downloads.example$path"

    fun file(context: Context): File =
        File(context.noBackupFilesDir, "offline-models/ggml-base-q5_1.bin")

    fun ready(context: Context): Boolean {
        val file = file(context)
        // Length is compared first, so a wrong-sized file is rejected without reading it.
        if (!file.isFile || file.length() != size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each digest byte becomes two lowercase hex digits, the same form as the sha256 constant.
        return digest.digest().joinToString("") { "%02x".format(it) } == sha256
    }

    suspend fun prepare(
        context: Context,
        onProgress: (Int) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        val model = file(context)
        if (ready(context)) return@withContext model
        model.parentFile?.mkdirs()
        val partial = File(model.parentFile, "${model.name}.part")
        partial.delete()
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        // With redirects off, a 3xx reply fails the HTTP_OK check below instead of being followed.
        connection.instanceFollowRedirects = false
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw SourceException("离线语音模型下载失败 (${connection.responseCode})")
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            var percent = -1
            connection.inputStream.buffered().use { input ->
                partial.outputStream().buffered().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        copied += count
                        // This check runs before the write, so the part file never grows past the
                        // expected size.
                        if (copied > size) throw SourceException("离线语音模型大小异常")
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        // copied never exceeds size here, so copied * 100 stays well within Long;
                        // e.g. 29,853,813 bytes gives 50. Starting percent at -1 makes the first
                        // chunk report even when it rounds to 0.
                        val nextPercent = ((copied * 100) / size).toInt()
                        if (nextPercent != percent) {
                            percent = nextPercent
                            onProgress(nextPercent)
                        }
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (copied != size || actual != sha256) throw SourceException("离线语音模型校验失败，请重试")
            if (!partial.renameTo(model)) throw SourceException("离线语音模型保存失败")
        } catch (failure: Exception) {
            // Any failure, including a failed check or rename, deletes the part file before
            // rethrowing; finally then closes the connection.
            partial.delete()
            throw failure
        } finally {
            connection.disconnect()
        }
        model
    }
}

/*
 * Extracts a short mono 16 kHz WAV clip from a movie stream with FFmpegKit and returns its bytes.
 * For SMB sources an SmbAudioBridge supplies a local URL that replaces the playback link. The
 * input URL is checked, then an ffmpeg argument list is built with provider-specific cookies. The
 * session runs on its own daemon thread under a 40-second timeout. The bridge and the temporary
 * cache file are released in finally whether or not extraction succeeds.
 */
package com.weldelia.android

import android.content.Context
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.LogRedirectionStrategy
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object CaptionAudio {
    internal suspend fun extractFixture(context: Context, movie: File, duration: Double): ByteArray =
        throw IllegalStateException("Check failed.")

    suspend fun extract(
        context: Context,
        link: PlaybackLink,
        source: SourceConnection,
        file: SourceFile,
        start: Double,
        duration: Double
    ): ByteArray = withContext(Dispatchers.IO) {
        // Start must be finite and non-negative, and duration must be in (0, 28] seconds; for
        // example, duration 30.0 throws IllegalArgumentException.
        require(start >= 0 && start.isFinite() && duration.isFinite() && duration > 0 && duration <= 28)
        val smb = source.provider == "smb"
        val bridge = if (smb) SmbAudioBridge(source, file) else null
        val output = File(context.cacheDir, "caption-${UUID.randomUUID()}.wav")
        try {
            val input = bridge?.url ?: link.url
            val uri = URI(input)
            require(uri.userInfo == null && uri.host != null &&
                (uri.scheme == "https" || smb && uri.scheme == "http" && uri.host == "127.0.0.1"))
            val command = mutableListOf(
                "-nostdin", "-hide_banner", "-loglevel", "quiet", "-y",
                "-rw_timeout", "15000000", "-protocol_whitelist", "file,http,https,httpproxy,tcp,tls,crypto",
                "-user_agent", link.headers["User-Agent"] ?: "M1Player/Android",
                "-probesize", "32768", "-analyzeduration", "1", "-vn"
            )
            if (source.provider == "115") {
                val rawCookie = link.headers["Cookie"] ?: throw SourceException("115 登录已失效")
                // Pairs containing '=' are kept and pairs with CR or LF are dropped, giving one
                // 115.com cookie per line; "a=1; b=2" becomes two lines, each ending "path=/;
                // domain=115.com;".
                val cookies = rawCookie.split(';').map(String::trim)
                    .filter { it.contains('=') && !it.contains('\n') && !it.contains('\r') }
                    .map { "$it; path=/; domain=115.com;" }
                    .joinToString("\n")
                command += listOf(
                    "-cookies", cookies,
                    "-referer", "https://115.com/"
                )
            }
            // HLS playlists get -allowed_extensions ALL so segments are loaded whatever their file
            // extension.
            if (uri.path.lowercase(Locale.ROOT).endsWith(".m3u8"))
                command += listOf("-allowed_extensions", "ALL")
            // Placing -ss before -i seeks the input, and -fs caps the output at 1,000,000 bytes,
            // the same upper bound checked after reading.
            command += listOf(
                "-ss", String.format(Locale.ROOT, "%.3f", start), "-i", input,
                "-t", String.format(Locale.ROOT, "%.3f", duration),
                "-map", "0:a:0", "-vn", "-sn", "-dn", "-ac", "1", "-ar", "16000",
                "-c:a", "pcm_s16le", "-fs", "1000000", "-f", "wav", output.path
            )
            FFmpegKitConfig.setLogRedirectionStrategy(LogRedirectionStrategy.NEVER_PRINT_LOGS)
            val session = FFmpegSession.create(command.toTypedArray(), null, null, null,
                LogRedirectionStrategy.NEVER_PRINT_LOGS)
            val success = withTimeout(40_000) {
                // Timeout or caller cancellation cancels the session; the thread re-checks
                // isActive so it neither starts ffmpeg nor resumes a continuation that is no
                // longer active.
                suspendCancellableCoroutine { continuation ->
                    continuation.invokeOnCancellation { session.cancel() }
                    Thread({
                        if (continuation.isActive) FFmpegKitConfig.ffmpegExecute(session)
                        if (continuation.isActive)
                            continuation.resume(ReturnCode.isSuccess(session.returnCode))
                    }, "caption-audio-extract").apply { isDaemon = true; start() }
                }
            }
            if (!success) throw SourceException("音频提取未完成，请检查连接后重试字幕")
            val bytes = output.readBytes()
            // A 44-byte WAV header plus at least one data byte gives the 45 minimum; RIFF must sit
            // at offset 0 and WAVE at offset 8.
            if (!(bytes.size in 45..1_000_000 &&
                String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE")) {
                throw SourceException("音频格式无效")
            }
            bytes
        } finally {
            bridge?.close()
            output.delete()
        }
    }
}

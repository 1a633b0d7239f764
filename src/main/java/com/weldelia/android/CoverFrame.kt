/*
 * Extracts a JPEG cover image from a remote or SMB-bridged video by running FFmpegKit sessions.
 * extract builds shared input options and takes the duration from file metadata or, failing that,
 * from an ffprobe call through probe. It then tries up to four seek positions through frame,
 * scores each image with CoverQuality.score and keeps the best one. probe and frame each run one
 * session on a daemon thread inside a cancellable suspension with a 30-second timeout, and
 * cancelling the coroutine cancels the session.
 */
package com.weldelia.android

import android.content.Context
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeSession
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
import org.json.JSONObject

object CoverFrame {
    /**
     * Resumes with ffprobe's output on success and with an empty string otherwise, so in extract a
     * failed probe makes JSONObject throw.
     */
    internal suspend fun probe(args: Array<String>): String = withTimeout(30_000) {
        val session = FFprobeSession.create(
            args, null, null, LogRedirectionStrategy.NEVER_PRINT_LOGS
        )
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { session.cancel() }
            Thread({
                // The isActive checks skip both the run and the resume once the coroutine has been
                // cancelled, whether that happens before or during execution.
                if (continuation.isActive) FFmpegKitConfig.ffprobeExecute(session)
                if (continuation.isActive) continuation.resume(
                    if (ReturnCode.isSuccess(session.returnCode)) session.output.orEmpty() else ""
                )
            }, "cover-probe").apply { isDaemon = true; start() }
        }
    }

    /**
     * Reports only whether ffmpeg returned success, so the caller still has to check that the
     * output file exists.
     */
    internal suspend fun frame(args: Array<String>): Boolean = withTimeout(30_000) {
        val session = FFmpegSession.create(
            args, null, null, null, LogRedirectionStrategy.NEVER_PRINT_LOGS
        )
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { session.cancel() }
            Thread({
                if (continuation.isActive) FFmpegKitConfig.ffmpegExecute(session)
                if (continuation.isActive) continuation.resume(ReturnCode.isSuccess(session.returnCode))
            }, "cover-frame").apply { isDaemon = true; start() }
        }
    }

    suspend fun extract(
        context: Context,
        source: SourceConnection,
        file: SourceFile,
        link: PlaybackLink,
    ): ByteArray = withContext(Dispatchers.IO) {
        // For SMB sources the bridge's url replaces the playback link as ffmpeg's input, and the
        // finally block closes the bridge.
        val bridge = if (source.provider == "smb") SmbAudioBridge(source, file) else null
        // The random name keeps concurrent extractions from writing to the same cache file.
        val output = File(context.cacheDir, "cover-${UUID.randomUUID()}.jpg")
        try {
            val inputUrl = bridge?.url ?: link.url
            val uri = URI(inputUrl)
            require(uri.userInfo == null && uri.host != null && (uri.scheme == "https" || bridge != null && uri.scheme == "http" && uri.host == "127.0.0.1"))
            // rw_timeout is in microseconds, so 15000000 is 15 seconds, and the whitelist limits
            // which protocols ffmpeg may open.
            val input = listOf(
                "-rw_timeout", "15000000",
                "-protocol_whitelist", "file,http,https,httpproxy,tcp,tls,crypto",
                "-user_agent", link.headers["User-Agent"] ?: "M1Player/Android"
            ).toMutableList()
            if (source.provider == "115") {
                val cookie = link.headers["Cookie"] ?: throw SourceException("115 登录已失效")
                // Pairs that contain a line break are dropped because ffmpeg's cookie list is
                // newline-separated; each remaining pair gets path and domain attributes.
                val values = cookie.split(';').mapNotNull { pair ->
                    pair.trim().takeIf { it.contains('=') && '\n' !in it && '\r' !in it }
                        ?.plus("; path=/; domain=115.com;")
                }
                input += listOf("-cookies", values.joinToString("\n"), "-referer", "https://115.com/")
            }
            // Metadata above 2000 ms is used directly, so 90000 ms becomes 90.0 seconds; shorter
            // or missing values trigger a probe.
            val duration = if (file.durationMs > 2_000) file.durationMs / 1_000.0 else {
                val probeArgs = listOf("-v", "quiet") + input + listOf(
                    "-probesize", "1048576", "-analyzeduration", "1000000",
                    "-show_entries", "format=duration", "-of", "json", inputUrl
                )
                JSONObject(probe(probeArgs.toTypedArray()))
                    .getJSONObject("format")
                    .getDouble("duration")
            }
            // isFinite also rejects a NaN duration.
            if (!duration.isFinite() || duration <= 2) throw SourceException("无法读取影片时长")

            var best: Pair<ByteArray, Double>? = null
            for (progress in listOf(0.35, 0.55, 0.75, 0.20)) {
                // For 100 seconds the seeks are 35, 55, 75 and then 20 seconds; for 2.5 seconds,
                // 0.875 is raised to 1.0.
                val seconds = (duration * progress).coerceIn(1.0, duration - 1)
                val args = listOf("-nostdin", "-hide_banner", "-loglevel", "quiet", "-y") + input + listOf(
                    "-probesize", "1048576", "-analyzeduration", "2000000",
                    "-threads", "1", "-ss", "%.3f".format(Locale.ROOT, seconds), "-i", inputUrl,
                    "-an", "-sn", "-dn", "-frames:v", "1",
                    "-vf", "thumbnail=12,scale=640:640:force_original_aspect_ratio=decrease",
                    "-q:v", "4", "-fs", "500000", output.path
                )
                // Removes the previous attempt's image so that exists() reflects only this run.
                output.delete()
                val executed = frame(args.toTypedArray())
                if (!executed || !output.exists()) continue
                val bytes = output.readBytes()
                val score = CoverQuality.score(bytes) ?: continue
                // The strict comparison keeps the earlier frame on ties, and a score of 0.8 or
                // more ends the search early.
                if (score > (best?.second ?: -1.0)) best = bytes to score
                if (score >= 0.8) break
            }
            (best?.first ?: throw SourceException("当前视频没有找到合适的人物画面"))
        } finally {
            bridge?.close()
            // The cached JPEG is deleted on every exit path, because the bytes have already been
            // read into memory.
            output.delete()
        }
    }
}

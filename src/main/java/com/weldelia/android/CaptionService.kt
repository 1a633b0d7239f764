/*
 * Produces bilingual caption cues for a movie in 28-second windows and caches each window as a
 * JSON file on disk. The cues come either from on-device recognition or from a remote subtitle
 * service. window checks the backend setting, tries the cache, then extracts audio and either
 * recognizes it locally or posts it through submit. retranslate takes cues already produced for a
 * window, translates them locally or remotely, and overwrites that window's cache entry. Cached
 * segments hold times relative to the window, and parse validates them and shifts them by the
 * window offset.
 */
package com.weldelia.android

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class CaptionService(
    private val context: Context,
    private val accountStore: AccountStore
) {
    /**
     * Because redirects are not followed, a 3xx response reaches submit as a non-successful
     * response, and the bearer token goes only to the URL given. callTimeout bounds the whole
     * call, including the 80-second read.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(80, TimeUnit.SECONDS)
        .callTimeout(85, TimeUnit.SECONDS)
        .build()
    /**
     * Created once at construction, and the mkdirs result is ignored. Every window and
     * retranslation cache file lives here.
     */
    private val directory = File(context.noBackupFilesDir, "caption-windows").apply { mkdirs() }

    suspend fun window(
        file: SourceFile,
        source: SourceConnection,
        link: PlaybackLink,
        index: Int,
        movieDuration: Double
    ): List<CaptionCue> = withContext(Dispatchers.IO) {
        // The local path is used for "local", or for "automatic" once the local model is ready.
        // Any other value, including "automatic" while not ready, goes to the remote service.
        if (
            accountStore.captionBackend.value == "local" ||
            (accountStore.captionBackend.value == "automatic" && accountStore.localCaptionReady.value)
        ) {
            val language = accountStore.captionLanguage.value
            // For example, index 3 gives offset 84.0, and a 100-second movie leaves a 16.0-second
            // window. Index 4 gives a negative length, so the result is empty.
            val offset = index * 28.0
            val localDuration = (movieDuration - offset).coerceAtMost(28.0)
            if (localDuration <= 0.0) return@withContext emptyList()
            // The language takes the account slot of the key, so local caches are separate per
            // language and never collide with account caches.
            val cache = File(directory, "${key(file, "local-$language", index)}.json")
            // A cache file that is unreadable, or that parse rejects, is swallowed here, and the
            // window is regenerated and overwritten.
            runCatching {
                if (cache.exists()) {
                    return@withContext parse(
                        JSONObject(cache.readText()).getJSONArray("segments"),
                        offset,
                        localDuration
                    )
                }
            }
            val audio = CaptionAudio.extract(context, link, source, file, offset, localDuration)
            // Locally recognized cues are returned without passing through parse.
            val cues = LocalCaptions.recognize(context, audio, offset, localDuration, language)
            val serialized = JSONArray()
            cues.forEach {
                // Times are stored relative to the window, so parse can check them against the
                // window length and add the offset back.
                serialized.put(JSONObject()
                    .put("start", it.start - offset)
                    .put("end", it.end - offset)
                    .put("source", it.source)
                    .put("zh", it.chinese))
            }
            // Writing to a temporary file and then renaming it means a reader never sees a
            // half-written cache. A failed rename throws, so the caller gets an error instead of
            // the cues.
            val temporary = File(directory, "${cache.name}.tmp")
            temporary.writeText(JSONObject().put("segments", serialized).toString())
            if (!temporary.renameTo(cache)) throw SourceException("本地字幕缓存保存失败")
            return@withContext cues
        }
        // The remote path needs both an account and a token, and a missing one gives the same
        // login error.
        val account = accountStore.account.value ?: throw SourceException("请登录字幕账户")
        val token = accountStore.token() ?: throw SourceException("请登录字幕账户")
        val offset = index * 28.0
        val fileDuration = (movieDuration - offset).coerceAtMost(28.0)
        if (fileDuration <= 0) return@withContext emptyList()
        // Keyed by account id, so windows cached for one account are not reused after switching
        // accounts.
        val cacheFile = File(directory, "${key(file, account.id, index)}.json")
        runCatching {
            if (cacheFile.exists()) {
                return@withContext parse(
                    JSONObject(cacheFile.readText()).getJSONArray("segments"),
                    offset,
                    fileDuration
                )
            }
        }
        // NO_WRAP keeps the audio as one unbroken string inside the JSON body. A null file code is
        // sent as JSON null.
        val audio = CaptionAudio.extract(context, link, source, file, offset, fileDuration)
        val body = JSONObject()
            .put("audio", Base64.encodeToString(audio, Base64.NO_WRAP))
            .put("file", JSONObject()
                .put("name", file.name)
                .put("code", file.code ?: JSONObject.NULL))
        val request = Request.Builder()
            .url(URL("https://subtitles-api.example/v1/subtitles/chunk"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("User-Agent", "M1Player/1.0")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val json = submit(request)
        // The token is re-read after the network call. If it changed meanwhile, through logout or
        // a switch, the response is dropped before anything is cached.
        if (accountStore.token() != token) throw SourceException("字幕账户已切换")
        val returnedAccount = SubtitleAccount.from(json.getJSONObject("account"))
        if (returnedAccount.id != account.id) {
            throw SourceException("字幕账户已变化")
        }
        // The raw server segments are cached only after parse has accepted them, and they stay
        // relative to the window.
        val segments = json.getJSONArray("segments")
        val cues = parse(segments, offset, fileDuration)
        val temporary = File(directory, "${cacheFile.name}.tmp")
        temporary.writeText(JSONObject().put("segments", segments).toString())
        if (!temporary.renameTo(cacheFile)) throw SourceException("字幕缓存保存失败")
        // The store takes the returned account only after the cache write succeeds.
        accountStore.account.value = returnedAccount
        cues
    }

    suspend fun retranslate(
        file: SourceFile,
        index: Int,
        cues: List<CaptionCue>
    ): List<CaptionCue> = withContext(Dispatchers.IO) {
        // An empty list is returned unchanged and writes no cache.
        if (cues.isEmpty()) return@withContext cues
        if (
            accountStore.captionBackend.value == "local" ||
            (accountStore.captionBackend.value == "automatic" && accountStore.localCaptionReady.value)
        ) {
            val language = accountStore.captionLanguage.value
            val translated = LocalCaptions.retranslate(cues, language)
            val offset = index * 28.0
            val segments = JSONArray()
            translated.forEach {
                segments.put(JSONObject()
                    .put("start", it.start - offset)
                    .put("end", it.end - offset)
                    .put("source", it.source)
                    .put("zh", it.chinese))
            }
            // Uses the same key as window, so the next window call returns the retranslated cues.
            // A failed rename leaves the earlier cache file in place.
            val cache = File(directory, "${key(file, "local-$language", index)}.json")
            val temporary = File(directory, "${cache.name}.tmp")
            temporary.writeText(JSONObject().put("segments", segments).toString())
            if (!temporary.renameTo(cache)) {
                throw SourceException("重译字幕保存失败，原字幕已保留")
            }
            return@withContext translated
        }
        val account = accountStore.account.value ?: throw SourceException("请登录字幕账户")
        val token = accountStore.token() ?: throw SourceException("请登录字幕账户")
        val sourceSegments = JSONArray()
        // Each id is the cue's list position, for example 2 for the third cue. mergeTranslations
        // maps results back by this id.
        cues.forEachIndexed { id, cue ->
            sourceSegments.put(JSONObject().put("id", id).put("source", cue.source))
        }
        val request = Request.Builder()
            .url("https://subtitles-api.example/v1/subtitles/translate")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(JSONObject().put("segments", sourceSegments)
                .toString()
                .toRequestBody("application/json".toMediaType()))
            .build()
        val json = submit(request)
        val translations = json.getJSONArray("translations")
        // Both the token and the stored account id must be unchanged after the call, or the
        // translations are discarded.
        if (accountStore.token() != token || accountStore.account.value?.id != account.id) {
            throw SourceException("字幕账户已切换")
        }
        val translated = mergeTranslations(cues, translations)
        val offset = index * 28.0
        val segments = JSONArray()
        translated.forEach {
            // The cues carry absolute times, so the window offset for this index is subtracted to
            // match the stored format.
            segments.put(JSONObject()
                .put("start", it.start - offset)
                .put("end", it.end - offset)
                .put("source", it.source)
                .put("zh", it.chinese))
        }
        val cache = File(directory, "${key(file, account.id, index)}.json")
        val temporary = File(directory, "${cache.name}.tmp")
        temporary.writeText(JSONObject().put("segments", segments).toString())
        if (!temporary.renameTo(cache)) throw SourceException("重译字幕保存失败，原字幕已保留")
        translated
    }

    /**
     * Bridges OkHttp's callback to a coroutine. Cancelling the coroutine cancels the call, and the
     * isActive checks stop a resume after cancellation.
     */
    private suspend fun submit(request: Request): JSONObject = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when reading or parsing throws.
                    val value = response.use { httpResponse ->
                        val stream = httpResponse.body?.byteStream() ?: throw SourceException("字幕服务没有响应")
                        // Read one byte past the 1 MiB limit to detect oversized responses
                        val data = stream.use { it.readNBytes(1048577) }
                        // A body of exactly 1048576 bytes passes. With 1048577 bytes read, it is
                        // rejected.
                        if (data.size > 1048576) throw SourceException("字幕响应过大")
                        // The body is parsed before the status check so an error response's
                        // "error" text can be reported. A body that is not JSON throws and reaches
                        // the catch below.
                        val json = JSONObject(String(data, Charsets.UTF_8))
                        if (!httpResponse.isSuccessful) {
                            throw SourceException(json.optString("error", "字幕服务不可用"))
                        }
                        json
                    }
                    if (continuation.isActive) continuation.resume(value)
                } catch (error: Exception) {
                    // Every exception, including JSON and size errors, is handed to the waiting
                    // coroutine.
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        })
    }

    // Cache key for one 28-second caption window of a file and account
    private fun key(file: SourceFile, account: String, segment: Int): String = sha256(
        buildString {
            // File id, size and update time are part of the key, so a changed file produces new
            // cache names.
            append(file.id).append('|')
            append(file.size).append('|')
            append(file.updated).append('|')
            // Changing either constant string in the key orphans every existing cache file.
            append("managed-zh-v1").append('|')
            append(account).append('|')
            append("window-28").append('|')
            // The window index, so each 28-second window of a file has its own entry.
            append(segment)
        }
    )

    private fun parse(array: JSONArray, offset: Double, duration: Double): List<CaptionCue> {
        // An array of more than 120 entries is rejected as a whole.
        if (array.length() > 120) throw SourceException("字幕格式无效")
        // Starting at -1 lets a first cue that begins at 0 pass the ordering check.
        var previous = -1.0
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val start = item.getDouble("start")
                val end = item.getDouble("end")
                val source = item.getString("source").trim()
                val simplified = item.getString("zh").trim()
                // Starts must lie in [0, duration) and never decrease, each end must follow its
                // start, and ends may run up to 0.5 seconds past the window. With duration 28,
                // start 27.9 and end 28.4 is accepted. A single bad item rejects the whole array.
                val valid = start.isFinite() && end.isFinite() && start >= 0.0 && start < duration &&
                    start >= previous && end > start && end <= duration + 0.5 &&
                    source.isNotEmpty() && simplified.isNotEmpty() &&
                    source.length <= 1_000 && simplified.length <= 1_000
                if (!valid) throw SourceException("字幕格式无效")
                // The end is clamped to the window before the offset is added, so 28.4 becomes
                // offset + 28.0.
                add(CaptionCue(offset + start, offset + end.coerceAtMost(duration), source, simplified))
                previous = start
            }
        }
    }
}

/** Puts each translation's `zh` on the cue whose position is its `id`; cues without one keep theirs. */
private fun mergeTranslations(cues: List<CaptionCue>, translations: JSONArray): List<CaptionCue> {
    // If an id repeats, the last translation wins.
    val chinese = HashMap<Int, String>()
    for (index in 0 until translations.length()) {
        val item = translations.getJSONObject(index)
        chinese[item.getInt("id")] = item.getString("zh")
    }
    // Ids outside the cue range are ignored, and cues without a translation are kept unchanged.
    return cues.mapIndexed { id, cue -> chinese[id]?.let { cue.copy(chinese = it) } ?: cue }
}

/*
 * Queues cover-image contributions for source files that have a code but no cover, and sends them
 * to a metadata service only while the active network is unmetered Wi-Fi. ingest adds jobs,
 * persist atomically writes the jobs and the completed code-to-URL map to a JSON file and
 * republishes the pending count and URL map, and reconsider starts or cancels a single process
 * loop. process takes the newest due job and asks the server with POST. It then either records a
 * cover the server already has, or claims a lease, reuses or extracts a frame, and uploads it with
 * PUT. ingest and process both run on a lane limited to one coroutine at a time, so their changes
 * to the job maps never overlap.
 */
package com.weldelia.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction synchronously loads the saved token and queue, then schedules periodic work; the
 * constructor keeps only the application context.
 */
class CoverSharing(context: Context, private val repository: MediaRepository) {
    private val app = context.applicationContext
    private val tokenVault = CoverToken(app)
    private val prefs = app.getSharedPreferences("cover-sharing", Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir keeps the queue and cached frames out of Android backups, and mkdirs lets
     * later writes assume the folder exists.
     */
    private val directory = File(app.noBackupFilesDir, "cover-share").apply { mkdirs() }
    private val queueFile = File(directory, "queue.json")
    private val base = "https://player-metadata.example"
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * With parallelism 1, every coroutine on this lane runs one at a time.
     */
    private val lane = Dispatchers.IO.limitedParallelism(1)
    /**
     * SupervisorJob stops one failed ingest launch from cancelling the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + lane)
    /**
     * With redirects disabled, the bearer header is never resent to a redirect target; callTimeout
     * bounds each whole request at 35 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()
    /**
     * Keyed by code in insertion order; each value is written through json() by persist.
     */
    internal val jobs = linkedMapOf<String, CoverJob>()
    /**
     * Maps a code to its validated cover URL; ingest never queues a code found here again.
     */
    internal val completed = linkedMapOf<String, String>()
    val enabled = MutableStateFlow(prefs.getBoolean("enabled", true))
    val authorized = MutableStateFlow(false)
    val pending = MutableStateFlow(0)
    val status = MutableStateFlow("")
    val localUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * foreground is set by start/stop and background by runBackgroundBatch; work may run while
     * either is true.
     */
    @Volatile private var foreground = false
    @Volatile private var background = false
    private val active get() = foreground || background
    private var worker: Job? = null
    private var token: String? = null
    /**
     * Each event only triggers reconsider, which re-reads the active network instead of using the
     * network passed in.
     */
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = reconsider()
        override fun onLost(network: Network) = reconsider()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = reconsider()
    }

    init {
        try {
            // A stored token that is not 64 lowercase hex characters is ignored, leaving
            // authorized false.
            tokenVault.load()?.takeIf(::validToken)?.let {
                token = it
                authorized.value = true
            }
            if (queueFile.exists()) {
                val stored = JSONObject(queueFile.readText())
                val array = stored.getJSONArray("jobs")
                // At most 1000 jobs are read, jobs with invalid codes are dropped, and a duplicate
                // code keeps the later entry.
                for (index in 0 until array.length().coerceAtMost(1000)) {
                    val job = CoverJob.from(array.getJSONObject(index))
                    if (validCode(job.code)) jobs[job.code] = job
                }
                val sent = stored.getJSONObject("completed")
                val keys = sent.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Entries whose key or URL fails validation are skipped instead of aborting
                    // the load.
                    val url = sent.getString(key).takeIf { validCode(key) && validURL(it) } ?: continue
                    completed[key] = url
                }
            }
            pending.value = jobs.size
            localUrls.value = completed.toMap()
        } catch (error: Throwable) {
            status.value = "封面共享进度无法读取：${error.message}"
        }
        // Runs even after a load failure, so the periodic work always matches the enabled and
        // authorized flags.
        schedule()
    }

    /**
     * For example, "AB12-0042X" matches (2–16 uppercase letters or digits, a dash, 2–8 digits, an
     * optional letter), while "ab-12" does not.
     */
    internal fun validCode(value: String) = value.matches(Regex("[A-Z0-9]{2,16}-[0-9]{2,8}[A-Z]?"))
    private fun validToken(value: String) = value.matches(Regex("[a-f0-9]{64}"))
    /**
     * Regex.escape makes the base literal, so only base + "/covers/" + 64 hex characters + a jpg,
     * png or webp extension passes.
     */
    private fun validURL(value: String) =
        value.matches(Regex("${Regex.escape(base)}/covers/[a-f0-9]{64}\\.(jpg|png|webp)"))

    /**
     * Writes to queue.tmp, fsyncs it, then renames it over queue.json, so a crash leaves either
     * the old file or the new one; a failed rename throws before the flows are updated.
     */
    internal fun persist() {
        val payload = JSONObject()
            .put("jobs", JSONArray(jobs.values.map { it.json() }))
            .put("completed", JSONObject(completed))
            .toString()
        val temporary = File(directory, "queue.tmp")
        temporary.outputStream().use {
            it.write(payload.toByteArray())
            it.fd.sync()
        }
        check(temporary.renameTo(queueFile))
        pending.value = jobs.size
        localUrls.value = completed.toMap()
    }

    /**
     * Validation comes before saving, so a bad token throws IllegalArgumentException and leaves
     * stored state untouched; then work is scheduled, current items are queued and the loop is
     * reconsidered.
     */
    fun activate(value: String) {
        val normalized = value.trim()
        require(validToken(normalized)) { "共享封面令牌应为 64 位小写十六进制字符" }
        tokenVault.save(normalized)
        token = normalized
        authorized.value = true
        status.value = "共享封面已启用"
        schedule()
        ingest(repository.items.value)
        reconsider()
    }

    /**
     * The flow is set first because schedule and reconsider read enabled.value; the preference
     * write happens asynchronously.
     */
    fun setEnabled(value: Boolean) {
        enabled.value = value
        prefs.edit().putBoolean("enabled", value).apply()
        schedule()
        reconsider()
    }

    /**
     * With KEEP, an already enqueued request is left as is, so repeated calls do not restart the
     * 6-hour period.
     */
    private fun schedule() {
        val work = WorkManager.getInstance(app)
        if (!enabled.value || !authorized.value) work.cancelUniqueWork("cover-sharing")
        else work.enqueueUniquePeriodicWork(
            "cover-sharing",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(CoverShareWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .build())
                .build()
        )
    }

    /**
     * Repeat calls return early; the callback listens only to Wi-Fi transport networks.
     */
    fun start() {
        if (foreground) return
        foreground = true
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            network
        )
        ingest(repository.items.value)
        reconsider()
    }

    /**
     * The loop is cancelled only when no background batch is running, because the batch uses the
     * same worker slot.
     */
    fun stop() {
        if (!foreground) return
        foreground = false
        // Failures from unregistering are ignored.
        runCatching { connectivity.unregisterNetworkCallback(network) }
        if (!background) {
            worker?.cancel()
            worker = null
        }
    }

    /**
     * Returns false when there is no active network or no capabilities; otherwise it needs Wi-Fi,
     * not metered, and internet.
     */
    private fun wifi(): Boolean {
        val active = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(active) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Skips items with no code, an existing cover, an invalid code, or a code already completed or
     * queued; a new job starts with 0 attempts and nextAt 0, so it is due at once.
     */
    fun ingest(items: List<SourceFile>) {
        if (!authorized.value) return
        scope.launch {
            var changed = false
            items.forEach { file ->
                val code = file.code ?: return@forEach
                if (file.coverUrl != null || !validCode(code) || completed.containsKey(code) || jobs.containsKey(code)) {
                    return@forEach
                }
                jobs[code] = CoverJob(
                    code = code,
                    sourceId = file.sourceId,
                    fileId = file.fileId,
                    updated = System.currentTimeMillis().toDouble(),
                    attempts = 0,
                    nextAt = 0L
                )
                changed = true
            }
            // Writes once per call, and only when at least one job was added.
            if (changed) persist()
        }
    }

    /**
     * Network callbacks and public methods both reach this, so the lock keeps the
     * check-then-launch of worker from running twice at once.
     */
    @Synchronized
    internal fun reconsider() {
        if (active && enabled.value && authorized.value && wifi()) {
            if (worker?.isActive != true) worker = scope.launch { process() }
        } else {
            worker?.cancel()
            worker = null
            // The waiting message appears only when everything but Wi-Fi allows work.
            if (active && enabled.value && authorized.value) status.value = "等待未计费 Wi-Fi 共享封面"
        }
    }

    /**
     * Returns without work if a loop is already active; otherwise it marks background so process's
     * active check passes, and handles at most 15 jobs within 480,000 ms (8 minutes).
     */
    suspend fun runBackgroundBatch() = withContext(lane) {
        if (!enabled.value || !authorized.value || !wifi()) return@withContext
        if (worker?.isActive == true) return@withContext
        background = true
        worker = coroutineContext[Job]
        try {
            withTimeout(480_000) { process(15) }
        } finally {
            background = false
            worker = null
            // The finally clears the slot and calls reconsider, so a foreground loop can take over
            // even after a timeout cancellation.
            reconsider()
        }
    }

    private suspend fun request(
        code: String,
        token: String,
        method: String,
        lease: String? = null,
        image: ByteArray? = null
    ): JSONObject {
        val builder = Request.Builder()
            .url("$base/v1/cover-contributions/$code")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "M1Player/1.0")
        lease?.let { builder.header("X-Cover-Lease", it) }
        val body = image?.toRequestBody("image/jpeg".toMediaType())
        // PUT needs an image or throws; DELETE has no body; any other method sends a POST with an
        // empty body.
        val call = client.newCall(when (method) {
            "PUT" -> builder.put(body ?: throw SourceException("缺少封面图片")).build()
            "DELETE" -> builder.delete().build()
            else -> builder.post("".toByteArray().toRequestBody()).build()
        })
        // Bridges OkHttp's callback to suspension; cancelling the coroutine cancels the call.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val payload = it.body?.string().orEmpty()
                        if (!it.isSuccessful) {
                            // Example: a 503 with "Retry-After: 120" becomes CoverRetry(false,
                            // 120); a date-form Retry-After parses to null, so that 503 becomes
                            // SourceException; a 401 is always CoverRetry(true, …).
                            val wait = it.header("Retry-After")?.toLongOrNull()
                            continuation.resumeWithException(
                                if (it.code == 401 || wait != null) CoverRetry(it.code == 401, wait ?: 0L)
                                else SourceException("封面共享请求失败：${it.code}")
                            )
                            return
                        }
                        // A success body that is not JSON resumes with the JSONException.
                        continuation.resumeWith(runCatching { JSONObject(payload) })
                    }
                }

                override fun onFailure(call: Call, error: IOException) {
                    continuation.resumeWithException(error)
                }
            })
        }
    }

    internal suspend fun process(maxJobs: Int? = null) {
        var processed = 0
        // Conditions are rechecked on each pass; with maxJobs null the loop runs until a condition
        // fails or the coroutine is cancelled.
        while (active && wifi() && enabled.value && authorized.value && (maxJobs == null || processed < maxJobs)) {
            val now = System.currentTimeMillis()
            // Among jobs whose nextAt has passed, the one with the largest updated value goes
            // first.
            val job = jobs.values.filter { it.nextAt <= now }.maxByOrNull { it.updated }
            if (job == null) {
                status.value = if (jobs.isEmpty()) "共用封面已同步" else "封面补图进度已保存"
                // A background batch ends here, while the foreground loop waits 30 seconds and
                // looks again.
                if (maxJobs != null) return
                delay(30_000)
                continue
            }
            processed++
            val connection = repository.connection(job.sourceId)
            val source = repository.items.value.firstOrNull {
                it.sourceId == job.sourceId && it.fileId == job.fileId
            }
            // The job is dropped with its cached frame when the connection or file is gone, the
            // file's code changed, or it has gained a cover.
            if (connection == null || source == null || source.code != job.code || source.coverUrl != null) {
                jobs.remove(job.code)
                File(directory, "${job.code}.jpg").delete()
                persist()
                continue
            }
            var lease: String? = null
            // true when the server already had a cover and nothing was uploaded
            val result = runCatching {
                // A cleared token ends process entirely, not just this job.
                val activeToken = token ?: return
                status.value = "查询共用封面 · ${job.code}"
                val response = request(job.code, activeToken, "POST")
                response.optString("coverURL").takeIf { it.isNotEmpty() }?.let {
                    complete(job, it)
                    // true marks that no upload happened, which skips the 300 ms pause below.
                    return@runCatching true
                }
                if (response.optString("status") != "claimed") throw SourceException("封面租约无效")
                lease = response.getString("lease").takeIf { it.matches(Regex("[a-f0-9]{64}")) }
                    ?: throw SourceException("封面租约无效")
                val file = File(directory, "${job.code}.jpg")
                // A cached frame of 129 to 512,000 bytes is reused; otherwise a frame is extracted
                // and cached with the same tmp-then-rename steps as persist.
                val image = if (file.exists() && file.length() in 129L..512_000L) file.readBytes()
                else {
                    status.value = "截取封面 · ${job.code}"
                    val url = repository.playback(source)
                    val bytes = CoverFrame.extract(app, connection, source, url)
                    val temp = File(directory, "${job.code}.tmp")
                    temp.outputStream().use {
                        it.write(bytes)
                        it.fd.sync()
                    }
                    check(temp.renameTo(file))
                    bytes
                }
                // onFailure rethrows this, ending the loop without counting an attempt; the cached
                // frame stays for the next run.
                if (!wifi()) throw CancellationException("Wi-Fi 已断开")
                status.value = "上传共用封面 · ${job.code}"
                val coverURL = request(job.code, activeToken, "PUT", lease, image).getString("coverURL")
                complete(job, coverURL)
                false
            }
            result.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                // A 401 clears the token in memory and in the vault, and schedule then cancels the
                // periodic work.
                if (error is CoverRetry && error.unauthorized) {
                    authorized.value = false
                    token = null
                    tokenVault.clear()
                    schedule()
                    status.value = "共享封面令牌已失效"
                    return
                }
                // Release the lease when no cached image is left to retry with
                lease?.takeIf { !File(directory, "${job.code}.jpg").exists() }?.let {
                    // Errors from releasing the lease are ignored.
                    runCatching { request(job.code, token.orEmpty(), "DELETE", it) }
                }
                val attempts = job.attempts + 1
                // CoverRetry waits its Retry-After seconds; other errors wait attempts × 5
                // minutes, capped at 6 hours (third failure: 15 minutes; 72nd onward: 21,600,000
                // ms).
                val delay = if (error is CoverRetry) error.waitSeconds * 1000L
                else minOf(21_600_000L, attempts * 300_000L)
                jobs[job.code] = job.copy(
                    attempts = attempts,
                    nextAt = System.currentTimeMillis() + delay
                )
                persist()
                status.value = "补图暂未完成，已保存重试进度"
            }
            // A failed or uploaded job falls through to a 300 ms pause before the next pass.
            if (result.getOrNull() == true) continue
            delay(300)
        }
    }

    /**
     * An invalid URL throws, which process counts as a failed attempt; the maps are saved before
     * the cached frame is deleted.
     */
    private fun complete(job: CoverJob, coverURL: String) {
        if (!validURL(coverURL)) throw SourceException("封面地址无效")
        completed[job.code] = coverURL
        jobs.remove(job.code)
        persist()
        File(directory, "${job.code}.jpg").delete()
    }

}

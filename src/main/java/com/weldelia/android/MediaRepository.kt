/*
 * Keeps the source connections, the file catalog, per-source status text and the last error, and
 * exposes each as a StateFlow. Connecting a source checks it, writes it to SourceVault and starts
 * a full scan. refresh runs one coroutine per source on an IO scope; it pulls pages from the
 * provider's SourceAdapter, commits them to MediaDatabase and looks up metadata for their codes.
 * publish rebuilds items from the database with cover URLs overlaid, so write paths end by calling
 * it. User actions update items first and persist in the background.
 */
package com.weldelia.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The application context must be an M1App, because prewarmVisible and maybeCleanWatchedCache cast
 * it.
 */
class MediaRepository(context: Context) {
    private val app = context.applicationContext
    private val vault = SourceVault(app)
    private val database = MediaDatabase(app)
    private val coverUpdates = CoverUpdates(app)
    private var localCovers: Map<String, String> = emptyMap()
    private val metadataBase = "https://metadata.example"

    private val prefixPreferences = app.getSharedPreferences("metadata_prefixes", Context.MODE_PRIVATE)
    private val activityPreferences =
        app.getSharedPreferences("provider_activity", Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failed or cancelled scan from cancelling the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one scan job per source id. refresh ignores a call while that id's job is active, and
     * the job removes its entry when it ends.
     */
    private val running = ConcurrentHashMap<String, Job>()
    /**
     * Maps "id|size|updated" to the elapsedRealtime at fetch time and the link.
     */
    private val prewarmed = ConcurrentHashMap<String, Pair<Long, PlaybackLink>>()
    private var prewarmJob: Job? = null

    private val _sources = MutableStateFlow<List<SourceConnection>>(emptyList())
    val sources: StateFlow<List<SourceConnection>> = _sources

    /**
     * Filled synchronously from the database at construction; covers are not applied until publish
     * first runs.
     */
    private val _items = MutableStateFlow<List<SourceFile>>(database.all())
    val items: StateFlow<List<SourceFile>> = _items

    private val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    init {
        scope.launch { coverUpdates.urls.collect { publish() } }
        runCatching {
            // A malformed stored list makes runCatching fail and leaves the prefix set as it was.
            JSONArray(prefixPreferences.getString("prefixes", "[]").orEmpty())
                .strings()
                .toSet()
        }.onSuccess(MediaNames::setKnownPrefixes)
        // If the vault can't be read, sources stay empty and the message goes to error.
        runCatching { vault.load() }
            .onSuccess { _sources.value = it }
            .onFailure { _error.value = "无法读取本机来源凭据：${it.message}" }
    }

    fun dismissError() {
        _error.value = null
    }

    fun setLocalCovers(value: Map<String, String>) {
        localCovers = value
        publish()
    }

    fun connection(id: String): SourceConnection? = _sources.value.firstOrNull { it.id == id }

    private fun saveConnection(value: SourceConnection) {
        // A connection with the same id is replaced and the new one moved to the end. The vault is
        // written first, so if saving throws, the flow is unchanged and no scan starts.
        val next = _sources.value.filterNot { it.id == value.id } + value
        vault.save(next)
        _sources.value = next
        refresh(value.id, full = true)
    }

    suspend fun connectPikPak(username: String, password: String, name: String) {
        withContext(Dispatchers.IO) {
            val connection = PikPakDav.connection(username, password, name.trim())
            // If listing the root throws, the exception leaves before saveConnection, so nothing
            // is stored.
            PikPakDav.listing(connection, "/")
            saveConnection(connection)
        }
    }

    suspend fun connect115(ticket: Cloud115Ticket) {
        withContext(Dispatchers.IO) {
            saveConnection(Cloud115.completeLogin(ticket))
        }
    }

    suspend fun connectSMB(
        address: String,
        share: String,
        root: String,
        username: String,
        password: String,
        domain: String,
        guest: Boolean,
        name: String,
    ) {
        withContext(Dispatchers.IO) {
            val connection = SmbSource.connection(
                address, share, root, username, password, domain, guest, name,
            )
            // As with the other connect methods, a throwing verify leaves nothing stored.
            SmbSource.verify(connection)
            saveConnection(connection)
        }
    }

    fun remove(id: String) {
        // Removes the scan job, cached links whose key begins with the id and a colon, the stored
        // connection and the source's database rows.
        running.remove(id)?.cancel()
        prewarmed.keys.removeIf { it.startsWith("$id:") }
        val next = _sources.value.filterNot { it.id == id }
        vault.save(next)
        _sources.value = next
        database.removeSource(id)
        publish()
    }

    fun refreshAll() {
        coverUpdates.start()
        // Each source gets a non-full refresh; sources already scanning are skipped.
        _sources.value.forEach { refresh(it.id) }
    }

    fun pauseAll() {
        coverUpdates.stop()
        // Cancelled scans record the paused status in their catch block. A later refresh resumes
        // from database.scanState when a cursor is saved there.
        running.values.forEach { it.cancel() }
        prewarmJob?.cancel()
    }

    fun refresh(id: String, full: Boolean = false) {
        if (running[id]?.isActive == true) return
        val source = connection(id) ?: return
        val job = scope.launch {
            try {
                runCatching { ensurePrefixes() }
                val adapter = adapter(source)
                val state = database.scanState(id)
                val sourceKind = source.provider
                val seen = _items.value
                    .filter { it.sourceId == id }
                    .mapTo(hashSetOf()) { it.fileId }
                // A scan restarts when full is requested or no cursor was saved; otherwise it
                // resumes the saved cursor.
                val restart = full || state?.first == null
                // 已有条目时，全新扫描改用增量游标。
                var addOnly = !full && restart && seen.isNotEmpty() && sourceKind != "smb"
                // Resuming a saved cursor that carries "incremental":true gives false, so resuming
                // an add-only pass never clears rows. A full scan, a source with no scan state, or
                // any "smb" scan gives true.
                var clearMissing = if (!full && state != null && sourceKind != "smb") {
                    !restart &&
                        state.first?.contains("\"incremental\":true") != true &&
                        (sourceKind != "pikpak" || state.first?.startsWith("{") != true)
                } else {
                    true
                }
                if (restart) database.startScan(id)
                // An add-only "115" pass starts at offset 0 with total -1 and the flag.
                // JSONObject.toString writes no spaces, so the contains check above matches it
                // later. A "pikpak" pass gets a directory list; otherwise null starts from the
                // beginning.
                var cursor = when {
                    !restart -> state?.first
                    addOnly && sourceKind == "115" ->
                        JSONObject().put("offset", 0).put("total", -1).put("incremental", true).toString()
                    addOnly && sourceKind == "pikpak" -> pikPakIncrementalCursor(id)
                    else -> null
                }
                status(id, "")
                var pages = 0
                var replayedFromScratch = false
                while (true) {
                    val page = try {
                        adapter.scanPage(source, cursor)
                    } catch (changed: InventoryChangedException) {
                        // The scan restarts from scratch only once, with clearing on and add-only
                        // off. A second change during that replay falls through to the generic
                        // catch and becomes the status.
                        if (replayedFromScratch) throw changed
                        database.startScan(id)
                        status(id, "")
                        clearMissing = true
                        cursor = null
                        replayedFromScratch = true
                        addOnly = false
                        continue
                    }
                    // 115 增量扫描遇到整页都是已知文件时停止。
                    val stopAfterPage = addOnly &&
                        sourceKind == "115" &&
                        page.items.isNotEmpty() &&
                        page.items.all { it.fileId in seen }
                    val committed = if (stopAfterPage) {
                        // Clearing nextCursor makes this the last committed page and ends the loop
                        // at the cursor step.
                        page.copy(nextCursor = null)
                    } else {
                        page
                    }
                    database.commitPage(id, committed, clearMissing)
                    pages += 1
                    // 有结果或扫描结束时刷新一次，避免中断后丢失；不随每页重排和渲染
                    // 整份目录，让页请求持续推进。
                    if (committed.items.isNotEmpty() || committed.nextCursor == null) publish()
                    status(id, "$pages${_items.value.count { it.sourceId == id }}")
                    // Metadata failures are swallowed, so a lookup error never stops paging.
                    runCatching { matchMetadata(page.items) }
                    cursor = committed.nextCursor ?: break
                }
                // This runs on a full scan or when the last successful fetch is at least 30
                // minutes (1,800,000 ms) old. The time is saved only on success, so a failed fetch
                // is retried on the next scan.
                if (sourceKind == "115" && (full ||
                        System.currentTimeMillis() - activityPreferences.getLong(id, 0L) >= 30 * 60_000L
                    )) {
                    runCatching { Cloud115.accountActivity(source) }.onSuccess {
                        database.updateAccountActivity(id, it)
                        activityPreferences.edit().putLong(id, System.currentTimeMillis()).apply()
                        publish()
                    }
                }
                status(id, "${_items.value.count { it.sourceId == id }}")
            } catch (cause: CancellationException) {
                status(id, "已暂停，下次继续")
                // Rethrowing keeps the coroutine cancelled; the finally block clears the running
                // entry in every outcome.
                throw cause
            } catch (cause: Exception) {
                // Any other failure ends the scan, and its message becomes the source's status.
                status(id, cause.message.orEmpty())
            } finally {
                running.remove(id)
            }
        }
        running[id] = job
    }

    // 增量游标：根目录、已知目录、最近变动的父目录，以及轮换选出的至多 16 个已知目录。
    private fun pikPakIncrementalCursor(id: String): String {
        // Only entries starting with '/' count, falling back to ["/"], so the modulo below never
        // divides by zero.
        val known = database.directories(id).filter { it.startsWith('/') }.ifEmpty { listOf("/") }
        val pending = linkedSetOf("/")
        // Top-level means one segment: "/a" trims to "a" and is added, while "/a/b" splits into
        // two and is not.
        pending.addAll(known.filter { it.trim('/').split('/').size == 1 })
        pending.addAll(database.recentParents(id))
        val rotation = database.nextDirectoryRotation(id, known.size) % known.size
        // With 20 known directories and rotation 18, indices 18, 19 and then 0 through 13 are
        // added.
        for (index in 0 until minOf(16, known.size)) {
            pending.add(known[(rotation + index) % known.size])
        }
        return JSONObject()
            .put("pending", JSONArray(pending.sorted().reversed()))
            .put("known", JSONArray(known))
            .put("visited", JSONArray())
            .toString()
    }

    private fun status(id: String, value: String) {
        // Each call replaces the whole map with one entry changed; an empty string marks a scan
        // that has just started.
        _statuses.value = _statuses.value + (id to value)
    }
    private fun publish() {
        // With +, localCovers wins when both maps hold the same code.
        val covers = coverUpdates.urls.value + localCovers
        _items.value = database.all()
            .map { item -> item.code?.let(covers::get)?.let { item.copy(coverUrl = it) } ?: item }
    }

    private fun adapter(source: SourceConnection): SourceAdapter = when (source.provider) {
        "smb" -> SmbSource
        "115" -> Cloud115
        "pikpak" -> PikPakDav
        else -> throw SourceException("${source.provider}")
    }

    suspend fun playback(item: SourceFile, fresh: Boolean = false): PlaybackLink = withContext(Dispatchers.IO) {
        // 预热的直链只在进程内保存 60 秒；表超过 64 项时先清过期项，再淘汰最旧的一项。
        val now = SystemClock.elapsedRealtime()
        if (prewarmed.size > 64) prewarmed.entries.removeIf { now - it.value.first >= 60_000L }
        // Each call evicts at most one unexpired entry. For example, 66 live entries shrink to 65.
        if (prewarmed.size > 64) prewarmed.entries.minByOrNull { it.value.first }?.let { prewarmed.remove(it.key) }
        // 以 id、大小和修改时间为键，文件变动后不复用旧直链。
        val key = "${item.id}|${item.size}|${item.updated}"
        // With fresh set, the cached link is skipped, but the new link still replaces it below.
        prewarmed[key]?.takeIf { !fresh && now - it.first < 60_000L }?.let { return@withContext it.second }
        // A removed source throws rather than returning a stale link.
        val source = connection(item.sourceId) ?: throw SourceException("")
        adapter(source).playback(source, item)
            .also { prewarmed[key] = SystemClock.elapsedRealtime() to it }
    }

    fun prewarmVisible(files: List<SourceFile>) {
        // Prewarming needs the cache setting on, no prewarm already running, and Wi-Fi on the
        // active network.
        if (!(app as M1App).playbackCache.prewarmEnabled) return
        if (prewarmJob?.isActive == true) return
        // 只在 Wi-Fi 下预热。
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return
        prewarmJob = scope.launch {
            // Only the first two files are fetched, through playback so the links land in
            // prewarmed. Removed sources are skipped, and failures are ignored.
            for (item in files.take(2)) {
                connection(item.sourceId) ?: continue
                runCatching { playback(item) }
            }
        }
    }

    fun toggleFavorite(item: SourceFile) {
        // The new value flips the passed item's flag, not the one in the current list. The list
        // changes at once, and the database write follows on the IO scope.
        val value = !item.favorite
        _items.value = _items.value.map { if (it.id == item.id) it.copy(favorite = value) else it }
        scope.launch { database.setFavorite(item, value) }
    }

    fun saveProgress(item: SourceFile, positionMs: Long, durationMs: Long) {
        _items.value = _items.value.map {
            if (it.id == item.id) it.copy(finished = true, progressMs = positionMs, progressDurationMs = durationMs)
            else it
        }
        scope.launch { database.saveProgress(item, positionMs, durationMs) }
    }

    fun markWatched(item: SourceFile) {
        // Only the first watch is recorded; later calls keep the original time.
        if (_items.value.any { it.id == item.id && it.watchedAt > 0L }) return
        val time = System.currentTimeMillis()
        _items.value = _items.value.map { if (it.id == item.id) it.copy(watchedAt = time) else it }
        scope.launch { database.markWatched(item, time) }
    }

    // 已看完的文件不再保留播放缓存。
    fun maybeCleanWatchedCache(file: SourceFile) {
        // The check uses the in-memory list, so a file absent from items is left alone.
        if (_items.value.none { it.id == file.id && it.isWatched }) return
        (app as M1App).playbackCache.remove(file)
    }

    private fun ensurePrefixes() {
        val last = prefixPreferences.getLong("checked", 0L)
        // The fetch happens at most once per 24 hours (86,400,000 ms). "checked" updates only
        // after a 200, so a failed call is retried on the next scan. Exceptions go to the caller.
        if (System.currentTimeMillis() - last < 24 * 60 * 60_000L) return
        val response = ProviderHttp.request(
            URL("$metadataBase/v1/metadata/prefixes"),
            maxBytes = 512 * 1024,
        )
        if (response.status != 200) return
        // Keeps only 2–16 alphanumeric characters, lowercased to match MediaNames.code: "ABC"
        // becomes "abc", and "A" is dropped.
        val prefixes = response.json().getJSONArray("prefixes").strings()
            .filter { it.matches(Regex("[A-Za-z0-9]{2,16}")) }
            .map { it.lowercase() }
            .toSet()
        MediaNames.setKnownPrefixes(prefixes)
        prefixPreferences.edit()
            .putString("prefixes", JSONArray(prefixes.sorted()).toString())
            .putLong("checked", System.currentTimeMillis())
            .apply()
    }

    private fun matchMetadata(items: List<SourceFile>) {
        val codes = items.mapNotNull { it.code }.distinct()
        val now = System.currentTimeMillis()
        // 本地缓存仍新鲜时直接套用，只为过期的 code 请求元数据服务。
        codes.filter { database.metadataFresh(it, now) }.forEach(database::applyCachedMetadata)
        val stale = codes.filterNot { database.metadataFresh(it, now) }
        // For example, 250 stale codes make three requests of 100, 100 and 50. A failing batch
        // throws out of the method, so later batches and the final publish are skipped, while
        // earlier batches stay written.
        stale.chunked(100).forEach { batch ->
        val body = JSONObject().put("codes", JSONArray(batch)).toString().toByteArray()
        val response = ProviderHttp.request(
            URL("$metadataBase/v1/metadata/lookup"),
            method = "POST",
            headers = mapOf("Content-Type" to "application/json"),
            body = body,
            maxBytes = 2 * 1024 * 1024,
        )
        if (response.status != 200) throw SourceException("元数据服务不可用")
        val root = response.json()
        val resolvedObject = root.getJSONObject("items")
        val missing = root.getJSONArray("missing").strings()
        // items 与 missing 必须恰好覆盖本批请求的 code。
        val resolved = resolvedObject.keys().asSequence().toList()
        // With batch [A, B], items {A} plus missing [B] pass. Missing [B, B] fails on size, and an
        // extra C fails on the set.
        if ((resolved + missing).let { it.size != batch.size || it.toSet() != batch.toSet() }) {
            throw SourceException("元数据响应不完整")
        }
        batch.forEach { code ->
            val value = resolvedObject.optJSONObject(code)
            // 限制演员与标签的数量和长度；封面只接受元数据服务的 https 地址。
            val actresses = value?.optJSONArray("actresses")?.strings().orEmpty()
            val tags = value?.optJSONArray("tags")?.strings().orEmpty()
            if (actresses.size > 100 || tags.size > 100 || (actresses + tags).any { it.length > 120 }) {
                throw SourceException("元数据格式无效")
            }
            val cover = value?.optString("coverURL")?.takeIf { it.isNotBlank() }
            if (cover != null && !isTrustedCover(cover)) throw SourceException("封面地址无效")
            database.updateMetadata(code, actresses, tags, cover, now)
        }
    }
        // publish runs only when this page had at least one code.
        if (codes.isNotEmpty()) publish()
    }

    /**
     * Accepts only https URLs on metadata.example under /covers/ with no user info; an unparsable
     * URL yields false.
     */
    private fun isTrustedCover(value: String): Boolean = runCatching {
        val uri = URL(value)
        uri.protocol == "https" &&
            uri.host == "metadata.example" &&
            uri.path.startsWith("/covers/") &&
            uri.userInfo == null
    }.getOrDefault(false)
}

/**
 * Reads every element by index with getString, keeping order.
 */
fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

/*
 * Keeps an on-disk, least-recently-used media cache bounded by CACHE_LIMIT, with preference flags
 * for caching and prewarming. factory wraps an upstream source so reads fill and reuse the cache,
 * prefetch builds a PlaybackPrefetch over the same cache with a shared position cursor, and remove
 * and clear drop entries. Keys hash a file's id, size and update time, so a changed file gets a
 * new key.
 */
@file:JvmName("PlaybackCacheKt")

package com.weldelia.android

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.concurrent.atomic.AtomicLong

internal const val PREFETCH_CHUNK = 1_048_576L

internal const val PREFETCH_AHEAD = 402_653_184L

internal const val CACHE_LIMIT = 512L * 1024 * 1024

class PlaybackCache(context: Context) {
    private val preferences = context.getSharedPreferences("playback-cache", Context.MODE_PRIVATE)
    /**
     * SimpleCache allows one instance per directory at a time, so a second PlaybackCache in the
     * same process would fail here.
     */
    private val cache = SimpleCache(
        File(context.noBackupFilesDir, "video-cache"),
        LeastRecentlyUsedCacheEvictor(CACHE_LIMIT),
        StandaloneDatabaseProvider(context),
    )

    var enabled: Boolean
        get() = preferences.getBoolean("enabled", true)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()

    var prewarmEnabled: Boolean
        get() = preferences.getBoolean("prewarm", true)
        set(value) = preferences.edit().putBoolean("prewarm", value).apply()

    val sizeBytes: Long get() = cache.cacheSpace

    fun factory(upstream: DataSource.Factory, file: SourceFile, progressive: Boolean = false): DataSource.Factory {
        if (!enabled) return upstream
        val identity = "${file.id}|${file.size}|${file.updated}"
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(cache))
            .setCacheKeyFactory { dataSpec ->
                if (progressive) "$identity|progressive".sha256() else "$identity|${dataSpec.uri}".sha256()
            }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun prefetch(upstream: DataSource.Factory, file: SourceFile, uri: Uri, progressive: Boolean): PlaybackPrefetch? {
        if (!enabled || !progressive || file.size <= 0) return null
        val upstreamFactory = factory(upstream, file, progressive = true)
        // -1 marks that no source has opened yet.
        val cursor = AtomicLong(-1L)
        val prefetchFactory = DataSource.Factory {
            PlaybackCursorSource(upstreamFactory.createDataSource(), cursor)
        }
        return PlaybackPrefetch(
            prefetchFactory,
            upstreamFactory,
            cache,
            uri,
            "${file.id}|${file.size}|${file.updated}|progressive".sha256(),
            file.size,
            cursor,
        )
    }

    fun remove(file: SourceFile) {
        // Only the progressive entry goes; per-URI entries stay until clear or eviction.
        cache.removeResource("${file.id}|${file.size}|${file.updated}|progressive".sha256())
    }

    fun clear() {
        // Keys are copied first so removal does not change the set being iterated.
        cache.keys.toList().forEach(cache::removeResource)
    }
}

@file:JvmName("PlaybackCacheKt")

package com.weldelia.android

internal const val PREFETCH_CHUNK = 1_048_576L

internal const val PREFETCH_AHEAD = 402_653_184L

internal const val CACHE_LIMIT = 512L * 1024 * 1024

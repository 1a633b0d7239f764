package com.weldelia.android

object PlaybackPolicy {
    // Resumes from saved progress, otherwise starts 15 s in when the media is long enough;
    // the result is kept at least one second before the end.
    fun startPosition(savedMs: Long, hasProgress: Boolean, durationMs: Long): Long {
        if (durationMs <= 0L) return 0L
        val raw = if (hasProgress) savedMs.coerceAtLeast(0L) else if (durationMs > 15_000L) 15_000L else 0L
        // Under one second of duration the cap becomes zero; e.g. 800 ms gives 0.
        return raw.coerceAtMost((durationMs - 1_000L).coerceAtLeast(0L))
    }

    fun shouldMarkWatched(actualPlayingMs: Long): Boolean = actualPlayingMs >= 10_000L

    fun stalledForRecovery(
        wantsPlayback: Boolean,
        ready: Boolean,
        buffering: Boolean,
        advancedForMs: Long,
        attempts: Int
    ): Boolean {
        // Stops after two attempts; advancedForMs must reach 12 s.
        return wantsPlayback && ready && !buffering && advancedForMs >= 12_000L && attempts < 2
    }
}

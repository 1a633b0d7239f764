/*
 * Suspends the caller until the given prefetch's run call returns.
 */
package com.weldelia.android

internal suspend fun runPlaybackPrefetch(prefetch: PlaybackPrefetch) {
    prefetch.run()
}

/*
 * Tears down a libVLC playback session when a Compose DisposableEffect that returns this result is
 * disposed. It first saves progress for the matching repository item while the player can still
 * report time and length. It then stops and releases the player and LibVLC, closes any bridge held
 * in the shared state, and drops the keep-screen-on flag.
 */
package com.weldelia.android

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class PlaybackTeardown(
    private val repository: MediaRepository,
    private val player: MediaPlayer,
    private val vlc: LibVLC,
    private val bridge: MutableState<CompatMediaBridge?>,
    private val activity: CompatPlayerActivity,
    private val sourceID: String,
    private val fileID: String,
) : DisposableEffectResult {
    override fun dispose() {
        repository.items.value.firstOrNull { it.sourceId == sourceID && it.fileId == fileID }
            ?.takeIf { player.length > 0 }?.let {
                repository.saveProgress(it, player.time.coerceAtLeast(0), player.length)
            }
        player.stop(); player.detachViews(); player.release(); vlc.release(); bridge.value?.close()
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

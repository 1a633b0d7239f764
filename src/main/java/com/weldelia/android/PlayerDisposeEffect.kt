/*
 * Runs as the player screen leaves composition: it saves progress, detaches and releases the
 * player, then returns orientation and screen-on control to the activity.
 */
package com.weldelia.android

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposeEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val activity: PlayerActivity,
    private val current: MutableState<SourceFile?>,
    private val repository: MediaRepository,
) : DisposableEffectResult {
    /**
     * The save runs only when duration is positive, so an unknown duration (ExoPlayer reports it
     * as negative) or a null current file skips it, and a negative position is stored as 0.
     */
    override fun dispose() {
        // Persist the playback position before the player is released
        if (player.duration > 0L) current.value?.let { repository.saveProgress(it, player.currentPosition.coerceAtLeast(0L), player.duration) }
        player.removeListener(listener)
        player.release()
        // Resets orientation to unspecified and drops keep-screen-on so later screens are neither
        // locked nor kept awake.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

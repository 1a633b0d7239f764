/*
 * Mirrors ExoPlayer events into Compose state: the playing flag, loading, error message,
 * recoverable flag and duration. A parse or decode error on a non-HLS link that belongs to the
 * current file saves progress and hands playback to CompatPlayerActivity at the same position,
 * then closes this activity. Any other error shows its code name instead.
 */
package com.weldelia.android

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenListener(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val repository: MediaRepository,
    private val activity: PlayerActivity,
    private val current: MutableState<SourceFile?>,
    private val activeLink: MutableState<Pair<String, PlaybackLink>?>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val recoverableError: MutableState<Boolean>,
    private val duration: MutableLongState
) : Player.Listener {
    override fun onIsPlayingChanged(value: Boolean) {
        playing.value = value
    }

    override fun onPlayerError(error: PlaybackException) {
        val file = current.value
        // The active link is used only if it was opened for the current file's id; a leftover link
        // from another file gives null.
        val link = activeLink.value?.takeIf { it.first == file?.id }?.second
        // Parsing and decoding failures on a non-HLS stream fall back to the compatibility player.
        if (file != null && link != null && file.size > 0 && error.errorCode in 3000 until 5000 && link.mimeType != MimeTypes.APPLICATION_M3U8 && !Uri.parse(link.url).path.orEmpty().endsWith(".m3u8", true)) {
            // The position is clamped to zero or more, saved, and passed as the "position" extra
            // so the compatibility player resumes there.
            val position = player.currentPosition.coerceAtLeast(0)
            repository.saveProgress(file, position, player.duration.coerceAtLeast(0))
            activity.startActivity(Intent(activity, CompatPlayerActivity::class.java).putExtra("source", file.sourceId).putExtra("file", file.fileId).putExtra("position", position))
            activity.finish()
            return
        }
        loading.value = false
        message.value = "无法播放：${error.errorCodeName}"
        // Only Media3 I/O errors (2000–2999) set this flag; every other error clears it.
        recoverableError.value = error.errorCode in 2000 until 3000
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            loading.value = false
            recoverableError.value = false
            // An unknown duration is negative and is stored as 0, which the drag gestures treat as
            // not seekable.
            duration.longValue = player.duration.coerceAtLeast(0)
        }
    }
}

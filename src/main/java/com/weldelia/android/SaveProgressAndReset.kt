/*
 * Switches playback to another file. It first saves the previous file's progress, then selects the
 * new file and resets per-file screen state.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SaveProgressAndReset(
    private val file: SourceFile,
    private val current: MutableState<SourceFile?>,
    private val repository: MediaRepository,
    private val player: ExoPlayer,
    private val duration: MutableLongState,
    private val retryPosition: MutableLongState,
    private val subtitleMode: MutableState<String>,
    private val drawer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val saved = current.value
        // Negative positions are clamped to 0, and nothing is saved when no file was current.
        if (saved != null) repository.saveProgress(saved, player.currentPosition.coerceAtLeast(0), duration.longValue)
        // Must follow the save, or progress would be stored against the new file.
        current.value = file
        retryPosition.longValue = -1L
        subtitleMode.value = "双语"
        drawer.value = false
    }
}

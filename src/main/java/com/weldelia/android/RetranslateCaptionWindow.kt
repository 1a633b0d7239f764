/*
 * Retranslates one caption window. Only on success does it replace that window's cues in the
 * shared map. On failure the map is left untouched and a status message is shown instead.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal suspend fun retranslateCaptionWindow(
    service: CaptionService,
    file: SourceFile,
    captionWindow: Int,
    old: List<CaptionCue>,
    captionWindows: MutableState<Map<Int, List<CaptionCue>>>,
    captionStatus: MutableState<String>
) {
    val result = runCatching { service.retranslate(file, captionWindow, old) }
    result.onSuccess { retranslated ->
        captionWindows.value = captionWindows.value + (captionWindow to retranslated)
        captionStatus.value = "重译完成"
    }
    // Falls back to a fixed message when the error has none.
    result.onFailure { error -> captionStatus.value = error.message ?: "重译失败，原字幕已保留" }
}

/*
 * Re-resolves a file's playback address and reports progress and outcome through detailStatus.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainScreenRefreshPlayback(
    private val detailStatus: MutableState<String>,
    private val repository: MediaRepository,
    private val file: SourceFile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        detailStatus.value = "正在重新解析播放地址…"
        // Any thrown error is caught; its message is shown, or a fallback text when the message is
        // null.
        runCatching { repository.playback(file, true) }
            .onSuccess { detailStatus.value = "播放地址已更新，下次播放会重新获取" }
            .onFailure { detailStatus.value = it.message ?: "解析失败" }
    }
}

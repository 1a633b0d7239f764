/*
 * Asks the store to prepare local captions, and on an exception writes its message or a fallback
 * into failure.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal suspend fun prepareLocalModel(
    store: AccountStore,
    failure: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        store.prepareLocalCaptions()
    } catch (error: Exception) {
        failure.value = error.message ?: "模型准备失败"
    } finally {
        // In finally so busy is cleared after success and failure alike.
        busy.value = false
    }
}

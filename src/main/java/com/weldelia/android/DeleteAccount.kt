/*
 * Deletes the account through the store; on an exception, writes its message, or a fixed fallback
 * text, into failure.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal suspend fun deleteAccount(store: AccountStore, failure: MutableState<String>) {
    try {
        store.delete()
    } catch (error: Exception) {
        failure.value = error.message ?: "删除失败"
    }
}

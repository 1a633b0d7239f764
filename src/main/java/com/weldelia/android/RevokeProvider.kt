/*
 * Asks RemoteDownloads to revoke the provider and reports any failure in error, with a fallback
 * text.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

suspend fun revokeProvider(remote: RemoteDownloads, provider: String, error: MutableState<String>) {
    runCatching { remote.revoke(provider) }.onFailure { error.value = it.message ?: "取消配对失败" }
}

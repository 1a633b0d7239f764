/*
 * Revokes a provider's pairing and writes any failure's message, or a fallback text, into error.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

suspend fun revokeOldPairing(remote: RemoteDownloads, provider: String, error: MutableState<String>) {
    runCatching { remote.revoke(provider) }.onFailure { error.value = it.message ?: "取消配对失败" }
}

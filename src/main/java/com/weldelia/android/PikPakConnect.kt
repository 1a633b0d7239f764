/*
 * Sends the PikPak token to RemoteDownloads, clears it on success, and puts any failure message
 * into error.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

suspend fun pikPakConnect(
    downloads: RemoteDownloads,
    token: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        downloads.connectPikPak(token.value)
        token.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "PikPak 连接失败"
    } finally {
        // Runs on success and on failure alike.
        busy.value = false
    }
}

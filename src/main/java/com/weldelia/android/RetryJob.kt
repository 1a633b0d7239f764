/*
 * Retries a provider's remote job and writes any failure's message, or a fallback text, into
 * error.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

suspend fun retryJob(
    remote: RemoteDownloads,
    provider: String,
    job: RemoteJob,
    error: MutableState<String>
) {
    runCatching { remote.retry(provider, job) }.onFailure { error.value = it.message ?: "重试失败" }
}

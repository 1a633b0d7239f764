/*
 * Requests an email code for the current address and keeps the returned challenge id, which
 * verifyEmailCode later sends back with the typed code.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal suspend fun sendEmailCode(
    store: AccountStore,
    email: MutableState<String>,
    challengeId: MutableState<String>,
    emailCode: MutableState<String>,
    failure: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val challenge = store.sendCode(email.value)
        challengeId.value = challenge
        // Cleared only after sendCode returns, so a failed send leaves the old id and code
        // untouched.
        emailCode.value = ""
    } catch (error: Exception) {
        failure.value = error.message ?: "发送失败"
    } finally {
        // Runs on every outcome, so the busy flag never stays set.
        busy.value = false
    }
}

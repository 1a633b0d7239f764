/*
 * Verifies the typed code against the challenge id from sendEmailCode; on success both are
 * cleared, so another login needs a new send.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal suspend fun verifyEmailCode(
    store: AccountStore,
    challengeId: MutableState<String>,
    emailCode: MutableState<String>,
    failure: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        store.verifyCode(challengeId.value, emailCode.value)
        // Reached only when verifyCode does not throw, so after a failure the user can fix the
        // code and retry.
        emailCode.value = ""
        challengeId.value = ""
    } catch (error: Exception) {
        failure.value = error.message ?: "登录失败"
    } finally {
        busy.value = false
    }
}

/*
 * Connects the repository to an SMB share using the form's current state values. On success it
 * clears the password and then calls close; on an exception the message goes to error instead.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

suspend fun connectSmb(
    repository: MediaRepository,
    close: () -> Unit,
    address: MutableState<String>,
    share: MutableState<String>,
    root: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    domain: MutableState<String>,
    guest: MutableState<Boolean>,
    name: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        repository.connectSMB(
            address.value,
            share.value,
            root.value,
            username.value,
            password.value,
            domain.value,
            guest.value,
            name.value
        )
        // This runs only after a successful connect, so a failed attempt leaves the entered
        // password in place.
        password.value = ""
        close()
    } catch (e: Exception) {
        error.value = e.message ?: "连接失败"
    } finally {
        // Runs whether or not the connect succeeds.
        busy.value = false
    }
}

/*
 * Reads each login field's current state value and forwards it, with the path, to
 * SmbSource.directories.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

/**
 * Suspends, so it must run in a coroutine.
 */
suspend fun smbLoginBrowseDirectories(
    path: String,
    address: MutableState<String>,
    share: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    domain: MutableState<String>,
    guest: MutableState<Boolean>,
): List<String> = SmbSource.directories(
    address.value, share.value, path, username.value, password.value, domain.value, guest.value
)

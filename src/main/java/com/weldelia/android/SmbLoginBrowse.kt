/*
 * Lists SMB folders at a path for a login screen's folder picker in a coroutine and reports back
 * only through the given state holders.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the folders under path and opens the folder dialog on them; a failure lands in error.
 */
fun smbLoginBrowse(
    scope: CoroutineScope,
    folderPath: MutableState<String>,
    folderBusy: MutableState<Boolean>,
    error: MutableState<String>,
    address: MutableState<String>,
    share: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    domain: MutableState<String>,
    guest: MutableState<Boolean>,
    folders: MutableState<List<String>>,
    folderDialog: MutableState<Boolean>,
    path: String,
) {
    // Set before launching so the busy state shows at once; the finally clears it on success, on
    // failure and on cancellation.
    folderBusy.value = true
    scope.launch {
        try {
            // The listing runs on the IO dispatcher with the connection fields as they are at that
            // moment.
            folders.value = withContext(Dispatchers.IO) {
                smbLoginBrowseDirectories(path, address, share, username, password, domain, guest)
            }
            // The path and the dialog change only after a successful listing, so a failure keeps
            // the previous path.
            folderPath.value = path
            folderDialog.value = true
        } catch (e: Exception) {
            // A null message falls back to fixed text.
            error.value = e.message ?: "无法读取文件夹"
        } finally {
            folderBusy.value = false
        }
    }
}

/*
 * Renders one folder name as a text button that browses into that subfolder through
 * smbLoginBrowse. The login and dialog states pass through unchanged, so the browse updates the
 * same values the screen shows.
 */
package com.weldelia.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class SmbLoginFolderItem(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val folderPath: MutableState<String>,
    private val folderBusy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val address: MutableState<String>,
    private val share: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val domain: MutableState<String>,
    private val guest: MutableState<Boolean>,
    private val folders: MutableState<List<String>>,
    private val folderDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // Items must be Strings; any other type throws ClassCastException here.
        val folder = items[index] as String
        // Keyed on scope and folder only; folderPath is read inside the lambda when clicked, so
        // the path current at click time is used.
        val onClick: () -> Unit = remember(scope, folder) {
            {
                // The child path adds one slash: at "/" folder docs gives "/docs", at "/a" it
                // gives "/a/docs".
                smbLoginBrowse(
                    scope,
                    folderPath,
                    folderBusy,
                    error,
                    address,
                    share,
                    username,
                    password,
                    domain,
                    guest,
                    folders,
                    folderDialog,
                    if (folderPath.value == "/") "/$folder" else "${folderPath.value}/$folder",
                )
            }
        }
        TextButton(onClick = onClick) { Text("📁 $folder") }
    }
}

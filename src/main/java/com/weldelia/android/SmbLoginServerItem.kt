/*
 * Renders one discovered SMB server as a button labelled name · address; clicking it runs an
 * SmbServerFill built from the server and the address and name states.
 */
package com.weldelia.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SmbLoginServerItem(
    private val items: List<*>,
    private val address: MutableState<String>,
    private val name: MutableState<String>,
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // Items must be SmbServer; anything else throws ClassCastException.
        val server = items[index] as SmbServer
        val onClick: () -> Unit =
            remember(server) { SmbServerFill(server, address, name) }
        TextButton(onClick = onClick) { Text("${server.name} · ${server.address}") }
    }
}

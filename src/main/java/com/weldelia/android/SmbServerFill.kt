/*
 * A callable that copies a chosen SmbServer's address into the form, and fills the name only when
 * it is blank.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

class SmbServerFill(
    private val server: SmbServer,
    private val address: MutableState<String>,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        address.value = server.address
        if (name.value.isBlank()) name.value = server.name
    }
}

/*
 * Click callback that stores its captured name into the shared selected-actress state.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal class MainScreenSelectActress(
    private val name: String,
    private val selectedActress: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedActress.value = name
    }
}

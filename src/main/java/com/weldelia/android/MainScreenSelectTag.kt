/*
 * Callback that writes whatever tag it receives into the selected-tag state.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal class MainScreenSelectTag(
    private val selectedTag: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(tag: String) {
        selectedTag.value = tag
    }
}

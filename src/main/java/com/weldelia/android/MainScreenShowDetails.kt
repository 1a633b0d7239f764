/*
 * Callback that puts its captured file into the details state when invoked.
 */
package com.weldelia.android

import androidx.compose.runtime.MutableState

internal class MainScreenShowDetails(
    private val file: SourceFile,
    private val details: MutableState<SourceFile?>,
) : () -> Unit {
    override fun invoke() {
        details.value = file
    }
}

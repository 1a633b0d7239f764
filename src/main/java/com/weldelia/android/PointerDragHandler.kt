package com.weldelia.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Holds the pointer scope and four float states, so a callback that receives only an offset can
 * still hand them all to the shared handler.
 */
internal class PointerDragHandler(
    private val scope: PointerInputScope,
    private val firstState: MutableFloatState,
    private val secondState: MutableFloatState,
    private val thirdState: MutableFloatState,
    private val fourthState: MutableFloatState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        PointerInputHandlers.onOffset(scope, firstState, secondState, thirdState, fourthState, offset)
    }
}

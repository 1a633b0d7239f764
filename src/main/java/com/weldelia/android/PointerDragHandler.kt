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

/**
 * Drag start of the player screen: remembers where and on how wide a screen the drag began, and
 * clears the travelled distance.
 */
internal object PointerInputHandlers {
    fun onOffset(
        scope: PointerInputScope,
        startX: MutableFloatState,
        startWidth: MutableFloatState,
        dragX: MutableFloatState,
        dragY: MutableFloatState,
        offset: Offset
    ) {
        startX.floatValue = offset.x
        startWidth.floatValue = scope.size.width.toFloat()
        dragX.floatValue = 0f
        dragY.floatValue = 0f
    }
}

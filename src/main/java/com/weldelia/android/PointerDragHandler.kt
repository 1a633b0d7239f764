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
    private val startX: MutableFloatState,
    private val startWidth: MutableFloatState,
    private val dragX: MutableFloatState,
    private val dragY: MutableFloatState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        PointerInputHandlers.onDragStart(scope, startX, startWidth, dragX, dragY, offset)
    }
}

/**
 * Drag start of the player screen: remembers where and on how wide a screen the drag began, and
 * clears the travelled distance.
 */
internal object PointerInputHandlers {
    fun onDragStart(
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

/*
 * Turns drags on the player screen into brightness, volume, seek and drawer gestures. Vertical
 * drags act on every move, changing window brightness on the left half or music-stream volume on
 * the right and showing the level in the HUD. Horizontal drags only preview a seek time in the HUD
 * while moving and seek or open the drawer on release. dragX and dragY add up the whole drag and
 * are reset to zero when it ends.
 */
package com.weldelia.android

import android.media.AudioManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

internal suspend fun PointerInputScope.detectPlayerScreenDrag(
    startX: MutableFloatState,
    startWidth: MutableFloatState,
    dragX: MutableFloatState,
    dragY: MutableFloatState,
    drawer: MutableState<Boolean>,
    duration: MutableLongState,
    position: MutableLongState,
    player: ExoPlayer,
    current: MutableState<SourceFile?>,
    repository: MediaRepository,
    hud: MutableState<String?>,
    activity: PlayerActivity,
    audio: AudioManager
) {
    detectDragGestures(
        onDragStart = PointerDragHandler(this, startX, startWidth, dragX, dragY),
        onDragEnd = {
            if (abs(dragX.floatValue) >= abs(dragY.floatValue) && abs(dragX.floatValue) > 30f) {
                // A leftward swipe starting near the right edge opens the drawer; other horizontal swipes seek.
                if (startX.floatValue > startWidth.floatValue * 0.85f && dragX.floatValue < -50f) {
                    drawer.value = true
                } else if (duration.longValue > 0) {
                    // Seek range for a full-width swipe is half the duration, clamped to 1–15
                    // minutes: a 10-minute video gives 300000 ms, a 1-minute one 60000 ms, and a
                    // 1-hour one 900000 ms.
                    val step = minOf(15 * 60_000L, maxOf(60_000L, duration.longValue / 2))
                    // Unlike the preview, this target is not clamped here; a swipe left from near
                    // the start can produce a negative position.
                    seek(player, duration, position, current, repository, hud, position.longValue + (dragX.floatValue / startWidth.floatValue * step).toLong())
                }
            }
            dragX.floatValue = 0f
            dragY.floatValue = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            dragX.floatValue = dragX.floatValue + dragAmount.x
            dragY.floatValue = dragY.floatValue + dragAmount.y
            when {
                // A drag counts as vertical once its y total passes 12 px and exceeds the x total.
                abs(dragY.floatValue) > abs(dragX.floatValue) && abs(dragY.floatValue) > 12f -> {
                    // Vertical drag: left half changes brightness, right half changes volume.
                    if (startX.floatValue < startWidth.floatValue / 2) {
                        val layout = activity.window.attributes
                        // A negative brightness means no override is set, so the first change
                        // starts from 0.5. Dragging the full screen height upward raises it by 1,
                        // and the result is clamped to 0.01–1.
                        layout.screenBrightness = ((if (layout.screenBrightness < 0f) 0.5f else layout.screenBrightness) - dragAmount.y / size.height).coerceIn(0.01f, 1f)
                        activity.window.attributes = layout
                        hud.value = "亮度 ${(layout.screenBrightness * 100).toInt()}%"
                    } else {
                        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // The change is truncated toward zero, so with a maximum of 15 a single
                        // move must cover more than 1/45 of the height to change the volume.
                        val delta = (-dragAmount.y / size.height * maxVolume * 3).toInt()
                        if (delta != 0) audio.setStreamVolume(AudioManager.STREAM_MUSIC, (current + delta).coerceIn(0, maxVolume), 0)
                        // Integer percentage: volume 7 of 15 shows 46%.
                        hud.value = "音量 ${audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume}%"
                    }
                }
                abs(dragX.floatValue) > abs(dragY.floatValue) && duration.longValue > 0 -> {
                    val step = minOf(15 * 60_000L, maxOf(60_000L, duration.longValue / 2))
                    // Uses the same step as the release seek, so the preview time matches where
                    // the seek will land, clamped to the valid range.
                    val target = (position.longValue + dragX.floatValue / startWidth.floatValue * step).toLong().coerceIn(0, duration.longValue)
                    hud.value = formatTime(target) + " / " + formatTime(duration.longValue)
                }
            }
        }
    )
}

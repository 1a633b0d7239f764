/*
 * Renders one row of the file list. The row has a clickable text column and a star button. The
 * column's click goes to SaveProgressAndReset along with the shared state holders the player
 * screen reads. The button toggles the favourite through ToggleFavoriteAction. The row keeps no
 * state of its own; every change goes through the holders and the repository passed in.
 */
package com.weldelia.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerFileRow(
    private val items: List<SourceFile>,
    private val repository: MediaRepository,
    private val player: ExoPlayer,
    private val current: MutableState<SourceFile?>,
    private val duration: MutableLongState,
    private val retryPosition: MutableLongState,
    private val subtitleMode: MutableState<String>,
    private val drawer: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, so the list's item count has to equal items.size or this
        // throws.
        val file = items[index]
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f)
                    .clickable(
                        onClick = remember(repository, player, file) {
                            SaveProgressAndReset(file, current, repository, player, duration, retryPosition, subtitleMode, drawer)
                        },
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(file.title, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    buildString {
                        // The status line is a watched marker, then a resume time only when it is
                        // above zero, then at most two tags. For example, tags [A, B, C] add " · A
                        // · B".
                        append(if (file.isWatched) "已看" else "未看")
                        if (file.displayResumeMs > 0L) append(" · 续播 ").append(formatTime(file.displayResumeMs))
                        append(" · ").append(file.displayTags.take(2).joinToString(" · "))
                    },
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Keyed on repository and file, so each row gets its own toggle bound to its own file;
            // FavoriteStar draws the current state.
            TextButton(
                onClick = remember(repository, file) { ToggleFavoriteAction(repository, file) },
            ) { FavoriteStar(file) }
        }
    }
}

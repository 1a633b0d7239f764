/*
 * Draws a white filled or hollow star, depending on whether the file is a favorite.
 */
package com.weldelia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.FavoriteStar(file: SourceFile) {
    Text(if (file.favorite) "★" else "☆", color = Color.White)
}

/*
 * Wraps the repository's favorite toggle for one file as a no-argument callback.
 */
package com.weldelia.android

internal class ToggleFavoriteAction(private val repository: MediaRepository, private val file: SourceFile) : () -> Unit {
    override fun invoke() {
        repository.toggleFavorite(file)
    }
}

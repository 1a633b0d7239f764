/*
 * Callback that toggles the captured file's favorite status via the repository.
 */
package com.weldelia.android

internal class MainScreenToggleFavorite(
    private val repository: MediaRepository,
    private val file: SourceFile,
) : () -> Unit {
    override fun invoke() {
        repository.toggleFavorite(file)
    }
}

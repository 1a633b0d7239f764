/*
 * Callback that calls dismissError on the held repository when invoked.
 */
package com.weldelia.android

internal class MainScreenDismissErrorAction(
    private val repository: MediaRepository,
) : () -> Unit {
    override fun invoke() {
        repository.dismissError()
    }
}

/*
 * Callback binding one file to a play function, run without arguments.
 */
package com.weldelia.android

internal class MainScreenPlayFile(
    private val play: (SourceFile) -> Unit,
    private val file: SourceFile,
) : () -> Unit {
    override fun invoke() {
        play(file)
    }
}

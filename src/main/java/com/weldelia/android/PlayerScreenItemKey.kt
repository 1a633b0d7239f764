/*
 * Maps a list index to that item's key through the supplied key function.
 */
package com.weldelia.android

internal class PlayerScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

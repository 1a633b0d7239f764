/*
 * Maps a server list index to its item's content type.
 */
package com.weldelia.android

class SmbLoginServerContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

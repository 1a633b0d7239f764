/*
 * Resolves content type by index by applying contentType to items[index].
 */
package com.weldelia.android

internal class AccountScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

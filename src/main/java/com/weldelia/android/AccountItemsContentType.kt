/*
 * Adapts a content-type function that takes an item into one that takes a list index.
 */
package com.weldelia.android

class AccountItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

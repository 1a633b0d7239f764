package com.weldelia.android

/**
 * Selector that returns null for every item.
 */
internal object PlayerScreenItemsDefault1 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

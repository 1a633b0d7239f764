/*
 * Maps an index to key(items[index]); index must be within items.
 */
package com.weldelia.android

internal class AccountScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Key function that returns null for whatever item it is given.
 */
package com.weldelia.android

object AccountItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * A single function object that ignores its argument and always returns null.
 */
package com.weldelia.android

internal object PlayerScreenNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Key function that ignores its argument and always returns null.
 */
package com.weldelia.android

internal object AccountScreenNullKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}

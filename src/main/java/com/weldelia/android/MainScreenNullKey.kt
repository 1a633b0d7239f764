/*
 * Key function that discards its argument and always yields null.
 */
package com.weldelia.android

internal object MainScreenNullKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}

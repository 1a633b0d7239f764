/*
 * Null key for every server, so Compose keys items by position.
 */
package com.weldelia.android

object SmbLoginServerNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

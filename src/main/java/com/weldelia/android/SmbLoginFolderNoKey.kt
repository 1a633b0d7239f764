/*
 * Gives every item a null key, so Compose keys it by position.
 */
package com.weldelia.android

object SmbLoginFolderNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Adapts a Boolean callback to the store's auto-captions setter.
 */
package com.weldelia.android

internal class AutoCaptionsSetter(private val receiver: AccountStore) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setAutoCaptions(enabled)
    }
}

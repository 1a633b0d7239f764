package com.weldelia.android

/**
 * Passes the toggle value straight to the receiver's auto-captions setting.
 */
internal class SetAutoCaptionsReference(private val receiver: AccountStore) : (Boolean) -> Unit { override fun invoke(enabled: Boolean) = receiver.setAutoCaptions(enabled) }

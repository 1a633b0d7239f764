package com.weldelia.android

/**
 * Receiver must be an AccountStore, or invoke throws ClassCastException.
 */
internal class SetAutoCaptionsReference(private val receiver: Any?) : (Boolean) -> Unit { override fun invoke(p1: Boolean) = (receiver as AccountStore).setAutoCaptions(p1) }

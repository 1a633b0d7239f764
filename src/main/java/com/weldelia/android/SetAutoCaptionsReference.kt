package com.weldelia.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be an AccountStore, or invoke throws ClassCastException.
 */
internal class SetAutoCaptionsReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, AccountStore::class.java, "setAutoCaptions", "setAutoCaptions(Z)V", 0), (Boolean) -> Unit { override fun invoke(p1: Boolean) = (receiver as AccountStore).setAutoCaptions(p1) }

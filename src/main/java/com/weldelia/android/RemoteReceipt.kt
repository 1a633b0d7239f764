package com.weldelia.android

/** The outcome of one claimed remote job, kept until the server has heard it. */
data class RemoteReceipt(
    val id: String,
    val attempt: String,
    val state: String,
    val resultCode: String,
)

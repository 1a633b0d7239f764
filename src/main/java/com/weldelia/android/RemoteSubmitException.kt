package com.weldelia.android

/** A remote submission failure with a code the job server understands (login, rejected, verification, pairing, conflict). */
class RemoteSubmitException(val code: String, message: String) : Exception(message)

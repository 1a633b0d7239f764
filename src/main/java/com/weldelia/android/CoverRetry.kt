package com.weldelia.android

/** A cover request the server refused for now: unauthorized (401) or asked to wait (Retry-After seconds). */
class CoverRetry(val unauthorized: Boolean, val waitSeconds: Long) : Exception()

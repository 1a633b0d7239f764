package com.weldelia.android

import java.security.MessageDigest

// Lowercase hex of the SHA-256 of the UTF-8 bytes.
@JvmName("sha256Of")
fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

fun sha256(value: String): String = value.sha256()

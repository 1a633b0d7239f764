/*
 * Immutable record of a kind string, a seconds count and a Long at value.
 */
package com.weldelia.android

data class LedgerEntry(val kind: String, val seconds: Int, val at: Long)

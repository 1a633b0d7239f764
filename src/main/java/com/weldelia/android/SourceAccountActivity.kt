/*
 * Holds a set of starred strings and a map from strings to pairs of Long values.
 */
package com.weldelia.android

data class SourceAccountActivity(
    val starred: Set<String>,
    val progress: Map<String, Pair<Long, Long>>
)

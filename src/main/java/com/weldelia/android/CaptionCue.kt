package com.weldelia.android

/** One caption line: start and end in seconds on the file's timeline, the spoken text and its Chinese. */
data class CaptionCue(
    val start: Double,
    val end: Double,
    val source: String,
    val chinese: String,
)

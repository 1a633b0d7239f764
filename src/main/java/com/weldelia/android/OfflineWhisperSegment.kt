/*
 * One recognized text span with its start and end times.
 */
package com.weldelia.android

data class OfflineWhisperSegment(
    val start: Double,
    val end: Double,
    val text: String,
)

package com.weldelia.android

import java.util.Locale

// 65 000 ms gives "1:05", 3 725 000 ms gives "1:02:05".
fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1_000
    val hours = seconds / 3_600
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
    else String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}

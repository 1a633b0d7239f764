package com.weldelia.android

/**
 * One page of a source scan. A null nextCursor ends the scan; directories are the paths listed
 * for this page.
 */
data class ScanPage(
    val items: List<SourceFile>,
    val nextCursor: String?,
    val directories: List<String> = emptyList(),
)

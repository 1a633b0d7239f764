/*
 * Bundles a URL with request headers, empty by default, and an optional MIME type.
 */
package com.weldelia.android

data class PlaybackLink(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val mimeType: String? = null
)

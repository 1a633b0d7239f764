/*
 * Defines a provider backend. scanPage lists a source one page at a time from a cursor that may be
 * null, and playback turns a SourceFile into a PlaybackLink.
 */
package com.weldelia.android

import java.io.IOException
import java.net.URISyntaxException

import org.json.JSONException

interface SourceAdapter {
    @Throws(InventoryChangedException::class, SourceException::class, IOException::class, JSONException::class)
    suspend fun scanPage(source: SourceConnection, cursor: String?): ScanPage

    @Throws(SourceException::class, IOException::class, URISyntaxException::class, JSONException::class)
    suspend fun playback(source: SourceConnection, file: SourceFile): PlaybackLink
}

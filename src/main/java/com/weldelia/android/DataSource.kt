package com.weldelia.android

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * Reads a provider's HTTP(S) playback link, sending the headers the link carries (115 needs its
 * agent and cookie on the media host).
 */
fun dataSource(playback: PlaybackLink, provider: String): DataSource.Factory =
    DefaultHttpDataSource.Factory().setDefaultRequestProperties(playback.headers)

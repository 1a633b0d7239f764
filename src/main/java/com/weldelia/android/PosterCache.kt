package com.weldelia.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Covers for the library: each cover URL is downloaded once over ProviderHttp and kept on disk
 * under cacheDir/posters, named by the URL's SHA-256.
 */
class PosterCache(context: Context) {
    private val directory = File(context.cacheDir, "posters")

    // Null when the cover cannot be downloaded or decoded.
    suspend fun load(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(directory, url.sha256())
            if (!file.isFile) {
                val response = ProviderHttp.request(URL(url), maxBytes = 8 * 1024 * 1024)
                if (response.status != 200) throw SourceException("${response.status}")
                directory.mkdirs()
                // Written to a temporary file, then renamed, so a broken download leaves no file.
                val temporary = File(directory, "${file.name}.tmp")
                temporary.writeBytes(response.body)
                check(temporary.renameTo(file))
            }
            BitmapFactory.decodeFile(file.path)
        }.getOrNull()
    }
}

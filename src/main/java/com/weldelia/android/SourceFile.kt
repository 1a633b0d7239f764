package com.weldelia.android

/**
 * One media file of a source, as MediaDatabase.all() reads it: the parameters follow its SELECT
 * (source_id … remote_duration_ms). finished is progress_saved, progressMs resume_ms and
 * progressDurationMs duration_ms; the remote values are the provider's own watch history.
 */
data class SourceFile(
    val sourceId: String,
    val fileId: String,
    val name: String,
    val size: Long,
    val updated: Double,
    val parentId: String,
    val pickCode: String? = null,
    val code: String? = null,
    val actresses: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val coverUrl: String? = null,
    val favorite: Boolean = false,
    val progressMs: Long = 0L,
    val progressDurationMs: Long = 0L,
    val finished: Boolean = false,
    val watchedAt: Long = 0L,
    val providerStarred: Boolean = false,
    val remoteProgressMs: Long = 0L,
    val remoteDurationMs: Long = 0L,
) {
    val id: String get() = "$sourceId:$fileId"

    // The cleaned file name without its video extension, as MediaNames.code reads it.
    val title: String
        get() = MediaNames.cleanedFilename(name).let { if (MediaNames.isVideo(it)) it.substringBeforeLast('.') else it }

    // A position saved here wins over the provider's history.
    val hasProgress: Boolean get() = finished || remoteProgressMs > 0L

    val displayResumeMs: Long get() = if (finished) progressMs else remoteProgressMs

    val durationMs: Long get() = if (progressDurationMs > 0L) progressDurationMs else remoteDurationMs

    val isWatched: Boolean get() = watchedAt > 0L

    val displayTags: List<String> get() = MediaNames.tags(this)
}

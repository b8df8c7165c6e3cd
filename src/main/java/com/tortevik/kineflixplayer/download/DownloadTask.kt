/*
 * Holds one download job as an immutable value with a random UUID id, and formats its counters for
 * display; for HLS jobs the byte fields hold segment counts.
 */
package com.tortevik.kineflixplayer.download

import java.util.Locale
import java.util.UUID

data class DownloadTask(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val url: String,
    val refererUrl: String = "",
    val audioUrl: String = "",
    val fileName: String,
    val filePath: String,
    val isHls: Boolean = false,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedBps: Long = 0L,
    @get:JvmName("getErrorMessage") val error: String = ""
) {
    /** HLS progress counts segments, not bytes. */
    val displaySize: String
        get() = if (isHls) "$downloadedBytes/$totalBytes segments"
        else if (totalBytes > 0) "${size(downloadedBytes)} / ${size(totalBytes)}" else size(downloadedBytes)
    val displaySpeed: String get() = "${size(speedBps)}/s"

    /**
     * Picks binary units by threshold. For example, 1572864 becomes "1.5 MB" and 1536 becomes "2
     * KB". Locale.US keeps the decimal point a dot.
     */
    private fun size(b: Long) = when {
        b >= 1 shl 30 -> String.format(Locale.US, "%.2f GB", b / 1073741824.0)
        b >= 1 shl 20 -> String.format(Locale.US, "%.1f MB", b / 1048576.0)
        b >= 1 shl 10 -> String.format(Locale.US, "%.0f KB", b / 1024.0)
        else -> "$b B"
    }
}

/*
 * Holds a bookmarked item's display fields plus stream, audio and referer URLs. Optional strings
 * default to empty, and the timestamp defaults to construction time in epoch milliseconds.
 */
package com.tortevik.kineflixplayer.model

/**
 * Model for a watchlist (bookmark) entry.
 */
data class WatchlistEntry(
    val title: String,
    val url: String,
    val thumbnailUrl: String,
    val subtitle: String = "",
    val videoUrl: String = "",
    val audioUrl: String = "",
    val refererUrl: String = "",
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Compile-time constant, inlined wherever it is referenced.
         */
        const val DEFAULT_THUMB = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcQKVzs2EN7iMPeOAJCKZAeIIaOi4qJZDN9SbQ&s"
    }
}

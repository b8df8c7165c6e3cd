/*
 * Holds a recent search's title, URL and thumbnail, timestamped by default at construction in
 * epoch milliseconds.
 */
package com.tortevik.kineflixplayer.model

/**
 * Model for a recent search entry.
 */
data class RecentSearchEntry(
    val title: String,
    val url: String,
    val thumbnailUrl: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Compile-time constant thumbnail URL, reachable without an instance.
         */
        const val DEFAULT_THUMB = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcQKVzs2EN7iMPeOAJCKZAeIIaOi4qJZDN9SbQ&s"
    }
}

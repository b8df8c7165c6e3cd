package com.tortevik.kineflixplayer.model

/**
 * Result of parsing a URL/embed string into extractor type + identifier.
 */
data class ParsedUrl @JvmOverloads constructor(
    val extractorType: String,
    val videoId: String,
    val serviceUrl: String = "",
    val audioUrl: String? = null
)

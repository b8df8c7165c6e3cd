package com.tortevik.kineflixplayer.model

/**
 * Result of an extraction: either the data needed for playback or an error message.
 */
sealed class ExtractorResult {
    /**
     * Only videoUrl is required; the other fields fall back to the defaults below, and audioUrl
     * stays null when absent.
     */
    data class Success @JvmOverloads constructor(
        val videoUrl: String,
        val title: String = "Video",
        val refererUrl: String = "",
        val origin: String = "",
        val userAgent: String = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
        val audioUrl: String? = null
    ) : ExtractorResult()

    data class Error(val message: String) : ExtractorResult()
}

/*
 * Contract for resolving a URL into an ExtractorResult by suspending until done.
 */
package com.tortevik.kineflixplayer.extractor

import com.tortevik.kineflixplayer.model.ExtractorResult

interface VideoExtractor {
    suspend fun extract(url: String): ExtractorResult
}

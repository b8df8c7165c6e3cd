/*
 * Builds a new extractor for a short type code. "lu" and "be" both use LUExtractor, "be" without
 * the lulu headers, and any other code gets UnknownExtractor.
 */
package com.tortevik.kineflixplayer.extractor

object ExtractorFactory {
    fun getExtractor(type: String): VideoExtractor = when (type) {
        "yt" -> YouTubeExtractor()
        "tb" -> TeraboxExtractor()
        "tu" -> VidNestExtractor()
        "sb" -> SupabaseExtractor()
        "lu" -> LUExtractor()
        "be" -> LUExtractor(lulu = false)
        else -> UnknownExtractor()
    }
}

/*
 * Holds a service URL together with its extractor type and path type.
 */
package com.tortevik.kineflixplayer.util

data class ConvertedUrl(
    val serviceUrl: String,
    val extractorType: String,
    val pathType: String
)

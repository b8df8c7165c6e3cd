/*
 * The two outcomes of a URL conversion: a converted URL or an error message.
 */
package com.tortevik.kineflixplayer.util

sealed class UrlConversionResult {
    data class Success(val convertedUrl: ConvertedUrl) : UrlConversionResult()
    data class Error(val message: String) : UrlConversionResult()
}

/*
 * Forwards every conversion to NativeUrlBridge's shared instance and returns its result unchanged.
 */
package com.tortevik.kineflixplayer.util

object UrlConverter {
    fun convertUrl(url: String): UrlConversionResult = NativeUrlBridge.INSTANCE.convertUrl(url)
}

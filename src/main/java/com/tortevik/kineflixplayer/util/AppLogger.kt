/*
 * Thin wrappers over android.util.Log, one per log level, with shared tag constants so call sites
 * log under consistent tags. Each method passes the tag and message straight through to the
 * matching Log call.
 */
package com.tortevik.kineflixplayer.util

import android.util.Log

object AppLogger {

    /**
     * Tag strings callers pass as the first argument, grouped so each component logs under one
     * fixed name.
     */
    object Tags {
        const val URL_PARSER = "URLParser"
        const val EXTRACTOR = "Extractor"
        const val TB_EXTRACTOR = "TeraboxExtractor"
        const val YT_EXTRACTOR = "YouTubeExtractor"
        const val BE_EXTRACTOR = "ByseExtractor"
        const val VN_EXTRACTOR = "TurboVidExtractor"
        const val SB_EXTRACTOR = "SupabaseExtractor"
        const val LU_EXTRACTOR = "LUExtractor"
        const val UPDATER = "AppUpdater"
        const val MAIN_ACTIVITY = "MainActivity"
        const val PLAYER_ACTIVITY = "VideoPlayerActivity"
        const val URL_CONVERTER = "URLConverter"
        const val DOWNLOAD = "Download"
    }

    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
    /**
     * The throwable defaults to null so callers can log an error without an exception.
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}

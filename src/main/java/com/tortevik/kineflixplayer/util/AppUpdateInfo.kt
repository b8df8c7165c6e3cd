/*
 * Carries the parsed update fields that AppUpdater compares, displays and opens.
 */
package com.tortevik.kineflixplayer.util

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val websiteUrl: String?,
    val changelog: String?,
    val forceUpdate: Boolean
)

/*
 * Fetches a page with a browser User-Agent and a Referer built from the page's own scheme and
 * host, then pulls the first player sources file value out of the HTML with a regex. The page
 * title, minus a leading Watch, becomes the result title, and any network or parse failure becomes
 * ExtractorResult.Error.
 */
package com.tortevik.kineflixplayer.extractor

import com.tortevik.kineflixplayer.model.ExtractorResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class VidNestExtractor : VideoExtractor {

    /**
     * Lazily skips from sources: to the nearest file: and captures the quoted text, so sources: [{
     * file: 'v.m3u8' }] yields v.m3u8.
     */
    private val sourceRegex = Regex("""sources:[\W\w]*?file:\s*?["'](.*?)["']""")
    private val titleRegex  = Regex("<title[^>]*>(.*?)</title>")

    override suspend fun extract(url: String): ExtractorResult {
        val referer = runCatching {
            val uri = URI(url)
            "${uri.scheme}://${uri.host}/"
        }.getOrNull()

        val headers = buildMap {
            put("User-Agent", "Mozilla/5.0")
            if (referer != null) put("Referer", referer)
        }

        return try {
            val response = withContext(Dispatchers.IO) {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                }
                // HttpURLConnection throws on 4xx or 5xx when the body is read, which lands in the
                // outer catch; finally still disconnects.
                try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
            }

            val extractedUrl = sourceRegex.find(response)?.groupValues?.get(1)
            val title = titleRegex.find(response)?.groupValues?.get(1)
                ?.trim()?.removePrefix("Watch ")?.removePrefix("watch ")?.trim() ?: " Video"

            if (extractedUrl.isNullOrBlank()) {
                ExtractorResult.Error("batz player: stream not found")
            } else {
                ExtractorResult.Success(extractedUrl, title)
            }
        } catch (e: Exception) {
            ExtractorResult.Error("batz player: ${e.message}")
        }
    }
}

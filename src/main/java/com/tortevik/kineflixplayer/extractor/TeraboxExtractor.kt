/*
 * Turns a share link into a playable result: it asks an HTTP JSON API whose base address comes
 * from NativeUrlBridge, collects stream URLs by quality, and wraps the best one in a one-variant
 * HLS master playlist handed to LocalM3u8Server. extract moves the blocking work onto the IO
 * dispatcher and calls run, which fetches the body and passes it to parseResponse. Failures come
 * back as ExtractorResult.Error rather than as thrown exceptions.
 */
package com.tortevik.kineflixplayer.extractor

import com.tortevik.kineflixplayer.model.ExtractorResult
import com.tortevik.kineflixplayer.util.NativeUrlBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class TeraboxExtractor : VideoExtractor {

    /**
     * The whole share link is URL-encoded into a single url query parameter; both timeouts are 20
     * seconds, and a stalled connection throws into extract's catch.
     */
    private fun run(shareUrl: String): ExtractorResult {
        val encoded = URLEncoder.encode(shareUrl, "UTF-8")
        val apiUrl  = "${NativeUrlBridge.INSTANCE.getTeradiskUrl()}?url=$encoded"

        val conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            requestMethod  = "GET"
            connectTimeout = 20_000
            readTimeout    = 20_000
            setRequestProperty("User-Agent", UA_BROWSER)
            setRequestProperty("Accept",     "application/json")
        }

        val code = conn.responseCode

        // Any status outside 2xx yields an error carrying the code; the error body is read and
        // discarded, so only the status reaches the result.
        if (code !in 200..299) {
            conn.errorStream?.bufferedReader()?.use { it.readText() }
            conn.disconnect()
            return ExtractorResult.Error("batz player API error $code")
        }

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        return parseResponse(body)
    }

    private fun parseResponse(body: String): ExtractorResult {
        return try {
            val json = JSONObject(body)

            // ── Full-file qualities (map for best-quality selection) ─────────
            val qualities = mutableMapOf<String, String>()

            // Fixed top-level quality keys are read first; entries of a nested qualities object
            // then overwrite same-named keys, and blank values are skipped.
            for (key in listOf("360p", "480p", "720p", "1080p", "auto", "hd", "sd")) {
                val url = json.optString(key, "")
                if (url.isNotBlank()) qualities[key] = url
            }
            json.optJSONObject("qualities")?.let { q ->
                q.keys().forEach { key ->
                    q.optString(key).takeIf { it.isNotBlank() }?.let { qualities[key] = it }
                }
            }
            // The first top-level link field holding a URL not yet collected is stored as auto,
            // replacing any earlier auto.
            for (key in listOf("directUrl", "url", "stream_url", "video_url", "streamUrl", "link")) {
                val u = json.optString(key, "")
                if (u.isNotBlank() && u !in qualities.values) {
                    qualities["auto"] = u
                    break
                }
            }
            // Inside data, the first new URL ends the scan but only fills auto when nothing has
            // set it yet.
            json.optJSONObject("data")?.let { data ->
                for (key in listOf("directUrl", "url", "stream_url", "video_url", "streamUrl", "link")) {
                    val u = data.optString(key, "")
                    if (u.isNotBlank() && u !in qualities.values) {
                        if (qualities["auto"] == null) qualities["auto"] = u
                        break
                    }
                }
            }

            val title = json.optString("title", "").ifBlank {
                json.optString("name", "").ifBlank { "batz player Video" }
            }

            if (qualities.isEmpty()) return ExtractorResult.Error("batz player: no stream URL found")

            // ── Build a single-variant HLS playlist for the best available quality ───────
            val qualityOrder = listOf("1080p", "720p", "480p", "360p", "hd", "sd", "auto")
            // Picks the highest-ranked quality present; keys 720p and auto give 720p, so the
            // playlist line reads BANDWIDTH=2000000,RESOLUTION=1280x720,NAME="720p".
            val orderedEntries = qualityOrder.mapNotNull { q -> qualities[q]?.let { q to it } }

            // Fall back to the first collected entry when no known quality key is present
            val (bestQuality, bestUrl) = orderedEntries.firstOrNull()
                ?: qualities.entries.first().let { it.key to it.value }

            // A name outside the ranked list, such as a custom key from the qualities object,
            // falls back to the first collected entry and gets 1,500,000 with no RESOLUTION
            // attribute.
            val (bw, res) = when (bestQuality) {
                "hd"    -> 2_000_000 to ""
                "360p"  -> 400_000 to "640x360"
                "480p"  -> 800_000 to "854x480"
                "720p"  -> 2_000_000 to "1280x720"
                "1080p" -> 4_000_000 to "1920x1080"
                else    -> 1_500_000 to ""
            }
            val masterPlaylist = "#EXTM3U\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=$bw${if (res.isNotEmpty()) ",RESOLUTION=$res" else ""},NAME=\"$bestQuality\"\n" +
                "$bestUrl\n"
            // Whatever serve returns for the playlist text, tagged tb, becomes the success payload
            // with the title.
            ExtractorResult.Success(LocalM3u8Server.INSTANCE.serve(masterPlaylist, "tb"), title)
        } catch (e: Exception) {
            ExtractorResult.Error("batz player: parse error — ${e.message}")
        }
    }

    override suspend fun extract(url: String): ExtractorResult =
        try { withContext(Dispatchers.IO) { run(url) } }
        catch (e: Exception) { ExtractorResult.Error("tb batz player: ${e.message}") }

    companion object {
        private const val UA_BROWSER = "Mozilla/5.0"
    }
}

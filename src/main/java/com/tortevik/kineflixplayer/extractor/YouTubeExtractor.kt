/*
 * Resolves a YouTube URL into a playable video URL, an optional separate audio URL and a title.
 * extract first tries the local NewPipe path on the IO dispatcher and, only when that does not
 * return Success, posts the URL to a proxy endpoint and parses its JSON reply. Both paths take the
 * first entry of their priority list that is present, so 1080 beats 720 and so on. Exceptions from
 * either path reach the caller as ExtractorResult.Error.
 */
package com.tortevik.kineflixplayer.extractor

import com.tortevik.kineflixplayer.model.ExtractorResult
import com.tortevik.kineflixplayer.util.NativeUrlBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper

class YouTubeExtractor : VideoExtractor {

    companion object {
        // Prioritas kualitas dari tertinggi ke terendah
        private val heightPriority  = listOf(1080, 720, 480, 360, 240, 144)
        /**
         * Holds the same order as heightPriority, written as "WxH" strings. These must equal the
         * proxy's mediaRes exactly, or no entry matches and the first MP4 item is used.
         */
        private val resolutionPriority = listOf(
            "1920x1080", "1280x720", "854x480",
            "640x360", "426x240", "256x144"
        )
    }

    // ── Private ────────────────────────────────────────────────────────────────

    private fun extractKbps(s: String): Int {
        // Reads only the first run of digits. "128kbps" gives 128, "AAC 2.0 160k" gives 2, and no
        // digits or a run too large for Int gives 0.
        val m = Regex("\\d+").find(s) ?: return 0
        return m.value.toIntOrNull() ?: 0
    }

    // ── Primary: NewPipe Extractor (local, tanpa proxy) ───────────────────────

    private fun extractWithNewPipe(url: String): ExtractorResult {
        // The consent flag is set before any fetch so that page requests go out with it.
        YoutubeParsingHelper.setConsentAccepted(true)

        val service = ServiceList.YouTube
        val extractor = service.getStreamExtractor(
            service.getStreamLHFactory().fromUrl(url)
        )
        // Must run before name and the stream lists are read. Network or parse failures throw and
        // are caught in extract.
        extractor.fetchPage()

        // A null or blank name falls back to a fixed title.
        val title = extractor.name?.takeIf { it.isNotBlank() } ?: "batz player Video"

        // Muxed streams come first, so at equal height firstOrNull picks a muxed stream over a
        // video-only one.
        val videoStreams  = extractor.videoStreams + extractor.videoOnlyStreams
        val audioStreams  = extractor.audioStreams

        if (videoStreams.isEmpty())
            return ExtractorResult.Error("batz player: no video streams found")

        // Video: cari sesuai prioritas kualitas
        val bestVideo = heightPriority.firstNotNullOfOrNull { targetH ->
            videoStreams.firstOrNull { it.height == targetH }
        } ?: videoStreams.maxByOrNull { it.height } ?: videoStreams.first()

        // Audio: ambil bitrate tertinggi
        val bestAudio = audioStreams
            .filter { it.averageBitrate > 0 }
            .maxByOrNull { it.averageBitrate }
            ?: audioStreams.firstOrNull()

        // videoStreams (muxed dengan audio) TIDAK butuh audio terpisah
        val isMuxed   = bestVideo in extractor.videoStreams
        // isMuxed checks membership in the muxed list. If 1080 exists only as video-only, that
        // stream wins and needs the separate audio.
        val videoUrl  = bestVideo.content
        // A video-only pick gets the highest-bitrate audio, or null when there are no audio
        // streams.
        val audioUrl  = if (!isMuxed) bestAudio?.content else null

        return ExtractorResult.Success(
            videoUrl  = videoUrl,
            title     = title,
            audioUrl  = audioUrl
        )
    }

    // ── Fallback: yt2 proxy ────────────────────────────────────────────────────

    /** POST ke proxy yt2, parse JSON response */
    fun fetchAndParse(originalUrl: String): ExtractorResult {
        val body  = "url=${URLEncoder.encode(originalUrl, "UTF-8")}"
        val bytes = body.toByteArray(Charsets.UTF_8)

        // The form body carries a single url field. Timeouts and I/O errors throw to the caller.
        val conn  = (URL(NativeUrlBridge.INSTANCE.getYoutubeProxyUrl())
            .openConnection() as HttpURLConnection).apply {
            requestMethod  = "POST"
            doOutput       = true
            connectTimeout = 20_000
            readTimeout    = 20_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }

        // The body is written before responseCode is read, because reading it sends the request.
        conn.outputStream.use { it.write(bytes) }

        val code = conn.responseCode
        // Outside 2xx the error body is drained, the connection is closed and only the status code
        // is reported.
        return if (code in 200..299) {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            parseResponse(text)
        } else {
            conn.errorStream?.bufferedReader()?.use { it.readText() }
            conn.disconnect()
            ExtractorResult.Error("batz player API error $code")
        }
    }

    /** Parse JSON {"api":{status,title,mediaItems[...]}} */
    private fun parseResponse(raw: String): ExtractorResult {
        data class VideoItem(val res: String, val url: String)
        data class AudioItem(val quality: String, val url: String)

        return try {
            val api = JSONObject(raw).getJSONObject("api")
            /**
             * A missing status counts as not "ok" too.
             */
            if (api.optString("status", "") != "ok")
                return ExtractorResult.Error("YouTube API: ${api.optString("message", "Unknown error")}")

            val title      = api.optString("title", "batz player Video")
            val mediaItems = api.getJSONArray("mediaItems")

            val videoMp4List  = mutableListOf<VideoItem>()
            val audioList  = mutableListOf<AudioItem>()

            for (i in 0 until mediaItems.length()) {
                val item = mediaItems.getJSONObject(i)
                val type = item.optString("type", "")
                val ext  = item.optString("mediaExtension", "")
                val url  = item.optString("mediaPreviewUrl", "")
                // Items without a preview URL are skipped before any type check.
                if (url.isBlank()) continue

                when {
                    // Video: hanya MP4
                    type.startsWith("Video") && ext.startsWith("MP4") -> {
                        val res = item.optString("mediaRes", "")
                        // A mediaRes of "false" is treated as no resolution, so that item is
                        // dropped.
                        if (res.isNotBlank() && res != "false") videoMp4List.add(VideoItem(res, url))
                    }
                    // Audio: semua format, pilih bitrate tertinggi
                    type.startsWith("Audio") -> {
                        val quality = item.optString("mediaQuality", "")
                        if (quality.isNotBlank()) audioList.add(AudioItem(quality, url))
                    }
                }
            }

            if (videoMp4List.isEmpty())
                return ExtractorResult.Error("batz player: no video streams found")

            // Video: prioritas kualitas
            val bestVideo = resolutionPriority.firstNotNullOfOrNull { target ->
                videoMp4List.firstOrNull { it.res == target }
            } ?: videoMp4List.first()

            // Audio: bitrate tertinggi
            audioList.sortByDescending { extractKbps(it.quality) }
            /**
             * The sort is stable, so equal kbps keep response order. Qualities without digits
             * score 0 and go last.
             */
            val bestAudio = audioList.firstOrNull()

            ExtractorResult.Success(
                videoUrl = bestVideo.url,
                title    = title,
                audioUrl = bestAudio?.url
            )
        } catch (e: Exception) {
            // A missing "api" or "mediaItems" key throws a JSONException that ends up here.
            ExtractorResult.Error("batz player: parse error — ${e.message}")
        }
    }

    // ── Entry point ────────────────────────────────────────────────────────────

    override suspend fun extract(url: String): ExtractorResult {
        val primary = withContext(Dispatchers.IO) {
            try { extractWithNewPipe(url) }
            catch (e: Exception) { ExtractorResult.Error("URL YT failed: ${e.message}") }
        }
        // An Error from the primary path is dropped, so only the proxy's error is returned.
        if (primary is ExtractorResult.Success) return primary

        return try {
            // Both steps run on the IO dispatcher because they block on network calls.
            withContext(Dispatchers.IO) { fetchAndParse(url) }
        } catch (e: Exception) {
            ExtractorResult.Error("yt2 failed: ${e.message}")
        }
    }
}

// Stand-in for NewPipe Extractor's stream extractor (org.schabi.newpipe.extractor.stream). fetchPage
// GETs the link's URL through NewPipe's Downloader and reads the page's embedded
// `ytInitialPlayerResponse = {...}` JSON: videoDetails.title; streamingData.formats (muxed video)
// and streamingData.adaptiveFormats (mimeType video/* video-only, audio/* audio), each with url,
// mimeType, height, averageBitrate or bitrate (bits/s). Formats without url are skipped.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.linkhandler.LinkHandler
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper

abstract class Stream(val content: String)

class VideoStream(content: String, val height: Int) : Stream(content)

class AudioStream(content: String, val averageBitrate: Int) : Stream(content)

class StreamExtractor(private val linkHandler: LinkHandler) {
    var name: String? = null
        private set
    var videoStreams: List<VideoStream> = emptyList()
        private set
    var videoOnlyStreams: List<VideoStream> = emptyList()
        private set
    var audioStreams: List<AudioStream> = emptyList()
        private set

    fun fetchPage() {
        val headers = if (YoutubeParsingHelper.isConsentAccepted()) mapOf("Cookie" to listOf("SOCS=CAE=")) else emptyMap()
        val response = NewPipe.getDownloader().execute(Request("GET", linkHandler.url, headers, null))
        if (response.responseCode !in 200..299) throw IOException("HTTP ${response.responseCode} for ${linkHandler.url}")
        val page = response.responseBody.orEmpty()
        val start = page.indexOf("ytInitialPlayerResponse").let { if (it < 0) -1 else page.indexOf('{', it) }
        if (start < 0) throw ParsingException("Could not find ytInitialPlayerResponse")
        val player = try {
            JSONTokener(page.substring(start)).nextValue() as JSONObject
        } catch (e: JSONException) {
            throw ParsingException("Could not parse ytInitialPlayerResponse", e)
        }
        name = player.optJSONObject("videoDetails")?.optString("title")
        val data = player.optJSONObject("streamingData")
            ?: throw ContentNotAvailableException("No streaming data")
        videoStreams = formats(data.optJSONArray("formats")).map { VideoStream(it.getString("url"), it.optInt("height")) }
        val adaptive = formats(data.optJSONArray("adaptiveFormats"))
        videoOnlyStreams = adaptive.filter { it.optString("mimeType").startsWith("video/") }
            .map { VideoStream(it.getString("url"), it.optInt("height")) }
        audioStreams = adaptive.filter { it.optString("mimeType").startsWith("audio/") }
            .map { AudioStream(it.getString("url"), it.optInt("averageBitrate", it.optInt("bitrate")) / 1000) }
    }

    /**
     * Drops formats that have no url, such as signatureCipher ones, which NewPipe deciphers
     * instead of skipping.
     */
    private fun formats(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }.filter { it.optString("url").isNotEmpty() }
}

package com.tortevik.kineflixplayer.download

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.tortevik.kineflixplayer.util.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * ════════════════════════════════════════════════════════════════════════════
 *  HlsDownloader — Parallel HLS Segment Downloader with MediaMuxer Remux
 * ════════════════════════════════════════════════════════════════════════════
 *
 * Pipeline:
 *   m3u8  →  resolve segments  →  parallel download (16 at a time)
 *         →  concatenate .ts files  →  MediaMuxer remux to .mp4
 */
object HlsDownloader {

    private const val TAG = "HlsDownloader"
    private const val PARALLEL_SEGS  = 16    // simultaneous segment downloads
    private const val CONNECT_TIMEOUT  = 20_000
    private const val READ_TIMEOUT     = 30_000
    private const val BUFFER_SIZE      = 64 * 1024   // 64 KB read buffer
    private const val REMUX_BUF_SIZE   = 1024 * 1024  // 1 MB for MediaMuxer sample

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Downloads an entire HLS stream and remuxes it to MP4.
     *
     * @param m3u8Url    Full m3u8 URL (master or variant)
     * @param destFile   Target file — extension will be changed to .mp4
     * @param refererUrl Page URL used as Referer header
     * @param onProgress (downloadedSegs, totalSegs, speed estimate)
     * @param isCancelled lambda checked between segment batches and while concatenating
     * @return true on success, false on error or cancel
     */
    suspend fun download(
        m3u8Url: String,
        destFile: File,
        refererUrl: String = "",
        onProgress: (downloadedSegs: Long, totalSegs: Long, speedBps: Long) -> Unit,
        isCancelled: () -> Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        AppLogger.i(TAG, "HLS download start: $m3u8Url")

        destFile.parentFile?.mkdirs()

        // Use .mp4 as final extension
        val finalFile = when {
            // The extension check ignores case. "clip.MP4" is kept as it is, while "clip.ts" and
            // "clip" both become "clip.mp4".
            destFile.name.substringAfterLast('.', "").lowercase() == "mp4" -> destFile
            else -> File(destFile.parent, "${destFile.nameWithoutExtension}.mp4")
        }

        val headers = buildHeaders(refererUrl)
        val segUrls = try {
            resolveSegments(m3u8Url, headers)
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to parse m3u8: ${e.message}")
            return@withContext false
        }

        if (segUrls.isEmpty()) {
            AppLogger.e(TAG, "No segments found in playlist")
            return@withContext false
        }

        AppLogger.d(TAG, "Total segments: ${segUrls.size}")

        // Temp directory for raw .ts segments
        val tmpDir = File(finalFile.parent, "${finalFile.nameWithoutExtension}_segs")
        tmpDir.mkdirs()

        // The finally block runs on every exit, including the cancel returns inside the loops.
        try {
            // ── 1. Download segments in parallel batches ─────────────────────
            var completed    = 0L
            val totalSegs    = segUrls.size.toLong()
            var lastEmit     = System.currentTimeMillis()
            var lastComplete = 0L
            var speed        = 0L

            // Cancellation is checked only between batches, so a started batch of up to
            // PARALLEL_SEGS downloads always runs to the end.
            segUrls.chunked(PARALLEL_SEGS).forEach { batch ->
                if (isCancelled()) return@withContext false

                // coroutineScope suspends until every download in the batch has finished, so
                // progress counts only whole batches. A failed segment fails the download.
                val batchOk = coroutineScope {
                    batch.map { url ->
                        async(Dispatchers.IO) {
                            // Segment files are named by playlist position, so step 2 restores
                            // playlist order whatever order downloads finish in. For example,
                            // index 7 becomes seg_00007.ts.
                            val segIdx  = segUrls.indexOf(url)
                            val segFile = File(tmpDir, "seg_%05d.ts".format(segIdx))
                            downloadSegment(url, segFile, headers)
                        }
                    }.awaitAll().all { it }
                }
                if (!batchOk) return@withContext false

                completed += batch.size

                // Recompute speed at most every ~500 ms
                val now = System.currentTimeMillis()
                val dt  = now - lastEmit
                if (dt >= 500) {
                    // Integer maths. For example, 16 segments in 800 ms gives 16*1000/800 = 20
                    // segs/s, reported as 2_000_000. Between refreshes the previous value is
                    // re-sent, so updates in the first 500 ms report 0.
                    speed        = ((completed - lastComplete) * 1_000L / dt) * 100_000L // rough segs/s → bytes estimate
                    lastEmit     = now
                    lastComplete = completed
                }
                onProgress(completed, totalSegs, speed)
            }

            if (isCancelled()) return@withContext false

            // ── 2. Concatenate .ts files → single temp .ts ───────────────────
            val concatenated = File(finalFile.parent, "${finalFile.nameWithoutExtension}_concat.ts")
            AppLogger.d(TAG, "Concatenating ${segUrls.size} segments → ${concatenated.name}")

            FileOutputStream(concatenated).use { out ->
                for (i in segUrls.indices) {
                    // Returning here closes the stream through use, and the finally block deletes
                    // the partial concat file.
                    if (isCancelled()) return@withContext false
                    val segFile = File(tmpDir, "seg_%05d.ts".format(i))
                    // A segment whose file is absent is skipped rather than ending the run.
                    if (segFile.exists()) {
                        // Each segment is read fully into memory before it is written out.
                        out.write(segFile.readBytes())
                        segFile.delete()
                    }
                }
            }

            // ── 3. Remux concatenated .ts → MP4 via MediaMuxer ───────────────
            AppLogger.d(TAG, "Remuxing TS → MP4: ${finalFile.name}")
            val remuxOk = remuxTsToMp4(concatenated, finalFile)

            if (!remuxOk) {
                AppLogger.w(TAG, "MediaMuxer remux failed — using raw TS renamed to .mp4")
                // Fallback: keep the raw TS data under the .mp4 name
                concatenated.renameTo(finalFile)
            }

            AppLogger.i(TAG, "✅ HLS complete: ${finalFile.name}")
            // True is returned on the fallback path as well as after a successful remux.
            return@withContext true

        } finally {
            // Always clean up temp segment dir
            tmpDir.deleteRecursively()
            // After a successful fallback rename the concat file no longer exists, so this only
            // deletes leftovers.
            if (File(finalFile.parent, "${finalFile.nameWithoutExtension}_concat.ts").exists())
                File(finalFile.parent, "${finalFile.nameWithoutExtension}_concat.ts").delete()
        }
    }

    // ── m3u8 parsing ─────────────────────────────────────────────────────────

    /**
     * Fetches the m3u8 at [m3u8Url]. If it is a master playlist, picks
     * the highest-bandwidth variant and re-fetches. Returns ordered .ts URLs.
     */
    private fun resolveSegments(m3u8Url: String, headers: Map<String, String>): List<String> {
        val body = fetchText(m3u8Url, headers)
        val baseUrl = m3u8Url.substringBeforeLast("/") + "/"

        if (body.contains("#EXT-X-STREAM-INF")) {
            // Master playlist → pick best variant
            val variantUrl = extractBestVariant(body, baseUrl)
            AppLogger.d(TAG, "Master → variant: $variantUrl")
            // On recursion the base is recomputed from the variant URL, so segments resolve
            // against the variant's own directory.
            return resolveSegments(variantUrl, headers)   // recursion handles segment extraction
        }

        // Variant playlist → extract .ts lines
        return body.lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line ->
                when {
                    line.startsWith("http://") || line.startsWith("https://") -> line
                    line.startsWith("/") -> {
                        val playlistUri = Uri.parse(m3u8Url)
                        "${playlistUri.scheme}://${playlistUri.authority}$line"
                    }
                    else -> baseUrl + line
                }
            }
    }

    private fun extractBestVariant(master: String, baseUrl: String): String {
        val lines   = master.lines()
        var bestBw  = -1L
        var bestUrl = ""

        lines.forEachIndexed { i, line ->
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // A missing BANDWIDTH counts as 0. Because bestBw starts at -1, the first variant
                // is still picked, and on ties the earlier variant wins (strict >).
                val bw = Regex("BANDWIDTH=(\\d+)").find(line)
                    ?.groupValues?.get(1)?.toLongOrNull() ?: 0L

                if (bw > bestBw) {
                    // The variant URI is on the line following the tag
                    if (i + 1 < lines.size) {
                        val nextLine = lines[i + 1].trim()
                        bestUrl = if (nextLine.startsWith("http")) nextLine
                            else if (nextLine.startsWith("/")) Uri.parse(baseUrl).let { "${it.scheme}://${it.authority}$nextLine" }
                            else baseUrl + nextLine
                        bestBw  = bw
                    }
                }
            }
        }
        // This exception is caught in download, which then returns false.
        return bestUrl.ifBlank { throw IllegalStateException("No variant in master playlist") }
    }

    // ── Segment download ─────────────────────────────────────────────────────

    private fun downloadSegment(url: String, dest: File, headers: Map<String, String>): Boolean {
        return try {
            val conn = openConnection(url, headers)
            conn.connect()

            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(BUFFER_SIZE)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) output.write(buf, 0, n)
                }
            }
            conn.disconnect()
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "Segment failed [$url]: ${e.message}")
            false
        }
    }

    // ── MediaMuxer remux ─────────────────────────────────────────────────────

    /**
     * Demuxes a TS (or any MPEG-TS-like) container with MediaExtractor and
     * muxes the audio/video tracks into a new MP4 via MediaMuxer.
     * Tracks other than audio and video are skipped.
     */
    private fun remuxTsToMp4(tsFile: File, mp4File: File): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        return try {
            extractor.setDataSource(tsFile.absolutePath)
            muxer = MediaMuxer(mp4File.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // Map source track index → destination muxer track index
            val trackMap = mutableMapOf<Int, Int>()
            for (i in 0 until extractor.trackCount) {
                val fmt  = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    // Every track must be added before muxer.start(). Only audio and video tracks
                    // are selected, so the extractor yields samples from these alone.
                    trackMap[i] = muxer.addTrack(fmt)
                    extractor.selectTrack(i)
                    AppLogger.d(TAG, "Remux track $i → muxer ${trackMap[i]}  mime=$mime")
                }
            }

            // Returning here still runs the finally block, so the muxer and extractor are
            // released.
            if (trackMap.isEmpty()) {
                AppLogger.e(TAG, "No video/audio tracks found in TS")
                return false
            }

            muxer.start()

            val buf  = ByteBuffer.allocate(REMUX_BUF_SIZE)
            val info = MediaCodec.BufferInfo()

            while (true) {
                info.offset = 0
                // A negative size means every selected track is exhausted.
                info.size   = extractor.readSampleData(buf, 0)
                if (info.size < 0) break

                val dstIdx = trackMap[extractor.sampleTrackIndex]
                // Samples from tracks without a mapped muxer track are stepped over, not written.
                if (dstIdx == null) { extractor.advance(); continue }

                info.presentationTimeUs = extractor.sampleTime
                info.flags              = extractor.sampleFlags

                muxer.writeSampleData(dstIdx, buf, info)
                extractor.advance()
            }

            // stop() finalises the MP4. Any exception it throws falls to the catch block below.
            muxer.stop()
            AppLogger.d(TAG, "Remux success → ${mp4File.name}  (${mp4File.length() / 1024} KB)")
            true

        } catch (e: Exception) {
            AppLogger.e(TAG, "Remux error: ${e.message}")
            // The partial MP4 is removed so the caller's fallback rename can take its name.
            mp4File.delete()
            false
        } finally {
            // Errors from the muxer release are swallowed so the extractor is still released.
            try { muxer?.release() } catch (_: Exception) {}
            extractor.release()
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun fetchText(url: String, headers: Map<String, String>): String {
        val conn = openConnection(url, headers)
        conn.connect()
        val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        return text
    }

    private fun openConnection(url: String, headers: Map<String, String>): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout      = CONNECT_TIMEOUT
            readTimeout         = READ_TIMEOUT
            instanceFollowRedirects = true
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }

    /**
     * Standard Chrome headers + optional Referer/Origin.
     */
    private fun buildHeaders(referer: String): Map<String, String> {
        val h = mutableMapOf(
            "User-Agent"      to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
            "Accept"          to "*/*",
            "Accept-Encoding" to "identity",   // no compression
            "Accept-Language" to "en-US,en;q=0.9"
        )
        if (referer.isNotBlank()) {
            val origin = "${Uri.parse(referer).let { "${it.scheme}://${it.host}" }}"
            h["Referer"] = referer
            h["Origin"]  = origin
        }
        return h
    }
}

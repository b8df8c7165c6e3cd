/*
 * Downloads a URL to a local file over HTTP. A HEAD request first learns the length and whether
 * the server advertises byte ranges. When both are known, the file is pre-sized and six ranges are
 * fetched concurrently, each written at its own offset; otherwise one GET streams the body into
 * the file. Every path shares one header map and reports byte counts into a single synchronized
 * progress function, which also derives the speed. An exception during the transfer deletes the
 * destination file and yields false.
 */
package com.tortevik.kineflixplayer.download

import android.net.Uri
import com.tortevik.kineflixplayer.util.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * HTTP download engine using parallel Range requests,
 * with a single-stream fallback when the size is unknown or ranges are not supported.
 */
object ChunkedDownloader {

    private const val TAG = "ChunkedDownloader"
    private const val BUFFER_SIZE = 65_536       // 64 KB per buffered read
    private const val CONNECT_TIMEOUT = 20_000   // 20s
    private const val READ_TIMEOUT = 30_000      // 30s
    private const val CHUNK_COUNT = 6            // number of parallel range requests

    // ─── Header builder ───────────────────────────────────────────────────────

    private fun buildHeaders(referer: String): Map<String, String> {
        val headers = mutableMapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
            "Accept" to "*/*",
            "Accept-Encoding" to "identity",
            "Accept-Language" to "en-US,en;q=0.9",
            "Connection" to "keep-alive"
        )
        // Referer and Origin are sent only for a non-blank referer. Origin keeps just the scheme
        // and host, so any port or path in the referer is dropped.
        if (referer.isNotBlank()) {
            val uri = Uri.parse(referer)
            headers["Referer"] = referer
            headers["Origin"] = "${uri.scheme}://${uri.host}"
        }
        return headers
    }

    // ─── Main download entry point ────────────────────────────────────────────

    /**
     * Download [url] to [destFile] using 6 parallel HTTP Range requests.
     *
     * [refererUrl]    Page URL sent as Referer and used to build the Origin header
     * [onProgress]    (downloadedBytes, totalBytes, bytesPerSec) → Unit
     * [isCancelled]   returns true if download should stop
     */
    suspend fun download(
        url: String,
        destFile: File,
        refererUrl: String = "",
        onProgress: (downloadedBytes: Long, totalBytes: Long, speedBps: Long) -> Unit,
        isCancelled: () -> Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        AppLogger.i(TAG, "Chunked download: $url → ${destFile.name}")
        destFile.parentFile?.mkdirs()

        val headers = buildHeaders(refererUrl)

        // ── Try HEAD to get Content-Length and check Range support ──
        val (totalBytes, rangeSupport) = try {
            // A failed HEAD is not fatal: it becomes (-1, false), which sends the download down
            // the single-stream path.
            headRequest(url, headers)
        } catch (e: Exception) {
            AppLogger.w(TAG, "HEAD failed → single stream: ${e.message}")
            Pair(-1L, false)
        }
        AppLogger.d(TAG, "totalBytes=$totalBytes  rangeSupport=$rangeSupport")

        // Pre-allocate file when size is known
        if (totalBytes > 0) {
            // Pre-sizing lets every chunk seek straight to its start offset and write in any order
            // while the others are still running.
            RandomAccessFile(destFile, "rw").use { it.setLength(totalBytes) }
        }

        // Shared progress counter (thread-safe across chunks)
        val downloaded = AtomicLong(0)
        // These two values are captured by addProgress and are changed only inside its
        // synchronized block, so speed samples stay consistent.
        var lastProgressTime = System.currentTimeMillis()
        var lastProgressBytes = 0L

        // Chunks report from several IO threads, so each report runs alone.
        fun addProgress(bytes: Long) = synchronized(downloaded) {
            val total = downloaded.addAndGet(bytes)
            val now = System.currentTimeMillis()
            val elapsed = now - lastProgressTime
            // Speed is measured only after at least 500 ms since the last sample, and 0 is
            // reported in between. For example, 3,000,000 new bytes over 1,500 ms gives 2,000,000
            // bytes/s.
            val speed = if (elapsed >= 500) {
                val spd = (total - lastProgressBytes) * 1000L / elapsed
                lastProgressTime = now; lastProgressBytes = total; spd
            } else 0L
            onProgress(total, totalBytes, speed)
        }

        try {
            // contentLengthLong is -1 when the length is unknown, so an unknown length, a zero
            // length or no range support all use one plain GET.
            if (!rangeSupport || totalBytes <= 0) {
                // ── Fallback: single-stream GET (no Range support) ──
                downloadSingleStream(url, destFile, headers, ::addProgress, isCancelled)
            } else {
                // ── 6-chunk parallel download ──
                downloadChunked(url, destFile, totalBytes, headers, ::addProgress, isCancelled)
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Download error: ${e.message}")
            // Only thrown errors remove the file here. A helper that returns false, such as after
            // a cancel or a non-206 reply, leaves the partial file in place.
            destFile.delete()
            false
        }
    }

    // ─── 6-chunk parallel engine ──────────────────────────────────────────────

    private suspend fun downloadChunked(
        url: String,
        destFile: File,
        totalBytes: Long,
        headers: Map<String, String>,
        addProgress: (Long) -> Unit,
        isCancelled: () -> Boolean
    ): Boolean = coroutineScope {
        // Integer division puts the remainder in the last range. For example, 100 bytes gives
        // chunkSize 16, five ranges of 16 bytes, and a final range of 80-99.
        val chunkSize = totalBytes / CHUNK_COUNT
        val ranges = (0 until CHUNK_COUNT).map { i ->
            val start = i * chunkSize
            val end = if (i == CHUNK_COUNT - 1) totalBytes - 1 else start + chunkSize - 1
            Pair(start, end)
        }

        AppLogger.d(TAG, "Parallel $CHUNK_COUNT chunks for $totalBytes bytes")

        // Launch all 6 chunks concurrently
        ranges.map { (start, end) ->
            async(Dispatchers.IO) {
                downloadRange(url, destFile, start, end, headers, addProgress, isCancelled)
            }
        }.all { it.await() }  // true only if all 6 succeed
    }

    // ─── Single-chunk byte range ──────────────────────────────────────────────

    private fun downloadRange(
        url: String,
        destFile: File,
        rangeStart: Long,
        rangeEnd: Long,
        headers: Map<String, String>,
        onBytesRead: (Long) -> Unit,
        isCancelled: () -> Boolean
    ): Boolean {
        val conn = openConnection(url, headers)
        try {
            // Both bounds are inclusive, matching how the ranges were built.
            conn.setRequestProperty("Range", "bytes=$rangeStart-$rangeEnd")
            conn.connect()

            val code = conn.responseCode
            // Only 206 Partial Content holds just this range; a 200 carries the whole body.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                AppLogger.e(TAG, "Bad response $code for range $rangeStart-$rangeEnd")
                return false
            }

            val buf = ByteArray(BUFFER_SIZE)
            // Each chunk opens its own RandomAccessFile, so one chunk's seek position never moves
            // another's.
            conn.inputStream.use { input ->
                RandomAccessFile(destFile, "rw").use { raf ->
                    raf.seek(rangeStart)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        // Cancellation is checked after each read and before the write, so bytes
                        // already written stay in the file.
                        if (isCancelled()) return false
                        raf.write(buf, 0, n)
                        onBytesRead(n.toLong())
                    }
                }
            }
            return true
        } finally {
            conn.disconnect()
        }
    }

    // ─── Single-stream fallback (no Range support) ────────────────────────────

    private fun downloadSingleStream(
        url: String,
        file: File,
        headers: Map<String, String>,
        onBytesRead: (Long) -> Unit,
        isCancelled: () -> Boolean
    ): Boolean {
        val conn = openConnection(url, headers)
        try {
            conn.connect()
            val buf = ByteArray(BUFFER_SIZE)
            conn.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        if (isCancelled()) return false
                        out.write(buf, 0, n)
                        onBytesRead(n.toLong())
                    }
                }
            }
            return true
        } finally {
            conn.disconnect()
        }
    }

    // ─── HEAD request: get size + Range support flag ───────────────────────────

    private fun headRequest(url: String, headers: Map<String, String>): Pair<Long, Boolean> {
        val conn = openConnection(url, headers)
        try {
            conn.requestMethod = "HEAD"
            conn.connect()
            // Returns -1 when the server sends no Content-Length, and download then treats the
            // size as unknown.
            val size = conn.contentLengthLong
            val acceptRanges = conn.getHeaderField("Accept-Ranges")
            // Any Accept-Ranges value containing "bytes" counts as support. A missing header or
            // "none" means ranges are not used.
            val supportsRange = acceptRanges?.contains("bytes", ignoreCase = true) == true
            return Pair(size, supportsRange)
        } finally {
            conn.disconnect()
        }
    }

    private fun openConnection(url: String, headers: Map<String, String>): HttpURLConnection {
        // Every request gets a fresh connection carrying the shared headers; callers add Range or
        // the method afterwards and must disconnect it themselves.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.instanceFollowRedirects = true
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        return conn
    }
}

/*
 * Exercises AppDownloadManager against a StandInServer created for each test. It covers direct
 * files with and without byte ranges, HLS master and media playlists, cleanup after failure, and
 * the DownloadActivity screen. Tasks are enqueued, then their status in the manager's tasks flow
 * is polled, draining the main looper between checks, until each reaches a final state. Files land
 * in Downloads/batz, named after the title. After each test the server stops and completed tasks
 * are removed, so the next test starts from an empty list.
 */
package com.tortevik.kineflixplayer.download

import android.content.Intent
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.download.DownloadStatus.*
import com.tortevik.kineflixplayer.ui.DownloadActivity
import com.tortevik.kineflixplayer.ui.VideoPlayerActivity
import com.tortevik.kineflixplayer.ui.WatchlistActivity
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val server = StandInServer().apply { start() }
    // Loopback under another spelling: the manager takes 127.0.0.1 URLs for local playlists.
    private val direct = server.base.replace("127.0.0.1", "[::ffff:7f00:1]")
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun stop() { server.stop(); AppDownloadManager.removeCompleted() }

    private fun now(t: DownloadTask) = AppDownloadManager.tasks.value.first { it.id == t.id }

    private fun waitFor(cond: () -> Boolean) {
        // Up to 300 polls with 50 ms sleeps, about 15 s, before failing.
        repeat(300) { shadowOf(getMainLooper()).idle(); if (cond()) return; Thread.sleep(50) }
        fail("timed out")
    }

    @Test fun directRangedUnrangedAndHlsDownloadsCompleteWithTheirBytes() {
        // Seeded randoms give fixed, distinct contents, so any missing, repeated or misplaced byte
        // fails the array comparisons.
        val big = Random(1).nextBytes(200_003)
        val small = Random(2).nextBytes(70_001)
        val segs = List(3) { Random(it + 3).nextBytes(5_000) }
        server.file("/media/r.mp4", big)
        server.file("/media/n.mkv", small, ranges = false)
        // The master lists a low and a high variant. The saved Stream.mp4 equals the hi segments,
        // so the higher BANDWIDTH is the one downloaded.
        server.text("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlo/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhi/index.m3u8\n")
        // Segment URIs appear in three forms: relative to the playlist, root-relative and
        // absolute. All of them must resolve to the same hi folder.
        server.text("/hls/hi/index.m3u8", "#EXTM3U\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\n/hls/hi/s1.ts\n" +
            "#EXTINF:4,\n${server.base}/hls/hi/s2.ts\n#EXT-X-ENDLIST\n")
        segs.forEachIndexed { i, b -> server.file("/hls/hi/s$i.ts", b, ranges = false) }
        // A variant path starting with / resolves against the server root, so this master reaches
        // the same hi playlist.
        server.text("/hls/root/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/hls/hi/index.m3u8\n")

        // The colon in the title becomes an underscore in the file name, as the path assertion
        // below shows.
        val r = AppDownloadManager.enqueue(ctx, "Ranged: one", "$direct/media/r.mp4")
        val n = AppDownloadManager.enqueue(ctx, "Plain", "$direct/media/n.mkv")
        val h = AppDownloadManager.enqueue(ctx, "Stream", "${server.base}/hls/master.m3u8")
        val rooted = AppDownloadManager.enqueue(ctx, "Rooted", "${server.base}/hls/root/master.m3u8")
        waitFor { listOf(r, n, h, rooted).all { now(it).status == COMPLETED } }

        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "batz")
        assertEquals(File(dir, "Ranged_ one.mp4").path, r.filePath)
        assertArrayEquals(big, File(r.filePath).readBytes())
        assertArrayEquals(small, File(dir, "Plain.mkv").readBytes())
        assertArrayEquals(segs.reduce { a, b -> a + b }, File(dir, "Stream.mp4").readBytes())
        assertArrayEquals(segs.reduce { a, b -> a + b }, File(rooted.filePath).readBytes())
        // Six ranged requests for the 200_003-byte file show it was fetched in pieces. The n.mkv
        // route is registered without range support and receives no Range header.
        assertEquals(6, server.requests.count { it.path == "/media/r.mp4" && "range" in it.headers })
        assertTrue(server.requests.none { it.path == "/media/n.mkv" && "range" in it.headers })
        // No temporary segment or concat entries may remain in the folder once all downloads have
        // completed.
        assertFalse(dir.list()!!.any { "_segs" in it || "_concat" in it })
    }

    /**
     * A path with no route fails. An HLS list whose s1 segment has no route fails. A file that
     * advertises ranges but always sends the whole body also fails.
     */
    @Test fun missingFileSegmentOrIgnoredRangeFailsAndLeavesNoPartialFile() {
        val whole = Random(5).nextBytes(60_000)
        // Advertises byte ranges but answers every ranged request with the whole body.
        server.routes["/media/w.mp4"] = { NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "video/mp4",
            whole.inputStream(), whole.size.toLong()).apply { addHeader("Accept-Ranges", "bytes") } }
        server.text("/hls/gap.m3u8", "#EXTM3U\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXT-X-ENDLIST\n")
        server.file("/hls/s0.ts", whole, ranges = false)
        val t = AppDownloadManager.enqueue(ctx, "Gone", "$direct/media/gone.mp4")
        val w = AppDownloadManager.enqueue(ctx, "Whole", "$direct/media/w.mp4")
        val g = AppDownloadManager.enqueue(ctx, "Gap", "${server.base}/hls/gap.m3u8")
        waitFor { listOf(t, w, g).all { now(it).status == FAILED || now(it).status == COMPLETED } }
        assertEquals(listOf(FAILED, FAILED, FAILED), listOf(t, w, g).map { now(it).status })
        assertEquals("Download failed", now(t).error)
        // None of the failed tasks may leave a file at its target path.
        assertTrue(listOf(t, w, g).none { File(it.filePath).exists() })
    }

    /**
     * Starts a download from the player's download button, then cancels, retries and clears it on
     * DownloadActivity.
     */
    @Test fun playerDownloadShowsOnScreenWhereCancelRetryAndClearWork() {
        val bytes = Random(9).nextBytes(150_000)
        server.file("/media/a.mp4", bytes)
        val p = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(ctx, VideoPlayerActivity::class.java)
            .putExtra("video_url", "$direct/media/a.mp4").putExtra("video_title", "Clip")).setup().get()
        p.findViewById<View>(R.id.download_btn).performClick()
        val t = AppDownloadManager.tasks.value.single { it.title == "Clip" }
        val a = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.dl_recycler)
        fun row(i: Int): View? = list.findViewHolderForAdapterPosition(i)?.itemView
        // Cancels only after the task has left QUEUED, so a task that has already started is the
        // one cancelled.
        waitFor { now(t).status != QUEUED }
        AppDownloadManager.cancel(t.id)
        waitFor { row(0)?.findViewById<TextView>(R.id.dl_size)?.text == "Cancelled" }

        // On a cancelled row the same button restarts the task, which then completes with the full
        // bytes.
        row(0)!!.findViewById<ImageButton>(R.id.dl_cancel_btn).performClick()
        waitFor { now(t).status == COMPLETED }
        assertArrayEquals(bytes, File(t.filePath).readBytes())
        // The completed tab lists the finished clip at position 0, and its label shows the count.
        a.findViewById<View>(R.id.tab_completed).performClick()
        waitFor { row(0)?.findViewById<TextView>(R.id.dl_title)?.text == "Clip" }
        assertEquals("Completed (1)", a.findViewById<TextView>(R.id.tab_completed).text)

        // Clear removes the completed task, empties the manager's list and brings up the empty
        // state.
        a.findViewById<View>(R.id.dl_clear_btn).performClick()
        waitFor { a.findViewById<View>(R.id.dl_empty_state).visibility == View.VISIBLE }
        assertTrue(AppDownloadManager.tasks.value.isEmpty())
        a.findViewById<View>(R.id.dl_back_btn).performClick()
        assertTrue(a.isFinishing)
        // Selecting the watchlist tab starts WatchlistActivity.
        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.watchlist
        assertEquals(WatchlistActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}

/*
 * Drives MainActivity end to end against a local StandInServer, covering search links for each
 * service, error toasts, the recents list, deep links and bottom navigation. The companion starts
 * one server for the whole class and sets system properties before the tests. These point the
 * app's service bases at that server and make links.example the accepted domain. The helpers type
 * a link, click search and poll the main looper until a VideoPlayerActivity intent appears. That
 * intent's extras carry the resolved stream URL, title and server label. Each test registers its
 * own server responses before it launches the screen.
 */
package com.tortevik.kineflixplayer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tortevik.kineflixplayer.extractor.LocalM3u8Server
import com.tortevik.kineflixplayer.model.RecentSearchEntry
import com.tortevik.kineflixplayer.ui.PremiumActivity
import com.tortevik.kineflixplayer.ui.VideoPlayerActivity
import com.tortevik.kineflixplayer.ui.adapter.RecentSearchAdapter
import com.tortevik.kineflixplayer.util.RecentSearchManager
import fi.iki.elonen.NanoHTTPD
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * Polls up to 1000 times. Each pass advances the paused main looper by 20 ms of virtual time and
 * sleeps 10 ms of real time so background work can progress. It returns the first non-null value,
 * or fails after at least 10 s of real sleep.
 */
private fun <T> await(f: () -> T?): T {
    repeat(1000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); f()?.let { return it }; Thread.sleep(10) }
    error("timed out")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Started in the companion so one server serves every test in the class; its base URL
         * feeds the settings below.
         */
        val server = StandInServer().apply { start() }
        val b = server.base
        /**
         * A storage-bucket prefix. Links under it are accepted outside links.example and pass
         * straight to the player, as the Supabase File case shows.
         */
        const val SB = "https://p.example/storage/v1/object/public/b/"

        @BeforeClass @JvmStatic fun settings() = mapOf(
            "KINEFLIX_VALID_DOMAIN" to "links.example", "KINEFLIX_TERABOX_SHARE_BASE" to "https://share.example/s/",
            "KINEFLIX_TERADISK_URL" to "$b/teradisk", "KINEFLIX_VIDNEST_EMBED_BASE" to "$b/embed/",
            "KINEFLIX_YOUTUBE_WATCH_BASE" to "$b/watch/", "KINEFLIX_YOUTUBE_PROXY_URL" to "$b/yt2",
            "KINEFLIX_UPDATE_JSON_URL" to "$b/update.json"
        ).forEach { (k, v) -> System.setProperty(k, v) }
    }

    /**
     * Builds, creates, starts and resumes the activity, then drains the main looper so work posted
     * during startup has run before any assertion.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun player(a: MainActivity): Intent = await {
        // Drains every intent the activity started and keeps the first one aimed at
        // VideoPlayerActivity. Other intents are thrown away, and a null result keeps await
        // polling.
        generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == VideoPlayerActivity::class.java.name }
    }

    private fun search(a: MainActivity, link: String): Intent {
        a.findViewById<TextView>(R.id.search_input).text = link
        a.findViewById<View>(R.id.search_button).performClick()
        return player(a)
    }

    /**
     * The extras in the order the tests compare them: stream URL, title, server label.
     */
    private fun Intent.extras() = listOf("video_url", "video_title", "video_subtitle").map { getStringExtra(it) }
    private fun list(a: MainActivity) = a.findViewById<RecyclerView>(R.id.recent_list)
    /**
     * Finds the attached row whose item_url text equals the URL, waiting until the list has laid
     * it out.
     */
    private fun row(a: MainActivity, url: String) = await {
        (0 until list(a).childCount).map { list(a).getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.item_url).text == url }
    }

    @Test fun linksOfEachServiceReachThePlayerAndRecents() {
        server.text("/teradisk", """{"title":"Tera","720p":"$b/media/t.mp4"}""", "application/json")
        server.text("/embed/v1", """<title>Watch Nest</title><script>sources: [{file: "$b/media/v.mp4"}]</script>""", "text/html")
        server.text("/watch/y1", """<script>var ytInitialPlayerResponse = {"videoDetails":{"title":"Tube"},"streamingData":
            {"formats":[{"url":"$b/media/y.mp4","mimeType":"video/mp4","height":720}]}};</script>""", "text/html")
        val a = launch()
        val button = a.findViewById<TextView>(R.id.search_button)
        a.findViewById<TextView>(R.id.search_input).text = "links.example/tb/t1"
        button.performClick()
        // While the lookup runs, the button reads Loading... and is disabled; it is restored by
        // the time the player intent has been sent.
        assertEquals("Loading..." to false, button.text.toString() to button.isEnabled)
        val tb = player(a)
        assertEquals("Search" to true, button.text.toString() to button.isEnabled)
        assertEquals("Tera", tb.getStringExtra("video_title"))
        // The teradisk stream is not handed over directly. video_url points at a generated
        // playlist whose text names the 720p variant followed by its media URL.
        assertTrue(URL(tb.getStringExtra("video_url")).readText().contains("NAME=\"720p\"\n$b/media/t.mp4"))
        // The stored playlists are served to this device alone.
        assertEquals("127.0.0.1", (LocalM3u8Server::class.java.getDeclaredField("server").apply { isAccessible = true }.get(null) as NanoHTTPD).hostname)
        assertEquals(listOf("$b/media/v.mp4", "Nest", "Server 2"), search(a, "links.example/tu/v1").extras())
        assertEquals(listOf("$b/media/y.mp4", "Tube", "Server"), search(a, "links.example/yt/y1").extras())
        assertEquals(listOf("${SB}s.mp4", "Supabase File", "Server 3"), search(a, "${SB}s.mp4").extras())
        // Recents are stored newest first, so the four searches come back in reverse order.
        assertEquals(listOf("${SB}s.mp4", "links.example/yt/y1", "links.example/tu/v1", "links.example/tb/t1"),
            RecentSearchManager.INSTANCE.load(a).map { it.url })
        // The adapter updates asynchronously, so its count is polled until it reaches 4.
        assertEquals(4, await { list(a).adapter!!.itemCount.takeIf { it == 4 } })
    }

    /**
     * A blank input and a foreign domain are rejected with toasts. A 500 from teradisk surfaces as
     * a toast. A YouTube watch page with no registered route falls back to the yt2 proxy JSON.
     */
    @Test fun errorsShowAsToastsAndYoutubeFallsBackToTheProxy() {
        server.text("/teradisk", "{}", "application/json", status = 500)
        server.text("/yt2", """{"api":{"status":"ok","title":"Proxy","mediaItems":[{"type":"Video","mediaExtension":"MP4",
            "mediaPreviewUrl":"$b/media/p.mp4","mediaRes":"1280x720"}]}}""", "application/json")
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty_state).visibility)
        a.findViewById<TextView>(R.id.search_input).text = "   "
        a.findViewById<View>(R.id.search_button).performClick()
        assertEquals("Please enter a URL", ShadowToast.getTextOfLatestToast())
        a.findViewById<TextView>(R.id.search_input).text = "example.org/tb/x"
        a.findViewById<View>(R.id.search_button).performClick()
        assertEquals("Only links.example links are supported", ShadowToast.getTextOfLatestToast())
        a.findViewById<TextView>(R.id.search_input).text = "links.example/tb/bad"
        a.findViewById<View>(R.id.search_button).performClick()
        // Waits for a toast mentioning 500, because the earlier validation toast stays the latest
        // until the request has failed.
        assertEquals("batz player API error 500", await { ShadowToast.getTextOfLatestToast().takeIf { it.contains("500") } })
        // No /watch/gone route is registered, so the player gets the proxy's MP4 mediaPreviewUrl
        // along with its title.
        assertEquals(listOf("$b/media/p.mp4", "Proxy", "Server"), search(a, "links.example/yt/gone").extras())
    }

    /**
     * Saving 11 down to 0 leaves T0 newest. The home list shows only 10 entries until View all
     * expands it to all 12.
     */
    @Test fun recentsReuseDeleteAndViewAll() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        (11 downTo 0).forEach { RecentSearchManager.INSTANCE.save(ctx, RecentSearchEntry("T$it", "$SB$it.mp4", "")) }
        val a = launch()
        assertEquals(10, list(a).adapter!!.itemCount)
        a.findViewById<View>(R.id.view_all).performClick()
        assertEquals(12, await { list(a).adapter!!.itemCount.takeIf { it == 12 } })
        row(a, "${SB}1.mp4").performClick()
        assertEquals("${SB}1.mp4", player(a).getStringExtra("video_url"))
        row(a, "${SB}0.mp4").findViewById<View>(R.id.item_delete).performClick()
        // Deleting entry 0 leaves 1 to 11 in storage, still newest first.
        assertEquals((1..11).map { "$SB$it.mp4" }, RecentSearchManager.INSTANCE.load(a).map { it.url })
        // After the delete the short list is refilled to 10 entries, with 2.mp4 now second after
        // 1.mp4.
        assertEquals(10, await { (list(a).adapter as RecentSearchAdapter).currentList.takeIf { it[1].url == "${SB}2.mp4" } }.size)
    }

    @Test fun deepLinksAndWatchlistExtraStartASearchOnceNotOnRotation() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("kineflix://open?url=" + Uri.encode("${SB}d.mp4")))
        val a = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertEquals("${SB}d.mp4", player(a.get()).getStringExtra("video_url"))
        // newIntent on the running activity starts a second search without recreating the screen.
        a.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${SB}n.mp4")))
        assertEquals("${SB}n.mp4", player(a.get()).getStringExtra("video_url"))
        val w = Robolectric.buildActivity(MainActivity::class.java, Intent(link).putExtra("watchlist_url", "${SB}w.mp4")).setup()
        assertEquals("${SB}w.mp4", player(w.get()).getStringExtra("video_url"))
        // A rotation recreates the screen with the same intent but opens no player again.
        w.recreate()
        // A fixed wait instead of await, because the expected outcome is that no intent ever
        // appears.
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        assertNull(generateSequence { shadowOf(w.get()).nextStartedActivity }.firstOrNull { it.component?.className == VideoPlayerActivity::class.java.name })
    }

    /**
     * Selecting the Premium tab must start PremiumActivity with FLAG_ACTIVITY_REORDER_TO_FRONT, so
     * an existing instance is brought forward instead of stacked again.
     */
    @Test fun bottomNavigationOpensPremium() {
        val a = launch()
        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.Premium
        val next = await { generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == PremiumActivity::class.java.name } }
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }
}

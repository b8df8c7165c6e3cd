/*
 * Tests the two WebView-based stream finders without loading real pages. PlayerPageExtractor is
 * started and its client is fed fake resource requests built by request(). The callback must
 * receive only the first URL treated as a playlist, with its request headers, and no error may
 * follow even after 30 s of virtual time. LUExtractorActivity must close with a toast when it gets
 * no videoId, and again when no stream turns up within its wait.
 */
package com.tortevik.kineflixplayer.extractor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.tortevik.kineflixplayer.ui.LUExtractorActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExtractorsTest {
    /**
     * A minimal WebResourceRequest where only the URL and headers vary; the rest is fixed to a
     * non-main-frame GET without a gesture.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test fun playerPageReportsTheFirstStreamRequestAndNoTimeoutAfterIt() {
        val found = mutableListOf<Any>()
        val page = PlayerPageExtractor(RuntimeEnvironment.getApplication(), "page.example/e/1",
            { url: String, headers: Map<String, String> -> found += url; found += headers }, { found += "error" }, null)
        page.start()
        shadowOf(Looper.getMainLooper()).idle()
        val client = PlayerPageWebViewClient(page)
        // Ends in .ts, so it is not reported even though m3u8 appears in the path.
        client.shouldInterceptRequest(null, request("https://cdn.example/hls/seg1.m3u8.ts"))
        // Upper case and a query string still match, and this is the request that gets reported
        // with its Referer header.
        client.shouldInterceptRequest(null, request("https://cdn.example/hls/Master.M3U8?t=1", mapOf("Referer" to "https://page.example/")))
        // Later requests add nothing to found.
        client.shouldInterceptRequest(null, request("https://cdn.example/other.mp4"))
        // Advancing 30 s of virtual time checks that no timeout error fires once a stream has been
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("https://cdn.example/hls/Master.M3U8?t=1", mapOf("Referer" to "https://page.example/")), found)
    }

    @Test fun luScreenClosesWithTheErrorWhenNoStreamOrNoIdComes() {
        val none = Robolectric.buildActivity(LUExtractorActivity::class.java).setup().get()
        assertEquals("❌ No video ID provided" to true, ShadowToast.getTextOfLatestToast() to none.isFinishing)
        val lu = Robolectric.buildActivity(LUExtractorActivity::class.java, Intent().putExtra("videoId", "lu.example/e/1")).setup().get()
        // 26 s of virtual time without any stream request makes the screen report not found and
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertEquals("❌ batz player: stream not found" to true, ShadowToast.getTextOfLatestToast() to lu.isFinishing)
    }
}

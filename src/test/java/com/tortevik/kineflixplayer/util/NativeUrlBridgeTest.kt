/*
 * Checks UrlConverter.convertUrl and NativeUrlBridge's premium signing. The domain, service bases
 * and key are set as system properties before any test runs. Success results carry a ConvertedUrl
 * and Error results carry a message. The tests cast to Success or compare whole values, so a
 * result of the wrong kind fails the test.
 */
package com.tortevik.kineflixplayer.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeUrlBridgeTest {
    companion object {
        /**
         * The map exists only to set each entry as a property. settings returns the Unit from
         * forEach.
         */
        @BeforeClass @JvmStatic fun settings() = mapOf(
            "KINEFLIX_VALID_DOMAIN" to "links.example", "KINEFLIX_PREMIUM_KEY" to "key",
            "KINEFLIX_TERABOX_SHARE_BASE" to "https://share.example/s/",
            "KINEFLIX_YOUTUBE_WATCH_BASE" to "https://watch.example/?v="
        ).forEach { (k, v) -> System.setProperty(k, v) }
    }

    private fun convert(url: String) = UrlConverter.convertUrl(url)

    @Test fun appLinksConvertToTheirServiceUrl() {
        // The id after links.example/tb/ is appended to the share base, and tb is used for both
        // labels.
        assertEquals(ConvertedUrl("https://share.example/s/abc", "tb", "tb"),
            (convert("links.example/tb/abc") as UrlConversionResult.Success).convertedUrl)
        // Host and extractor match regardless of case, and path parts after the id are dropped, so
        // x1/more becomes ?v=x1.
        assertEquals("https://watch.example/?v=x1",
            (convert("https://LINKS.example/YT/x1/more") as UrlConversionResult.Success).convertedUrl.serviceUrl)
        val file = "https://p.example/storage/v1/object/public/b/v.mp4"
        // A storage object URL on another host passes through unchanged, labelled sb.
        assertEquals(ConvertedUrl(file, "sb", "sb"), (convert(file) as UrlConversionResult.Success).convertedUrl)
    }

    @Test fun badLinksGiveUrlParsersMessages() {
        assertEquals(UrlConversionResult.Error("Only links.example links are supported"), convert("example.org/yt/x"))
        assertEquals(UrlConversionResult.Error("Invalid URL format. Expected: links.example/{extractor}/{videoId}"),
            convert("links.example/yt"))
        // A blank id segment counts as empty.
        assertEquals(UrlConversionResult.Error("Video ID cannot be empty"), convert("links.example/yt/ /x"))
        assertEquals(UrlConversionResult.Error("Unknown extractor type: zz. Supported: yt, lu, tb, tu, be"),
            convert("links.example/zz/x"))
    }

    @Test fun premiumSignatureIsKeyedHmacSha256() {
        val sign = NativeUrlBridge.INSTANCE::signPremiumPayload
        val fox = "The quick brown fox jumps over the lazy dog"
        // Compares against a fixed expected value for this input under the key set above. The
        // other two checks only require equal inputs to sign alike and different inputs to differ.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", sign(fox))
        assertEquals(sign("a|1"), sign("a|1"))
        assertNotEquals(sign("a|1"), sign("a|2"))
    }
}

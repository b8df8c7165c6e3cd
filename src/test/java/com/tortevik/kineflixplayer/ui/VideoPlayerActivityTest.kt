/*
 * Builds VideoPlayerActivity against a StandInServer that serves a short non-video body as a.mp4.
 * It checks playback setup, the controls and their dialogs, and the watchlist, download and share
 * actions. Each test instance gets its own server and activity, built as property initialisers
 * when JUnit creates the instance, and @After stops the server. Dialog lists are read by walking a
 * dialog's view tree for TextViews and tapping one by its exact text. Checks that depend on the
 * player's own loading threads go through waitFor, which alternates between running the main
 * looper and sleeping in real time.
 */
package com.tortevik.kineflixplayer.ui

import android.app.Dialog
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.download.AppDownloadManager
import com.tortevik.kineflixplayer.util.WatchlistManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    /**
     * The companion's init runs when the class is initialised, before any instance property builds
     * the activity that reads the key.
     */
    companion object { init { System.setProperty("KINEFLIX_PREMIUM_KEY", "player-test-key") } }

    /**
     * Only start and file are used. The body is plain text labelled video/mp4, so the player
     * requests it and then cannot play it.
     */
    private val server = StandInServer().apply { start(); file("/media/a.mp4", "not a video".toByteArray(), contentType = "video/mp4") }
    private val url = "${server.base}/media/a.mp4"
    /**
     * The extras carry the stream URL, title and subtitle for the player screen. The audio URL and
     * referer are used for the request header and downloads. The original URL is what the
     * watchlist entry and the share text must use.
     */
    private val a = Robolectric.buildActivity(VideoPlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("video_url", url).putExtra("video_title", "Big Movie").putExtra("video_subtitle", "Server 1")
            .putExtra("audio_url", "${server.base}/media/a.m4a").putExtra("referer_url", "${server.base}/page")
            .putExtra("original_url", "https://example.test/v/1")).setup().get()
    /**
     * This is a getter, so each read fetches the player currently attached to the view. The cast
     * fails if that player is not an ExoPlayer.
     */
    private val player get() = a.findViewById<StyledPlayerView>(R.id.player_view).player as ExoPlayer

    @After fun stop() = server.stop()

    private fun click(id: Int) { a.findViewById<View>(id).performClick(); shadowOf(getMainLooper()).idle() }
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Walks depth-first, so TextViews (buttons included) come back in layout order. Views that are
     * neither a TextView nor a ViewGroup contribute nothing.
     */
    private fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
    private fun Dialog.rows() = texts(window!!.decorView)
    /**
     * first() throws when no row has exactly that text, which fails the test.
     */
    private fun Dialog.tap(label: String) { rows().first { it.text == label }.performClick(); shadowOf(getMainLooper()).idle() }
    private fun waitFor(cond: () -> Boolean) {
        // Runs up to 200 rounds. Each round advances the looper clock by 100 ms and sleeps 20 ms
        // of real time, so the wait covers about 20 s of looper time and 4 s of real sleep before
        // it fails with timed out.
        repeat(200) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test fun startsTheStreamWithItsRefererTitleAndControls() {
        assertEquals("Big Movie", a.findViewById<TextView>(R.id.video_title).text.toString())
        assertTrue(shown(R.id.bottom_controls) && shown(R.id.center_controls) && shown(R.id.top_bar))
        // The media item must use the stream URL itself and not the original link.
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The request comes from the player's loading thread, so the test waits for it. The header
        // is then looked up by the lowercase name referer.
        waitFor { server.requests.any { it.path == "/media/a.mp4" } }
        assertEquals("${server.base}/page", server.requests.first { it.path == "/media/a.mp4" }.headers["referer"])
    }

    @Test fun unplayableStreamShowsPlaybackError() {
        // The body is not a playable MP4, so the activity must report R.string.playback_error as a
        // toast and hide the loading spinner.
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.playback_error) }
        assertFalse(shown(R.id.loading_spinner))
    }

    @Test fun speedChipSetsPlayerSpeed() {
        click(R.id.speed_control)
        // Picking 1.5x must set both the player's speed and the chip's label.
        ShadowDialog.getLatestDialog().tap("1.5x")
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("1.5x", a.findViewById<TextView>(R.id.current_speed_text).text.toString())
    }

    @Test fun lockHidesControlsUntilUnlock() {
        click(R.id.lock_control)
        // With the lock on, a tap on the player view must not bring the controls back. Only the
        // overlay button unlocks them.
        click(R.id.player_view)
        assertFalse(shown(R.id.bottom_controls) || shown(R.id.top_bar))
        assertTrue(shown(R.id.lock_overlay_btn))
        click(R.id.lock_overlay_btn)
        assertTrue(shown(R.id.bottom_controls) && !shown(R.id.lock_overlay_btn))
    }

    @Test fun saveAddsToWatchlistAndSecondTapRemoves() {
        click(R.id.save_btn)
        // single() fails unless exactly one entry was saved. url holds the original link and
        // videoUrl holds the stream URL.
        val e = WatchlistManager.INSTANCE.load(a).single()
        assertEquals(listOf("Big Movie", "https://example.test/v/1", url, "${server.base}/page"), listOf(e.title, e.url, e.videoUrl, e.refererUrl))
        assertEquals(a.getString(R.string.remove), a.findViewById<TextView>(R.id.save_btn_label).text.toString())
        // The second tap goes to the label view and must remove the entry again.
        click(R.id.save_btn_label)
        assertTrue(WatchlistManager.INSTANCE.load(a).isEmpty())
    }

    @Test fun downloadEnqueuesWithRefererAndAudio() {
        click(R.id.download_btn)
        // single() picks the one task for this stream URL. That task must carry the referer and
        // audio URL from the intent.
        val t = AppDownloadManager.tasks.value.single { it.url == url }
        assertEquals(listOf("${server.base}/page", "${server.base}/media/a.m4a"), listOf(t.refererUrl, t.audioUrl))
        assertEquals(a.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test fun qualityListsResolutionsHighestFirstAndPickSetsOverride() {
        // Heights 720, 1080 and 480 become track indices 0, 1 and 2 of one group. All three are
        // marked handled and none is selected.
        val group = TrackGroup(*listOf(720, 1080, 480).map { Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).build() }.toTypedArray())
        // Calls the listener directly instead of waiting for the player to discover tracks.
        a.onTracksChanged(Tracks(listOf(Tracks.Group(group, true, IntArray(3) { C.FORMAT_HANDLED }, BooleanArray(3)))))
        click(R.id.btn_quality_container)
        val dialog = ShadowDialog.getLatestDialog()
        // After the title and Auto, heights are listed highest first, not in group order.
        assertEquals(listOf("Quality", "Auto", "1080p", "720p", "480p"), dialog.rows().map { it.text.toString() })
        dialog.tap("1080p")
        // 1080p is index 1 in the group, so the override must name track 1 of that same group.
        assertEquals(TrackSelectionOverride(group, 1), player.trackSelectionParameters.overrides[group])
        click(R.id.btn_quality_container)
        ShadowDialog.getLatestDialog().tap("Auto")
        // Choosing Auto must clear every override.
        assertTrue(player.trackSelectionParameters.overrides.isEmpty())
    }

    @Test fun muteResizeAndSubtitlesOffApplyToThePlayer() {
        // One tap mutes the player to volume 0. The resize button then switches to zoom mode, and
        // Off in the subtitle dialog disables the text track type.
        click(R.id.btn_volume)
        assertEquals(0f, player.volume)
        click(R.id.btn_resize)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.findViewById<StyledPlayerView>(R.id.player_view).resizeMode)
        click(R.id.btn_subtitle)
        ShadowDialog.getLatestDialog().tap("Off")
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
    }

    @Test fun shareSendsTheOriginalLink() {
        click(R.id.share_btn)
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does. The shared
        // text must end with the original link, not the stream URL.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://example.test/v/1"))
    }
}

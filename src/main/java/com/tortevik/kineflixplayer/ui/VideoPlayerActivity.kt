/*
 * Plays the stream named by the launching intent in ExoPlayer and drives a custom control layer
 * over it. onCreate reads the extras, binds the views and listeners, builds the player, lays out
 * for the current orientation and starts the progress loop. The shared main-thread handler also
 * carries the auto-hide and lock-fade timers, and onDestroy clears every task on it before
 * releasing the player. Track lists rebuilt on each onTracksChanged feed the bottom-sheet menus,
 * which edit the player's track-selection parameters. The companion's static functions take the
 * activity as a parameter and act on its private members, one for each control, menu choice, touch
 * or timed task.
 */
package com.tortevik.kineflixplayer.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tortevik.kineflixplayer.DialogDismissListener
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.download.AppDownloadManager
import com.tortevik.kineflixplayer.extractor.CompatHelpers
import com.tortevik.kineflixplayer.model.WatchlistEntry
import com.tortevik.kineflixplayer.util.AppLogger
import com.tortevik.kineflixplayer.util.WatchlistManager

/**
 * Player screen: plays video_url (with audio_url merged when given) through ExoPlayer, sending
 * referer_url as the Referer header, behind its own controls wired by the VideoPlayer* listeners.
 */
class VideoPlayerActivity : AppCompatActivity(), Player.Listener {

    private lateinit var player: ExoPlayer
    private lateinit var playerView: StyledPlayerView
    private lateinit var playerContainer: View
    private lateinit var infoPanel: View
    private lateinit var topPortrait: View
    private lateinit var topLandscape: View
    /**
     * The top, center and bottom bars, which showControls and hideControls toggle together.
     */
    private lateinit var controls: List<View>
    private lateinit var loadingSpinner: View
    private lateinit var speedBoostOverlay: View
    private lateinit var lockOverlay: View
    private lateinit var leftOverlay: FrameLayout
    private lateinit var rightOverlay: FrameLayout
    private lateinit var centerIcon: ImageView
    private lateinit var stateIcon: ImageView
    private lateinit var volumeIcon: ImageView
    private lateinit var fullscreenBtn: ImageView
    private lateinit var resizeBtn: ImageView
    private lateinit var progressContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var bufferedBar: ProgressBar
    private lateinit var scrubber: View
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView
    private lateinit var currentSpeedText: TextView
    private lateinit var qualityLabel: TextView
    private lateinit var saveBtn: View
    private lateinit var saveLabel: TextView
    private lateinit var gestures: GestureDetector

    /**
     * Every timed task is posted here on the main looper, so tasks may touch views directly.
     * onDestroy removes them all at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 3500 ms ahead by scheduleHide. It is removed when controls hide, when a scrub starts
     * and when a sheet opens.
     */
    private val hideTask = VideoPlayerRunnable(this, 3)
    /**
     * Posted 2500 ms ahead by flashLockOverlay and removed on unlock, so a stale fade cannot hide
     * the overlay of a later lock.
     */
    private val fadeLockTask = VideoPlayerRunnable(this, 1)
    /**
     * Posted once in onCreate. runScheduledAction then reposts it every 500 ms.
     */
    private val progressTask = VideoPlayerRunnable(this, 2)

    private var videoUrl = ""
    private var title = ""
    private var subtitle = ""
    private var audioUrl: String? = null
    private var refererUrl: String? = null
    /**
     * When non-empty, preferred over videoUrl as the watchlist and share key, through entryUrl.
     */
    private var originalUrl: String? = null
    /**
     * Starts true to match the showControls call at the end of onCreate.
     */
    private var controlsVisible = true
    private var locked = false
    private var scrubbing = false
    private var fullscreen = false
    /**
     * Cycles 0, 1, 2 through the FIT, ZOOM and FILL modes in cycleResize.
     */
    private var resizeIndex = 0
    /**
     * Speed in effect before a long-press boost. It is non-null only while the boost is active,
     * and that is what tells onPlayerTouch to restore the speed when the finger lifts.
     */
    private var boostFrom: Float? = null
    /**
     * Built by updateAvailableTracks as override and label pairs such as "720p", highest first,
     * with one entry per label. Menu rows index into it by position.
     */
    private var qualities = listOf<Pair<TrackSelectionOverride, String>>()
    private var audioTracks = listOf<Pair<TrackSelectionOverride, String>>()
    private var subtitleTracks = listOf<Pair<TrackSelectionOverride, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // Runs only on Android P and later. Reassigning window.attributes makes the window apply
        // the edited attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes = window.attributes.also { CompatHelper.enableDisplayCutoutMode(it) }

        // Missing extras become empty strings here. audio, referer and original URLs stay null
        // instead, and later code treats null and empty alike.
        videoUrl = intent.getStringExtra("video_url") ?: ""
        title = intent.getStringExtra("video_title") ?: ""
        subtitle = intent.getStringExtra("video_subtitle") ?: ""
        audioUrl = intent.getStringExtra("audio_url")
        refererUrl = intent.getStringExtra("referer_url")
        originalUrl = intent.getStringExtra("original_url")

        // The extras must be read first, because initViews shows title and subtitle and checks the
        // watchlist. Views must exist before initPlayer attaches the player to playerView and
        // before applyFullscreen resizes the container.
        initViews()
        initPlayer()
        applyFullscreen(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        showControls()
        handler.post(progressTask)
    }

    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        playerContainer = findViewById(R.id.player_container)
        infoPanel = findViewById(R.id.info_panel)
        topPortrait = findViewById(R.id.top_controls_portrait)
        topLandscape = findViewById(R.id.top_controls_landscape)
        controls = listOf<View>(findViewById(R.id.top_bar), findViewById(R.id.center_controls), findViewById(R.id.bottom_controls))
        loadingSpinner = findViewById(R.id.loading_spinner)
        speedBoostOverlay = findViewById(R.id.speed_boost_overlay)
        lockOverlay = findViewById(R.id.lock_overlay_btn)
        leftOverlay = findViewById(R.id.double_tap_left_overlay)
        rightOverlay = findViewById(R.id.double_tap_right_overlay)
        centerIcon = findViewById(R.id.center_play_pause_icon)
        stateIcon = findViewById(R.id.state_play_pause_icon)
        volumeIcon = findViewById(R.id.volume_icon)
        fullscreenBtn = findViewById(R.id.btn_fullscreen_portrait)
        resizeBtn = findViewById(R.id.btn_resize)
        progressContainer = findViewById(R.id.progress_container)
        progressBar = findViewById(R.id.progress_bar)
        bufferedBar = findViewById(R.id.buffered_bar)
        scrubber = findViewById(R.id.scrubber)
        timeCurrent = findViewById(R.id.time_current)
        timeTotal = findViewById(R.id.time_total)
        currentSpeedText = findViewById(R.id.current_speed_text)
        qualityLabel = findViewById(R.id.quality_label)
        saveBtn = findViewById(R.id.save_btn)
        saveLabel = findViewById(R.id.save_btn_label)

        findViewById<TextView>(R.id.video_title).text = title
        findViewById<TextView>(R.id.video_stats).text = getString(R.string.player_meta_template, subtitle, getString(R.string.streaming_from_kineflix))
        // The initial saved state comes from the watchlist, looked up by the same key that
        // toggleWatchlist later uses.
        updateSaveButton(WatchlistManager.INSTANCE.isSaved(this, entryUrl()))

        // The position in this array is the VideoPlayerClickListener type of each control.
        intArrayOf(R.id.btn_play_pause_center, R.id.btn_orientation, R.id.btn_quality_container, R.id.btn_subtitle,
            R.id.btn_fullscreen_portrait, R.id.btn_orientation_bottom, R.id.speed_control, R.id.audio_subtitle_control,
            R.id.lock_control, R.id.lock_overlay_btn, R.id.double_tap_left_overlay, R.id.player_view, R.id.download_btn,
            R.id.save_btn_label, R.id.save_btn, R.id.share_btn, R.id.double_tap_right_overlay, R.id.btn_play_pause_state,
            R.id.btn_volume, R.id.btn_rewind_center, R.id.btn_forward_center, R.id.btn_settings, R.id.btn_pip, R.id.btn_resize
        ).forEachIndexed { type, id -> findViewById<View>(id).setOnClickListener(VideoPlayerClickListener(this, type)) }
        progressContainer.setOnTouchListener(VideoPlayerTouchListener(this, 0))
        // The player view also has a click listener. This touch listener sees events first, and
        // onPlayerTouch feeds them to the gesture detector.
        playerView.setOnTouchListener(VideoPlayerTouchListener(this, 1))

        gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector receiving the rest of the gesture.
            // Without it, double taps and long presses would never be detected.
            override fun onDown(e: MotionEvent) = true
            // A confirmed single tap is replayed as a click on the player view, so taps reach the
            // same click listener as direct clicks.
            override fun onSingleTapConfirmed(e: MotionEvent) = playerView.performClick()
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // While locked, the double tap is consumed but does nothing.
                if (locked) return true
                // The left half seeks back 10 s and the right half seeks forward 10 s, each
                // animating its own overlay. For example, on a 1080 px wide view, x = 400 seeks
                // back.
                if (e.x < playerView.width / 2) onSeekBackClick(this@VideoPlayerActivity, leftOverlay)
                else onSeekForwardClick(this@VideoPlayerActivity, rightOverlay)
                return true
            }
            override fun onLongPress(e: MotionEvent) {
                // Boosts only while playing and unlocked. The previous speed is stored so the
                // boost can be undone on release.
                if (locked || !player.isPlaying) return
                boostFrom = player.playbackParameters.speed
                player.setPlaybackSpeed(2f)
                speedBoostOverlay.isVisible = true
            }
        })
    }

    private fun initPlayer() {
        // Redirects between http and https are followed rather than failing the load.
        val dataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        // The Referer is set as a default on the factory, so it goes with every request of both
        // the video and the audio source.
        refererUrl?.takeIf { it.isNotEmpty() }?.let { dataSourceFactory.setDefaultRequestProperties(mapOf("Referer" to it)) }
        fun source(url: String): MediaSource = if (url.contains(".m3u8", true))
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url))
        else ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url))

        player = ExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(this)).build()
        player.addListener(this)
        playerView.player = player
        val audio = audioUrl
        // With a separate audio URL, the two sources play merged as one item. Otherwise only the
        // video source is used.
        player.setMediaSource(if (audio.isNullOrEmpty()) source(videoUrl) else MergingMediaSource(source(videoUrl), source(audio)))
        player.prepare()
        // Playback starts by itself once enough is buffered.
        player.playWhenReady = true
    }

    // ── Player events ────────────────────────────────────────────────────────

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The spinner shows only in STATE_BUFFERING. onPlayerError also hides it, since an error
        // may arrive mid-buffering.
        loadingSpinner.isVisible = playbackState == Player.STATE_BUFFERING
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The icon follows the intent to play, not actual playback, so it shows pause while
        // buffering with playWhenReady set.
        val icon = if (playWhenReady) R.drawable.ic_pause else R.drawable.ic_play
        centerIcon.setImageResource(icon)
        stateIcon.setImageResource(icon)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playerView.keepScreenOn = isPlaying
        // When playback starts with the controls showing, the auto-hide countdown restarts.
        if (isPlaying && controlsVisible) scheduleHide()
    }

    override fun onPlayerError(error: PlaybackException) {
        loadingSpinner.isVisible = false
        AppLogger.e(AppLogger.Tags.PLAYER_ACTIVITY, "Playback error", error)
        Toast.makeText(this, getString(R.string.playback_error), Toast.LENGTH_LONG).show()
    }

    override fun onTracksChanged(tracks: Tracks) = updateAvailableTracks(tracks)

    private fun updateAvailableTracks(tracks: Tracks) {
        val video = mutableListOf<Pair<TrackSelectionOverride, String>>()
        val audio = mutableListOf<Pair<TrackSelectionOverride, String>>()
        val text = mutableListOf<Pair<TrackSelectionOverride, String>>()
        // Every track of every group is visited. Tracks the device cannot play are skipped, so
        // they never appear in a menu.
        for (group in tracks.groups) for (i in 0 until group.length) {
            if (!group.isTrackSupported(i)) continue
            val f = group.getTrackFormat(i)
            val o = TrackSelectionOverride(group.mediaTrackGroup, i)
            when (group.type) {
                // Video tracks with no known height are left out. A 720-pixel-high track gets the
                // label "720p".
                C.TRACK_TYPE_VIDEO -> if (f.height > 0) video += o to "${f.height}p"
                // The label falls back from label to language to "Track n", where n is the count
                // of audio entries so far plus one. For example, a third unlabeled track gets
                // "Track 3".
                C.TRACK_TYPE_AUDIO -> audio += o to (f.label ?: f.language ?: "Track ${audio.size + 1}")
                C.TRACK_TYPE_TEXT -> text += o to (f.label ?: f.language ?: "Track ${text.size + 1}")
            }
        }
        // Sorted highest resolution first. distinctBy then keeps the first track of each label, so
        // two 1080p variants collapse into whichever came first in group order.
        video.sortWith(ResolutionDescendingComparator())
        qualities = video.distinctBy { it.second }
        audioTracks = audio
        subtitleTracks = text
    }

    // ── Controls ─────────────────────────────────────────────────────────────

    private fun showControls() {
        // The hide countdown is always scheduled. onHideControlsTimeout still leaves the controls
        // up while paused.
        controlsVisible = true
        controls.forEach { it.isVisible = true }
        scheduleHide()
    }

    private fun hideControls() {
        controlsVisible = false
        controls.forEach { it.isVisible = false }
        // Cancels the pending hide, so a hide that has already happened is not followed by a
        // redundant one.
        handler.removeCallbacks(hideTask)
    }

    private fun scheduleHide() {
        handler.removeCallbacks(hideTask)
        handler.postDelayed(hideTask, 3500L)
    }

    private fun togglePlay() {
        // Uses playWhenReady rather than isPlaying, so a tap while buffering pauses. After the
        // end, playback seeks to 0 first so play restarts from the beginning.
        if (player.playWhenReady) player.pause()
        else {
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
        }
        scheduleHide()
    }

    private fun seekBy(ms: Long) {
        // Clamped below at 0, so seeking back 10 s from 4 s lands at 0. The bar updates at once
        // instead of waiting up to 500 ms.
        player.seekTo((player.currentPosition + ms).coerceAtLeast(0))
        updateProgress()
    }

    private fun showStateAnimation(frame: FrameLayout) {
        // Starts transparent at 90% scale and grows to 105% opacity-in over 150 ms.
        // StateFadeAnimationListener takes over when the animation ends.
        frame.alpha = 0f
        frame.scaleX = 0.9f
        frame.scaleY = 0.9f
        frame.visibility = View.VISIBLE
        frame.animate().alpha(1f).scaleX(1.05f).scaleY(1.05f).setDuration(150L)
            .setListener(StateFadeAnimationListener(frame)).start()
    }

    private fun setLocked(lock: Boolean) {
        locked = lock
        // Locking hides the controls and briefly shows the unlock overlay. Unlocking cancels the
        // pending fade, hides the overlay and brings the controls back.
        if (lock) {
            hideControls()
            flashLockOverlay()
        } else {
            handler.removeCallbacks(fadeLockTask)
            lockOverlay.isVisible = false
            showControls()
        }
    }

    private fun flashLockOverlay() {
        // Cancels a running fade so a repeated flash restarts at full opacity. The pending fade is
        // removed before reposting, so the overlay stays 2.5 s from the latest flash.
        lockOverlay.animate().cancel()
        lockOverlay.alpha = 1f
        lockOverlay.isVisible = true
        handler.removeCallbacks(fadeLockTask)
        handler.postDelayed(fadeLockTask, 2500L)
    }

    private fun applyFullscreen(on: Boolean) {
        fullscreen = on
        infoPanel.isVisible = !on
        topLandscape.isVisible = on
        topPortrait.isVisible = !on
        playerContainer.layoutParams = playerContainer.layoutParams.apply {
            // Full screen fills the parent. Otherwise the height is 240 dp converted to pixels,
            // for example 660 px at density 2.75.
            height = if (on) ViewGroup.LayoutParams.MATCH_PARENT else (240 * resources.displayMetrics.density).toInt()
        }
        fullscreenBtn.setImageResource(if (on) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // System bars are hidden only in full screen and shown again on leaving it.
        if (on) insetsController.hide(WindowInsetsCompat.Type.systemBars()) else insetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun toggleOrientation() {
        // Only the requested orientation changes here. The layout follows through applyFullscreen,
        // from onConfigurationChanged, or from onCreate if the activity is recreated. Sensor
        // landscape allows either landscape side.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun cycleResize() {
        // Cycles 0 → 1 → 2 → 0. The fit icon shows only at index 0, and the toast names the new
        // mode, with FILL shown as "Stretch".
        resizeIndex = (resizeIndex + 1) % 3
        playerView.resizeMode = intArrayOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FILL)[resizeIndex]
        resizeBtn.setImageResource(if (resizeIndex == 0) R.drawable.ic_fit_screen else R.drawable.ic_crop)
        Toast.makeText(this, listOf("Fit", "Zoom", "Stretch")[resizeIndex], Toast.LENGTH_SHORT).show()
    }

    private fun enterPip() {
        // Picture-in-picture needs Android O or later, and earlier versions do nothing. The window
        // ratio is fixed at 16:9 whatever the video's shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompatHelpers.enterPipMode(this, CompatHelpers.newPipParamsBuilder().setAspectRatio(Rational(16, 9)).build())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Controls hide in the small window and return when the user leaves it.
        if (isInPictureInPictureMode) hideControls() else showControls()
    }

    // ── Progress bar ─────────────────────────────────────────────────────────

    private fun updateProgress() {
        val duration = player.duration
        // Skipped while the duration is unknown (zero or negative) or during a drag, so the loop
        // does not overwrite the scrub preview.
        if (duration <= 0 || scrubbing) return
        // Positions are scaled to thousandths of the duration. For example, 30 s of 120 s gives
        // 250.
        progressBar.progress = (player.currentPosition * 1000 / duration).toInt()
        bufferedBar.progress = (player.bufferedPosition * 1000 / duration).toInt()
        // The width is reduced by the scrubber's width so the thumb stays inside the container at
        // 100%.
        scrubber.translationX = progressBar.progress / 1000f * (progressContainer.width - scrubber.width)
        timeCurrent.text = formatTime(player.currentPosition)
        timeTotal.text = formatTime(duration)
    }

    private fun scrub(view: View, event: MotionEvent): Boolean {
        val duration = player.duration
        // Without a duration or width, the event is still consumed but ignored.
        if (duration <= 0 || view.width == 0) return true
        // The fraction is clamped to the bar. For example, x = 150 on a 600 px view gives 0.25,
        // which is 30 s of a 120 s video.
        val fraction = (event.x / view.width).coerceIn(0f, 1f)
        val position = (fraction * duration).toLong()
        progressBar.progress = (fraction * 1000).toInt()
        scrubber.translationX = fraction * (view.width - scrubber.width)
        timeCurrent.text = formatTime(position)
        // Every move only previews the position. The player seeks once, on release or cancel, and
        // auto-hide is paused for the drag.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { scrubbing = true; handler.removeCallbacks(hideTask) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { scrubbing = false; player.seekTo(position); scheduleHide() }
        }
        // Consumes every event so the drag keeps coming to this view.
        return true
    }

    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        // Hours appear only from one hour up. For example, 3725000 ms gives "1:02:05" and 65000 ms
        // gives "01:05".
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
    }

    // ── Sheets ───────────────────────────────────────────────────────────────

    private fun sheet(heading: String, fill: (Dialog, LinearLayout) -> Unit) {
        // Builds a bottom sheet with a heading row, then lets fill add the option rows before the
        // content is set.
        val dialog = BottomSheetDialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.surface_panel_bg)
            setPadding(48, 32, 48, 32)
        }
        box.addView(row(heading).apply { textSize = 18f })
        fill(dialog, box)
        dialog.setContentView(box)
        dialog.setOnDismissListener(DialogDismissListener(this, 1))
        // Auto-hide is cancelled while the sheet is open. onSettingsDismissed restarts it.
        handler.removeCallbacks(hideTask)
        dialog.show()
    }

    /**
     * The click listener is attached only when an action is given, so the heading row stays inert.
     * Type 1 is passed only for the speed chips.
     */
    private fun row(label: String, action: Function0<*>? = null, type: Int = 0) = TextView(this).apply {
        text = label
        textSize = 16f
        setTextColor(getColor(R.color.text_primary))
        setPadding(24, 24, 24, 24)
        if (action != null) setOnClickListener(ActionClickListener(action, type))
    }

    /**
     * Each row closes this sheet before opening its submenu. The labels reuse the current speed
     * and quality text.
     */
    private fun showSettings() = sheet("Settings") { dialog, box ->
        box.addView(row("Speed: ${currentSpeedText.text}", { dialog.dismiss(); showSpeeds() }))
        box.addView(row("${getString(R.string.quality)}: ${qualityLabel.text}", { dialog.dismiss(); showQualities() }))
        box.addView(row("Audio", { dialog.dismiss(); showAudioTracks() }))
        box.addView(row(getString(R.string.subtitles), { dialog.dismiss(); showSubtitleTracks() }))
    }

    private fun showSpeeds() = sheet("Playback speed") { dialog, box ->
        val speeds = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
        // The labels drop ".0", so 1f gives "1x" and 2f gives "2x", while 0.25f stays "0.25x".
        val labels = speeds.map { "${it}x".replace(".0x", "x") }
        val chips = LinearLayout(this)
        speeds.forEachIndexed { i, speed ->
            chips.addView(row(labels[i], VideoPlayerOptionAction(this, speed, labels, i, dialog), 1).apply {
                setBackgroundResource(R.drawable.top_chip_bg)
                // Only the chip equal to the current speed starts selected.
                isSelected = speed == player.playbackParameters.speed
            })
        }
        box.addView(HorizontalScrollView(this).apply { addView(chips) })
    }

    private fun showQualities() = sheet(getString(R.string.quality)) { dialog, box ->
        box.addView(row("Auto", VideoPlayerDialogAction(this, 0, dialog)))
        // Each row captures its index into qualities as it stood when the sheet was built.
        qualities.forEachIndexed { i, q -> box.addView(row(q.second, { selectQuality(i, dialog) })) }
    }

    private fun showAudioTracks() = sheet("Audio") { dialog, box ->
        audioTracks.forEachIndexed { i, a -> box.addView(row(a.second, VideoPlayerPositionDialogAction(this, i, 0, dialog))) }
    }

    private fun showSubtitleTracks() = sheet(getString(R.string.subtitles)) { dialog, box ->
        box.addView(row("Off", VideoPlayerDialogAction(this, 1, dialog)))
        // Rows index into subtitleTracks by position.
        subtitleTracks.forEachIndexed { i, s -> box.addView(row(s.second, VideoPlayerPositionDialogAction(this, i, 1, dialog))) }
    }

    private fun selectQuality(index: Int, dialog: Dialog) {
        // setOverrideForType replaces any earlier video override, pinning this one track until
        // Auto clears it.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setOverrideForType(qualities[index].first).build()
        qualityLabel.text = qualities[index].second
        dialog.dismiss()
    }

    // ── Watchlist, share, download ───────────────────────────────────────────

    private fun entryUrl() = originalUrl?.takeIf { it.isNotEmpty() } ?: videoUrl

    private fun updateSaveButton(saved: Boolean) {
        saveBtn.isSelected = saved
        saveLabel.text = getString(if (saved) R.string.remove else R.string.save_to_watchlist)
    }

    private fun toggleWatchlist() {
        // The entry is keyed by entryUrl, and the stream, audio and referer are kept with it. Null
        // audio and referer are stored as empty strings.
        val entry = WatchlistEntry(title, entryUrl(), WatchlistEntry.DEFAULT_THUMB, subtitle, videoUrl, audioUrl ?: "", refererUrl ?: "")
        val saved = WatchlistManager.INSTANCE.toggle(this, entry)
        // The label follows the state returned by the toggle.
        updateSaveButton(saved)
        Toast.makeText(this, if (saved) "Added to watchlist" else getString(R.string.watchlist_removed), Toast.LENGTH_SHORT).show()
    }

    private fun share() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_video, title, entryUrl()))
        // The share text uses entryUrl, so an original page URL is shared in preference to the
        // stream URL.
        startActivity(Intent.createChooser(send, getString(R.string.share_chooser_title)))
    }

    private fun download() {
        // The current stream, referer and audio are queued as they are, with missing values passed
        // as empty strings.
        AppDownloadManager.enqueue(this, title, videoUrl, refererUrl ?: "", audioUrl ?: "")
        Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show()
    }

    override fun onStop() {
        super.onStop()
        // Pauses when the screen is left. Nothing resumes playback on return.
        player.pause()
    }

    override fun onDestroy() {
        // Pending tasks are removed before release, so none runs against a released player.
        handler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    companion object {
        @JvmStatic fun onCenterPlayPauseClick(a: VideoPlayerActivity, v: View) = a.togglePlay()
        @JvmStatic fun onPlayPauseClick(a: VideoPlayerActivity, v: View) = a.togglePlay()
        @JvmStatic fun onOrientationClick(a: VideoPlayerActivity, v: View) = a.toggleOrientation()
        @JvmStatic fun onLandscapeClick(a: VideoPlayerActivity, v: View) = a.toggleOrientation()
        /**
         * Toggles the layout only. The orientation request stays as it is.
         */
        @JvmStatic fun onFullscreenClick(a: VideoPlayerActivity, v: View) = a.applyFullscreen(!a.fullscreen)
        @JvmStatic fun openQualitySettings(a: VideoPlayerActivity, v: View) = a.showQualities()
        @JvmStatic fun openSubtitleSettings(a: VideoPlayerActivity, v: View) = a.showSubtitleTracks()
        @JvmStatic fun openSpeedSettings(a: VideoPlayerActivity, v: View) = a.showSpeeds()
        @JvmStatic fun openAudioSettings(a: VideoPlayerActivity, v: View) = a.showAudioTracks()
        @JvmStatic fun onSettingsClick(a: VideoPlayerActivity, v: View) = a.showSettings()
        /**
         * Locking comes from the lock control, and unlocking only from tapping the overlay.
         */
        @JvmStatic fun onLockControlClick(a: VideoPlayerActivity, v: View) = a.setLocked(true)
        @JvmStatic fun onLockOverlayClick(a: VideoPlayerActivity, v: View) = a.setLocked(false)
        /**
         * The double-tap variants animate a side overlay. The center buttons below skip the
         * animation and restart auto-hide instead.
         */
        @JvmStatic fun onSeekBackClick(a: VideoPlayerActivity, v: View) { a.seekBy(-10_000L); a.showStateAnimation(a.leftOverlay) }
        @JvmStatic fun onSeekForwardClick(a: VideoPlayerActivity, v: View) { a.seekBy(10_000L); a.showStateAnimation(a.rightOverlay) }
        @JvmStatic fun onRewindCenterClick(a: VideoPlayerActivity, v: View) { a.seekBy(-10_000L); a.scheduleHide() }
        @JvmStatic fun onForwardCenterClick(a: VideoPlayerActivity, v: View) { a.seekBy(10_000L); a.scheduleHide() }
        /**
         * While locked, a tap only re-flashes the unlock overlay. Otherwise it toggles the
         * controls.
         */
        @JvmStatic fun onShowControlsClick(a: VideoPlayerActivity, v: View) =
            if (a.locked) a.flashLockOverlay() else if (a.controlsVisible) a.hideControls() else a.showControls()
        @JvmStatic fun startDownload(a: VideoPlayerActivity, v: View) = a.download()
        @JvmStatic fun onWatchlistLabelClick(a: VideoPlayerActivity, v: View) = a.toggleWatchlist()
        @JvmStatic fun onWatchlistClick(a: VideoPlayerActivity, v: View) = a.toggleWatchlist()
        @JvmStatic fun onShareClick(a: VideoPlayerActivity, v: View) = a.share()
        @JvmStatic fun onMuteClick(a: VideoPlayerActivity, v: View) {
            // Any non-zero volume mutes to 0, and unmuting always restores full volume 1.
            a.player.volume = if (a.player.volume > 0f) 0f else 1f
            a.volumeIcon.setImageResource(if (a.player.volume == 0f) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
        }
        @JvmStatic fun onPipClick(a: VideoPlayerActivity, v: View) = a.enterPip()
        @JvmStatic fun onResizeClick(a: VideoPlayerActivity, v: View) = a.cycleResize()

        @JvmStatic fun onOptionRowClick(action: Function0<*>, v: View) { action() }
        /**
         * Selects only the tapped chip among its siblings, then runs the chosen action.
         */
        @JvmStatic fun onChipClick(action: Function0<*>, v: View) {
            (v.parent as ViewGroup).let { p -> for (i in 0 until p.childCount) p.getChildAt(i).isSelected = p.getChildAt(i) == v }
            action()
        }

        @JvmStatic fun selectAutoQualityAndDismiss(a: VideoPlayerActivity, d: Dialog): Any {
            // Clearing the video overrides returns selection to the track selector's own choice.
            a.player.trackSelectionParameters = a.player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
            a.qualityLabel.text = "Auto"
            d.dismiss()
            return Unit
        }
        @JvmStatic fun disableSubtitlesAndDismiss(a: VideoPlayerActivity, d: Dialog): Any {
            // Turns the text track type off. Choosing a subtitle re-enables it.
            a.player.trackSelectionParameters = a.player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            d.dismiss()
            return Unit
        }
        @JvmStatic fun applySpeedAndDismiss(a: VideoPlayerActivity, speed: Float, options: List<*>, index: Int, d: Dialog): Any {
            a.player.setPlaybackSpeed(speed)
            // The label comes from the same index as the speed, for example index 3 gives "1x".
            a.currentSpeedText.text = options[index].toString()
            d.dismiss()
            return Unit
        }
        @JvmStatic fun selectAudioAndDismiss(a: VideoPlayerActivity, index: Int, d: Dialog): Any {
            // Replaces any earlier audio override with the track at this menu position.
            a.player.trackSelectionParameters = a.player.trackSelectionParameters.buildUpon().setOverrideForType(a.audioTracks[index].first).build()
            d.dismiss()
            return Unit
        }
        @JvmStatic fun selectSubtitleAndDismiss(a: VideoPlayerActivity, index: Int, d: Dialog): Any {
            // Re-enables text first, in case "Off" disabled it, then pins the chosen track.
            a.player.trackSelectionParameters = a.player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(a.subtitleTracks[index].first).build()
            d.dismiss()
            return Unit
        }

        @JvmStatic fun hideSpeedBoostOverlay(a: VideoPlayerActivity) {
            // Restores the speed saved on long press, then clears it so later finger lifts post no
            // restore.
            a.boostFrom?.let { a.player.setPlaybackSpeed(it) }
            a.boostFrom = null
            a.speedBoostOverlay.isVisible = false
        }
        @JvmStatic fun fadeLockOverlay(a: VideoPlayerActivity) {
            // Fades out over 300 ms and hides the overlay at the end. flashLockOverlay cancels
            // this fade if it flashes again.
            a.lockOverlay.animate().alpha(0f).setDuration(300L).withEndAction { a.lockOverlay.isVisible = false }.start()
        }
        @JvmStatic fun runScheduledAction(a: VideoPlayerActivity) {
            a.updateProgress()
            // Reposting keeps progress updating twice a second until onDestroy clears the handler.
            a.handler.postDelayed(a.progressTask, 500L)
        }
        @JvmStatic fun onHideControlsTimeout(a: VideoPlayerActivity) {
            // Hides only while playing and not dragging, so paused controls stay on screen.
            if (a.player.isPlaying && !a.scrubbing) a.hideControls()
        }

        @JvmStatic fun onProgressTouch(a: VideoPlayerActivity, v: View, e: MotionEvent) = a.scrub(v, e)
        @JvmStatic fun onPlayerTouch(a: VideoPlayerActivity, v: View, e: MotionEvent): Boolean {
            // Every event goes to the gesture detector. A lift or cancel during a boost also posts
            // a new VideoPlayerRunnable of type 0.
            a.gestures.onTouchEvent(e)
            if ((e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) && a.boostFrom != null) {
                a.handler.post(VideoPlayerRunnable(a, 0))
            }
            // Consuming every event means the view's click listener fires only through
            // performClick from a confirmed single tap.
            return true
        }

        /**
         * Restarts the auto-hide countdown that sheet cancels when it opens.
         */
        @JvmStatic fun onSettingsDismissed(a: VideoPlayerActivity, d: DialogInterface) = a.scheduleHide()
    }
}

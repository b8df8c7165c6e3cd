/*
 * Click listener for the VideoPlayerActivity controls. Each instance keeps the activity and an int
 * code, and a tap calls the matching static handler with the activity and the tapped view. The
 * code is fixed at construction, so each control's view needs its own instance built with that
 * control's number. The number passed when building the listener and the case here must change
 * together.
 */
package com.tortevik.kineflixplayer.ui;

import android.view.View;

public final class VideoPlayerClickListener implements View.OnClickListener {
    public final int type;
    public final VideoPlayerActivity activity;

    public VideoPlayerClickListener(VideoPlayerActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 22 have explicit cases and onResizeClick sits in default, so 23 and any
        // out-of-range or negative code reach it instead of being ignored.
        switch (this.type) {
            case 0:
                VideoPlayerActivity.onCenterPlayPauseClick(this.activity, view);
                return;
            case 1:
                VideoPlayerActivity.onOrientationClick(this.activity, view);
                return;
            // Codes 2, 3, 6 and 7 go to the quality, subtitle, speed and audio settings handlers
            // respectively.
            case 2:
                VideoPlayerActivity.openQualitySettings(this.activity, view);
                return;
            case 3:
                VideoPlayerActivity.openSubtitleSettings(this.activity, view);
                return;
            case 4:
                VideoPlayerActivity.onFullscreenClick(this.activity, view);
                return;
            case 5:
                VideoPlayerActivity.onLandscapeClick(this.activity, view);
                return;
            case 6:
                VideoPlayerActivity.openSpeedSettings(this.activity, view);
                return;
            case 7:
                VideoPlayerActivity.openAudioSettings(this.activity, view);
                return;
            // Locking has two separate entries: 8 for the control and 9 for the overlay.
            case 8:
                VideoPlayerActivity.onLockControlClick(this.activity, view);
                return;
            case 9:
                VideoPlayerActivity.onLockOverlayClick(this.activity, view);
                return;
            // Seek and centre-skip handlers are distinct: 10 and 16 go to seek back and forward,
            // while 19 and 20 go to the centre rewind and forward.
            case 10:
                VideoPlayerActivity.onSeekBackClick(this.activity, view);
                return;
            case 11:
                VideoPlayerActivity.onShowControlsClick(this.activity, view);
                return;
            case 12:
                VideoPlayerActivity.startDownload(this.activity, view);
                return;
            case 13:
                VideoPlayerActivity.onWatchlistLabelClick(this.activity, view);
                return;
            case 14:
                VideoPlayerActivity.onWatchlistClick(this.activity, view);
                return;
            case 15:
                VideoPlayerActivity.onShareClick(this.activity, view);
                return;
            case 16:
                VideoPlayerActivity.onSeekForwardClick(this.activity, view);
                return;
            case 17:
                VideoPlayerActivity.onPlayPauseClick(this.activity, view);
                return;
            case 18:
                VideoPlayerActivity.onMuteClick(this.activity, view);
                return;
            case 19:
                VideoPlayerActivity.onRewindCenterClick(this.activity, view);
                return;
            case 20:
                VideoPlayerActivity.onForwardCenterClick(this.activity, view);
                return;
            case 21:
                VideoPlayerActivity.onSettingsClick(this.activity, view);
                return;
            case 22:
                VideoPlayerActivity.onPipClick(this.activity, view);
                return;
            default:
                VideoPlayerActivity.onResizeClick(this.activity, view);
                return;
        }
    }
}

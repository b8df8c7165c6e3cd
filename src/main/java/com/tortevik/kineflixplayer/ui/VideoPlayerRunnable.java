/*
 * Runnable holding a VideoPlayerActivity and an int code; running it calls the static activity
 * method that the code selects.
 */
package com.tortevik.kineflixplayer.ui;

public final class VideoPlayerRunnable implements Runnable {
    public final int type;
    public final VideoPlayerActivity activity;

    public VideoPlayerRunnable(VideoPlayerActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 are explicit; any other code runs the hide-controls timeout handler.
        switch (this.type) {
            case 0:
                VideoPlayerActivity.hideSpeedBoostOverlay(this.activity);
                return;
            case 1:
                VideoPlayerActivity.fadeLockOverlay(this.activity);
                return;
            case 2:
                VideoPlayerActivity.runScheduledAction(this.activity);
                return;
            default:
                VideoPlayerActivity.onHideControlsTimeout(this.activity);
                return;
        }
    }
}

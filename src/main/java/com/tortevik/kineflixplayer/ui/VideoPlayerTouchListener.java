/*
 * Touch listener whose int code routes events to a VideoPlayerActivity handler. It returns that
 * handler's boolean, which tells Android whether the event was consumed.
 */
package com.tortevik.kineflixplayer.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Types 0 and 1 require a VideoPlayerActivity as target; any other type leaves the touch to the
 * view.
 */
public final class VideoPlayerTouchListener implements View.OnTouchListener {
    public final int type;
    public final Object target;

    public VideoPlayerTouchListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.type) {
            case 0:
                // The target is cast only when a touch arrives, so a wrong target type fails with
                // ClassCastException at the first touch, not at construction.
                return VideoPlayerActivity.onProgressTouch((VideoPlayerActivity) this.target, view, motionEvent);
            case 1:
                return VideoPlayerActivity.onPlayerTouch((VideoPlayerActivity) this.target, view, motionEvent);
            default:
                return false;
        }
    }
}

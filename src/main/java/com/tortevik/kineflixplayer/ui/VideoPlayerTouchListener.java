package com.tortevik.kineflixplayer.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import s4.j;

/**
 * What target must be depends on type. Types 0 and 1 require a VideoPlayerActivity and any other
 * type requires a j. A mismatch throws ClassCastException on the first touch.
 */
public final class VideoPlayerTouchListener implements View.OnTouchListener {
    public final int type;
    public final Object target;

    public VideoPlayerTouchListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.type) {
            case 0:
                return VideoPlayerActivity.onProgressTouch((VideoPlayerActivity) this.target, view, motionEvent);
            case 1:
                return VideoPlayerActivity.onPlayerTouch((VideoPlayerActivity) this.target, view, motionEvent);
            default:
                j delegate = (j) this.target;
                // Only ACTION_UP is handled.
                if (motionEvent.getAction() == 1) {
                    // Touches more than 300 ms after the last one reset the flag
                    long elapsed = SystemClock.uptimeMillis() - delegate.o;
                    // A negative gap, meaning the clock reads earlier than the stored time, also
                    // resets the flag.
                    if (elapsed < 0 || elapsed > 300) {
                        delegate.m = false;
                    }
                    delegate.t();
                    delegate.m = true;
                    delegate.o = SystemClock.uptimeMillis();
                }
                // The event is left unconsumed so the view still gets its normal touch handling.
                return false;
        }
    }
}

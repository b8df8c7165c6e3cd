/*
 * Zero-argument Kotlin callback bound to one entry of a speed choice. It holds the speed, the
 * options list, the entry index and the dialog, and hands all of them to applySpeedAndDismiss with
 * the activity, returning its result.
 */
package com.tortevik.kineflixplayer.ui;

import android.app.Dialog;

import java.util.List;

public final class VideoPlayerOptionAction implements kotlin.jvm.functions.Function0 {
    public final VideoPlayerActivity activity;
    public final float speed;
    public final List options;
    public final Dialog dialog;
    public final int index;

    public VideoPlayerOptionAction(VideoPlayerActivity activity, float speed, List options, int index, Dialog dialog) {
        this.activity = activity;
        this.speed = speed;
        this.options = options;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        return VideoPlayerActivity.applySpeedAndDismiss(this.activity, this.speed, this.options, this.index, this.dialog);
    }
}

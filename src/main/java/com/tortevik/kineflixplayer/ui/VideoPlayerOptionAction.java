package com.tortevik.kineflixplayer.ui;

import android.app.Dialog;

import java.util.List;

/**
 * Has no type switch and always applies a speed. The speed, option list reference and index are
 * fixed at creation, so the values applied are those used when the dialog was built.
 */
public final class VideoPlayerOptionAction implements kotlin.jvm.functions.Function0 {
    public final VideoPlayerActivity activity;
    public final float speed;
    public final List options;
    public final Dialog dialog;
    public final int index;

    public VideoPlayerOptionAction(VideoPlayerActivity videoPlayerActivity, float f, List list, int i, Dialog dialog) {
        this.activity = videoPlayerActivity;
        this.speed = f;
        this.options = list;
        this.index = i;
        this.dialog = dialog;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        float f = this.speed;
        Dialog dialog = this.dialog;
        return VideoPlayerActivity.applySpeedAndDismiss(this.activity, f, this.options, this.index, dialog);
    }
}

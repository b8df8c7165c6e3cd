/*
 * Zero-argument Kotlin callback for one indexed track row in a VideoPlayerActivity dialog. It
 * passes the stored index and dialog to the handler chosen by the int code.
 */
package com.tortevik.kineflixplayer.ui;

import android.app.Dialog;

public final class VideoPlayerPositionDialogAction implements kotlin.jvm.functions.Function0 {
    public final int type;
    public final VideoPlayerActivity activity;
    public final int index;
    public final Dialog dialog;

    /**
     * The parameter order is index then type, unlike the field order, so swapped ints still
     * compile but pick the wrong track or handler.
     */
    public VideoPlayerPositionDialogAction(VideoPlayerActivity videoPlayerActivity, int index, int type, Dialog dialog) {
        this.type = type;
        this.activity = videoPlayerActivity;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return VideoPlayerActivity.selectAudioAndDismiss(this.activity, this.index, this.dialog);
            default:
                return VideoPlayerActivity.selectSubtitleAndDismiss(this.activity, this.index, this.dialog);
        }
    }
}

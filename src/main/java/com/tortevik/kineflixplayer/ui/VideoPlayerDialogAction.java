/*
 * Zero-argument Kotlin callback that makes a choice in a VideoPlayerActivity dialog and dismisses
 * the stored Dialog. It returns whatever the chosen static method returns.
 */
package com.tortevik.kineflixplayer.ui;

import android.app.Dialog;

public final class VideoPlayerDialogAction implements kotlin.jvm.functions.Function0 {
    public final int type;
    public final VideoPlayerActivity activity;
    public final Dialog dialog;

    public VideoPlayerDialogAction(VideoPlayerActivity activity, int type, Dialog dialog) {
        this.type = type;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        // Code 0 picks automatic quality; every other code turns subtitles off.
        switch (this.type) {
            case 0:
                return VideoPlayerActivity.selectAutoQualityAndDismiss(this.activity, this.dialog);
            default:
                return VideoPlayerActivity.disableSubtitlesAndDismiss(this.activity, this.dialog);
        }
    }
}

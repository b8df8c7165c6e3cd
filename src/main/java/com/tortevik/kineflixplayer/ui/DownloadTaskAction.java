/*
 * One-argument Kotlin callback that applies a download action to the DownloadTask it receives. The
 * int code chooses between cancelling and retrying on the stored DownloadActivity.
 */
package com.tortevik.kineflixplayer.ui;

import com.tortevik.kineflixplayer.download.DownloadTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DownloadTaskAction implements Function1 {
    public final int type;
    public final DownloadActivity activity;

    public DownloadTaskAction(DownloadActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object task) {
        // Code 0 cancels and any other code retries; the argument is cast, so a non-DownloadTask
        // object throws ClassCastException.
        switch (this.type) {
            case 0:
                DownloadActivity.cancelTask(this.activity, (DownloadTask) task);
                break;
            default:
                DownloadActivity.retryTask(this.activity, (DownloadTask) task);
        }
        return Unit.INSTANCE;
    }
}

/*
 * Maps a download task to its returned copy by calling one AppDownloadManager status helper,
 * chosen by the index fixed when the dispatcher is built.
 */
package com.tortevik.kineflixplayer.download;

import kotlin.jvm.functions.Function1;

public final class TaskIndexDispatcher implements Function1<DownloadTask, DownloadTask> {
    public final int index;

    public TaskIndexDispatcher(int index) {
        this.index = index;
    }

    @Override
    public final DownloadTask invoke(DownloadTask task) {
        // Index 0 calls markDownloading, 1 markCompleted, 2 markFailed and 3 markCancelled; any
        // other value, such as 7 or -1, falls through to markQueued.
        switch (index) {
            case 0:
                return AppDownloadManager.markDownloading(task);
            case 1:
                return AppDownloadManager.markCompleted(task);
            case 2:
                return AppDownloadManager.markFailed(task);
            case 3:
                return AppDownloadManager.markCancelled(task);
            default:
                return AppDownloadManager.markQueued(task);
        }
    }
}

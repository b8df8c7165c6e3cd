package com.tortevik.kineflixplayer.download;

import p5.l_2;

/**
 * Routes a DownloadTask to a state callback by index. Indexes 0 to 3 are distinct, and any other
 * index marks the task queued.
 */
public final class TaskIndexDispatcher implements l_2 {
    public final int index;

    public TaskIndexDispatcher(int i) {
        this.index = i;
    }

    @Override
    public final Object invoke(Object obj) {
        DownloadTask task;
        // Throws ClassCastException if the argument is not a DownloadTask.
        task = (DownloadTask) obj;
        switch (index) {
            case 0:
                return AppDownloadManager$startTask$job$1.markDownloading(task);
            case 1:
                return AppDownloadManager$startTask$job$1.markCompleted(task);
            case 2:
                return AppDownloadManager$startTask$job$1.markFailed(task);
            case 3:
                return AppDownloadManager.markCancelled(task);
            default:
                return AppDownloadManager.markQueued(task);
        }
    }
}

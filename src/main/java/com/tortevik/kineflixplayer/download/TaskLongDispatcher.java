package com.tortevik.kineflixplayer.download;

import java.io.Serializable;

import p5.q_2;

/**
 * Forwards three Long progress values for the bound task. Index 0 reports job progress; any other
 * index reports chunk progress.
 */
public final class TaskLongDispatcher implements q_2 {
    public final int index;
    public final DownloadTask task;

    public TaskLongDispatcher(DownloadTask task, int i) {
        this.index = i;
        this.task = task;
    }

    @Override
    public final Object b(Object obj, Object obj2, Serializable serializable) {
        switch (index) {
            case 0:
                // Arguments are cast to Long, so callers must pass boxed longs.
                return AppDownloadManager$startTask$job$1.reportJobProgress(task, (Long) obj, (Long) obj2, (Long) serializable);
            default:
                return AppDownloadManager$startTask$job$1.reportChunkProgress(task, (Long) obj, (Long) obj2, (Long) serializable);
        }
    }
}

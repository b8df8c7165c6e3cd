package com.tortevik.kineflixplayer.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Forwards three Long progress values for the bound task (index 0 for HLS, any other index for
 * direct downloads).
 */
public final class TaskLongDispatcher implements Function3<Long, Long, Long, Unit> {
    public final int index;
    public final DownloadTask task;

    public TaskLongDispatcher(DownloadTask task, int index) {
        this.index = index;
        this.task = task;
    }

    @Override
    public final Unit invoke(Long done, Long total, Long speed) {
        AppDownloadManager.reportProgress(task.getId(), done, total, speed);
        return Unit.INSTANCE;
    }
}

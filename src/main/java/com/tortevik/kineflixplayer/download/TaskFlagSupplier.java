package com.tortevik.kineflixplayer.download;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Ref;

/**
 * Polls the job's cancelled flag (index 0 for HLS, any other index for direct downloads).
 */
public final class TaskFlagSupplier implements Function0<Boolean> {
    public final int index;
    public final Ref.BooleanRef job;

    public TaskFlagSupplier(Ref.BooleanRef job, int i) {
        this.index = i;
        this.job = job;
    }

    @Override
    public final Boolean invoke() {
        return AppDownloadManager.isStopped(job);
    }
}

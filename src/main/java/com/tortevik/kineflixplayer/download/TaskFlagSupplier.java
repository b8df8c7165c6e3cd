package com.tortevik.kineflixplayer.download;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Ref;

/**
 * Polls the job's cancelled flag (index 0 for HLS, any other index for direct downloads).
 */
public final class TaskFlagSupplier implements Function0<Boolean> {
    public final int index;
    public final Ref.BooleanRef cancelled;

    public TaskFlagSupplier(Ref.BooleanRef cancelled, int index) {
        this.index = index;
        this.cancelled = cancelled;
    }

    @Override
    public final Boolean invoke() {
        return AppDownloadManager.isStopped(cancelled);
    }
}

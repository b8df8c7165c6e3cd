package com.tortevik.kineflixplayer.download;

import p5.a_2;

import q5.k_2;

/**
 * Polls the job for a boolean flag. Index 0 asks whether it is paused; any other index asks
 * whether it is stopped.
 */
public final class TaskFlagSupplier implements a_2 {
    public final int index;
    public final k_2 job;

    public TaskFlagSupplier(k_2 job, int i) {
        this.index = i;
        this.job = job;
    }

    @Override
    public final Object a() {
        boolean flag;
        switch (index) {
            case 0:
                flag = AppDownloadManager$startTask$job$1.isPaused(job);
                break;
            default:
                flag = AppDownloadManager$startTask$job$1.isStopped(job);
                break;
        }
        return flag;
    }
}

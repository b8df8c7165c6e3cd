package com.tortevik.kineflixplayer.download;

import a.a_2;

import j5.EnumEntries;

public enum DownloadStatus {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, CANCELLED;

    /**
     * Built once from values() and handed out as-is by getEntries().
     */
    private static final EnumEntries ENTRIES = a_2.j(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}

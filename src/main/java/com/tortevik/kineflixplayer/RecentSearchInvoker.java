package com.tortevik.kineflixplayer;

import com.tortevik.kineflixplayer.model.RecentSearchEntry;

import kotlin.jvm.functions.Function1;

/**
 * Immutable bridge for recent-search callbacks back into {@link MainActivity}.
 * <p>
 * Kind 0 = reuse entry, any other kind = delete entry.
 */
public final class RecentSearchInvoker implements Function1 {

    public final int kind;
    public final MainActivity activity;

    public RecentSearchInvoker(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(final Object entry) {
        Object result;
        // Only kind 0 reuses the entry; any other value deletes it, so a wrong kind removes data.
        switch (kind) {
            // A non-RecentSearchEntry argument throws ClassCastException here; null passes the
            // cast.
            case 0: result = MainActivity.onRecentEntryReused(activity, (RecentSearchEntry) entry); break;
            default: result = MainActivity.onRecentDeleteRequested(activity, (RecentSearchEntry) entry); break;
        }
        return result;
    }
}

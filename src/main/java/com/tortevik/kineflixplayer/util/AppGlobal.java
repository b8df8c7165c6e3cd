/*
 * Holds one process-wide Context in a static field; setContext stores it, getContext reads it
 * back, and it is null until first set.
 */
package com.tortevik.kineflixplayer.util;

import android.content.Context;

public final class AppGlobal {
    private static Context context;
    public static final AppGlobal INSTANCE = new AppGlobal();

    private AppGlobal() {
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context newContext) {
        context = newContext;
    }
}

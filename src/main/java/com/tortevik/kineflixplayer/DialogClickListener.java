/*
 * Routes a dialog confirm click to a static handler on one of two activities, picked by the kind
 * fixed at construction, passing the dialog and button index through unchanged.
 */
package com.tortevik.kineflixplayer;

import android.app.Activity;
import android.content.DialogInterface;

import com.tortevik.kineflixplayer.ui.WatchlistActivity;

/**
 * Immutable click-listener for dialog confirm actions across multiple activities.
 * <p>
 * Kind 0 = SecurityAlertActivity, any other kind = WatchlistActivity (clear-all confirm).
 */
public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final int kind;
    public final Activity activity;

    public DialogClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(final android.content.DialogInterface dialog, final int which) {
        switch (kind) {
            case 0: SecurityAlertActivity.killAppOnClick((SecurityAlertActivity) activity, dialog, which); break;
            // Any nonzero kind lands here, and the cast throws ClassCastException unless the held
            // activity is a WatchlistActivity.
            default: WatchlistActivity.onClearConfirmed((WatchlistActivity) activity, dialog, which); break;
        }
    }
}

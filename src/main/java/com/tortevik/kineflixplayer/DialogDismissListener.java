/*
 * Routes a dialog dismiss to a static handler on one of two activities, picked by the kind fixed
 * at construction, passing the dismissed dialog through unchanged.
 */
package com.tortevik.kineflixplayer;

import android.app.Activity;
import android.content.DialogInterface;

import com.tortevik.kineflixplayer.ui.VideoPlayerActivity;

/**
 * Immutable dismiss-listener for dialogs across multiple activities.
 * <p>
 * Kind 0 = SecurityAlertActivity, any other kind = VideoPlayerActivity (settings dismiss).
 */
public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {

    public final int kind;
    public final Activity activity;

    public DialogDismissListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(final android.content.DialogInterface dialog) {
        switch (kind) {
            case 0: SecurityAlertActivity.killAppOnDismiss((SecurityAlertActivity) activity, dialog); break;
            // Any nonzero kind lands here, and the cast throws ClassCastException unless the held
            // activity is a VideoPlayerActivity.
            default: VideoPlayerActivity.onSettingsDismissed((VideoPlayerActivity) activity, dialog); break;
        }
    }
}

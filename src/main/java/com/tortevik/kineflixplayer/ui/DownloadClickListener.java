/*
 * Click listener for four DownloadActivity actions. The int code set at construction decides which
 * static handler receives the activity and the clicked view.
 */
package com.tortevik.kineflixplayer.ui;

import android.view.View;

public final class DownloadClickListener implements View.OnClickListener {
    public final int type;
    public final DownloadActivity activity;

    public DownloadClickListener(DownloadActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 2 map to back, clear and the active tab; any other value falls through to the
        // completed tab.
        switch (this.type) {
            case 0:
                DownloadActivity.onBackClicked(this.activity, view);
                return;
            case 1:
                DownloadActivity.onClearClicked(this.activity, view);
                return;
            case 2:
                DownloadActivity.switchToActiveTab(this.activity, view);
                return;
            default:
                DownloadActivity.switchToCompletedTab(this.activity, view);
                return;
        }
    }
}

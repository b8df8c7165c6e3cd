/*
 * Routes a view click to a static VideoPlayerActivity handler, passing along the stored action and
 * the clicked view.
 */
package com.tortevik.kineflixplayer.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int type;
    public final kotlin.jvm.functions.Function0 action;

    public ActionClickListener(kotlin.jvm.functions.Function0 action, int type) {
        this.type = type;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 selects the option-row handler; every other value, negatives included, selects
        // the chip handler.
        switch (this.type) {
            case 0:
                VideoPlayerActivity.onOptionRowClick(this.action, view);
                return;
            default:
                VideoPlayerActivity.onChipClick(this.action, view);
                return;
        }
    }
}

package com.tortevik.kineflixplayer;

import android.view.View;

/**
 * Immutable click-listener for {@link MainActivity} actions.
 * <p>
 * Kind 0 = search button, any other kind = view-all action.
 */
public final class MainClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clickedView) {
        // Only 0 means search; any other value, negatives included, falls through to view-all.
        switch (kind) {
            case 0: MainActivity.onSearchButtonClicked(activity, clickedView); break;
            default: MainActivity.onViewAllClicked(activity, clickedView); break;
        }
    }
}

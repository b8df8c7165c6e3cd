/*
 * Click listener that calls one of six static PremiumActivity handlers, chosen by the int code
 * fixed at construction, passing the activity and the tapped view. One class covers back
 * navigation, three time-limited unlocks and two plans.
 */
package com.tortevik.kineflixplayer.ui;

import android.view.View;

public final class PremiumClickListener implements View.OnClickListener {
    public final int type;
    public final PremiumActivity activity;

    public PremiumClickListener(PremiumActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 4 are matched explicitly; 5 and any unlisted value reach the yearly-plan
        // handler.
        switch (this.type) {
            case 0:
                PremiumActivity.onBackClicked(this.activity, view);
                return;
            case 1:
                PremiumActivity.onUnlockThirtyMinClicked(this.activity, view);
                return;
            case 2:
                PremiumActivity.onUnlockTwoHrsClicked(this.activity, view);
                return;
            case 3:
                PremiumActivity.onUnlockDayClicked(this.activity, view);
                return;
            case 4:
                PremiumActivity.onMonthlyPlanClicked(this.activity, view);
                return;
            default:
                PremiumActivity.onYearlyPlanClicked(this.activity, view);
                return;
        }
    }
}

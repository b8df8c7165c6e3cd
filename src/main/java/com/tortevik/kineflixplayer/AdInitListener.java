package com.tortevik.kineflixplayer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Forwards the Mobile Ads SDK init callback to {@link KineflixApp}.
 */
public final class AdInitListener implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete(final InitializationStatus status) {
        // Stateless; every init callback goes straight to the static handler, including the status
        // object.
        KineflixApp.onAdsInitialized(status);
    }
}

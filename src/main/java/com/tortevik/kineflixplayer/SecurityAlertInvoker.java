package com.tortevik.kineflixplayer;

import p5.l_2;

/**
 * Maps a reason string through {@link SecurityAlertActivity}.
 */
public final class SecurityAlertInvoker implements l_2 {

    @Override
    public final Object invoke(final Object reason) {
        // Non-String input throws ClassCastException; null reaches reasonLabel unchanged.
        return SecurityAlertActivity.reasonLabel((String) reason);
    }
}

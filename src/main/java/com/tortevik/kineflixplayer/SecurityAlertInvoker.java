package com.tortevik.kineflixplayer;

import kotlin.jvm.functions.Function1;

/**
 * Maps a reason string through {@link SecurityAlertActivity}.
 */
public final class SecurityAlertInvoker implements Function1<String, String> {

    @Override
    public final String invoke(final String reason) {
        // Non-String input throws ClassCastException; null reaches reasonLabel unchanged.
        return SecurityAlertActivity.reasonLabel(reason);
    }
}

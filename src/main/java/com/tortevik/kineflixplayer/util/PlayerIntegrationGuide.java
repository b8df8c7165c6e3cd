/*
 * A stateless singleton with a private constructor and a shared INSTANCE only.
 */
package com.tortevik.kineflixplayer.util;

public final class PlayerIntegrationGuide {
    public static final PlayerIntegrationGuide INSTANCE = new PlayerIntegrationGuide();

    private PlayerIntegrationGuide() {}
}

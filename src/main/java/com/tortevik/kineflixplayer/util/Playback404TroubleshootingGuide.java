/*
 * A stateless singleton that has a private constructor and a shared INSTANCE.
 */
package com.tortevik.kineflixplayer.util;

public final class Playback404TroubleshootingGuide {
    public static final Playback404TroubleshootingGuide INSTANCE = new Playback404TroubleshootingGuide();

    private Playback404TroubleshootingGuide() {}
}

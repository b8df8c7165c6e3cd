/*
 * A stateless singleton with a private constructor and one shared INSTANCE, and no other members.
 */
package com.tortevik.kineflixplayer.util;

public final class ConversionSystemGuide {
    public static final ConversionSystemGuide INSTANCE = new ConversionSystemGuide();

    private ConversionSystemGuide() {}
}

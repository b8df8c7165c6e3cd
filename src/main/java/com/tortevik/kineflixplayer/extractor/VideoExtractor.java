package com.tortevik.kineflixplayer.extractor;

import g5.Continuation;

/**
 * The implementations shown return an ExtractorResult Success or Error directly.
 */
public interface VideoExtractor {
    Object extract(String str, Continuation continuation);
}

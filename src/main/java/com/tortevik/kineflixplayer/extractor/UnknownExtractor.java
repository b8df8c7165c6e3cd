/*
 * A fallback extractor that returns the same error result for every URL, without reading the URL.
 */
package com.tortevik.kineflixplayer.extractor;

import com.tortevik.kineflixplayer.model.ExtractorResult;

import kotlin.coroutines.Continuation;

public final class UnknownExtractor implements VideoExtractor {
    @Override
    public Object extract(String url, Continuation continuation) {
        return new ExtractorResult.Error("Unknown extractor type");
    }
}

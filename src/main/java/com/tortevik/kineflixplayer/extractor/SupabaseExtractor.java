/*
 * An extractor that returns the input URL unchanged as a successful result labelled "Supabase
 * File". It returns at once, without suspending or making any network call, so the continuation is
 * not used.
 */
package com.tortevik.kineflixplayer.extractor;

import com.tortevik.kineflixplayer.model.ExtractorResult;

import kotlin.coroutines.Continuation;

public final class SupabaseExtractor implements VideoExtractor {
    @Override
    public Object extract(String url, Continuation continuation) {
        try {
            return new ExtractorResult.Success(url, "Supabase File");
        } catch (Exception e) {
            return new ExtractorResult.Error("Supabase extraction failed: " + e.getMessage());
        }
    }
}

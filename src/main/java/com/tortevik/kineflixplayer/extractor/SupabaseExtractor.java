package com.tortevik.kineflixplayer.extractor;

import com.google.android.gms.internal.ads.tg0;
import com.tortevik.kineflixplayer.model.ExtractorResult;

import g5.Continuation;

/**
 * Treats the given URL as a direct file and returns it unchanged as a success.
 */
public final class SupabaseExtractor implements VideoExtractor {
    @Override
    public Object extract(String url, Continuation continuation) {
        try {
            return new ExtractorResult.Success(url, "Supabase File", null, null, null, null, 60, null);
        } catch (Exception e) {
            return new ExtractorResult.Error(tg0.s("Supabase extraction failed: ", e.getMessage()));
        }
    }
}

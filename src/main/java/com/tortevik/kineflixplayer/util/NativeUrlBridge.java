/*
 * Wraps a native library that supplies fixed configuration strings, converts URLs, tests URLs and
 * signs payloads. The static initializer loads the library before any native method can be called.
 * Each string getter reads through its own Lazy, so the native lookup runs on first use and later
 * calls reuse the value. convertUrl turns the string array returned by native code into a success
 * or error result.
 */
package com.tortevik.kineflixplayer.util;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class NativeUrlBridge {
    /**
     * Integer keys passed to nativeGetString; each one selects the string behind one of the six
     * getters.
     */
    private static final int KEY_VALID_DOMAIN = 1;
    private static final int KEY_UPDATE_JSON = 2;
    private static final int KEY_YOUTUBE_PROXY = 3;
    private static final int KEY_LULU_REFERER = 4;
    private static final int KEY_LULU_ORIGIN = 5;
    private static final int KEY_TERADISK_URL = 6;
    public static final NativeUrlBridge INSTANCE = new NativeUrlBridge();
    /**
     * LazyKt.lazy defaults to synchronized initialization, so concurrent first calls still run
     * each native lookup once.
     */
    private static final Lazy<String> validDomainLazy;
    private static final Lazy<String> updateJsonUrlLazy;
    private static final Lazy<String> youtubeProxyUrlLazy;
    private static final Lazy<String> luluRefererLazy;
    private static final Lazy<String> luluOriginLazy;
    private static final Lazy<String> teradiskUrlLazy;

    static {
        // Loads the native library that backs the native methods below
        System.loadLibrary("nativeurl");
        // Building the Lazy objects makes no native call; each read runs on its first getValue,
        // after the library above is loaded.
        validDomainLazy = LazyKt.lazy(() -> readValidDomain());
        updateJsonUrlLazy = LazyKt.lazy(() -> readUpdateJsonUrl());
        youtubeProxyUrlLazy = LazyKt.lazy(() -> readYoutubeProxyUrl());
        luluRefererLazy = LazyKt.lazy(() -> readLuluReferer());
        luluOriginLazy = LazyKt.lazy(() -> readLuluOrigin());
        teradiskUrlLazy = LazyKt.lazy(() -> readTeradiskUrl());
    }

    private NativeUrlBridge() {
    }

    /**
     * Expects element 0 to be the status. For "ok" at least four elements are needed, and they map
     * as ConvertedUrl(parts[3], parts[1], parts[2]); for example ["ok", a, b, c] gives
     * ConvertedUrl(c, a, b). For "error", element 1 is the message.
     */
    public final UrlConversionResult convertUrl(String urlString) {
        String[] parts = nativeConvertUrl(urlString);
        // The first element is the status: "ok" or "error"
        String status;
        // An empty array leaves status null, which matches neither branch and ends in the generic
        // failure.
        if (parts.length == 0) {
            status = null;
        } else {
            status = parts[0];
        }
        if ("ok".equals(status)) {
            // Indexing parts[3] on a shorter array would throw, so short data becomes an Error
            // instead.
            if (parts.length < 4) {
                return new UrlConversionResult.Error("Native URL conversion returned incomplete data");
            }
            return new UrlConversionResult.Success(new ConvertedUrl(parts[3], parts[1], parts[2]));
        }
        if ("error".equals(status)) {
            // The message is optional; ["error"] alone yields the default text.
            String message = 1 < parts.length ? parts[1] : "Unknown URL conversion error";
            return new UrlConversionResult.Error(message);
        }
        return new UrlConversionResult.Error("Native URL conversion failed");
    }

    public final String getLuluOrigin() {
        return luluOriginLazy.getValue();
    }

    public final String getLuluReferer() {
        return luluRefererLazy.getValue();
    }

    public final String getTeradiskUrl() {
        return teradiskUrlLazy.getValue();
    }

    public final String getUpdateJsonUrl() {
        return updateJsonUrlLazy.getValue();
    }

    public final String getValidDomain() {
        return validDomainLazy.getValue();
    }

    public final String getYoutubeProxyUrl() {
        return youtubeProxyUrlLazy.getValue();
    }

    public final boolean isSupabaseUrl(String url) {
        return nativeIsSupabaseUrl(url);
    }

    public final String signPremiumPayload(String payload) {
        return nativeSignPremiumPayload(payload);
    }

    /**
     * The Lazy lambdas use these static helpers; they go through INSTANCE because the native
     * methods are instance methods.
     */
    private static String readValidDomain() {
        return INSTANCE.nativeGetString(KEY_VALID_DOMAIN);
    }

    private static String readUpdateJsonUrl() {
        return INSTANCE.nativeGetString(KEY_UPDATE_JSON);
    }

    private static String readYoutubeProxyUrl() {
        return INSTANCE.nativeGetString(KEY_YOUTUBE_PROXY);
    }

    private static String readLuluReferer() {
        return INSTANCE.nativeGetString(KEY_LULU_REFERER);
    }

    private static String readLuluOrigin() {
        return INSTANCE.nativeGetString(KEY_LULU_ORIGIN);
    }

    private static String readTeradiskUrl() {
        return INSTANCE.nativeGetString(KEY_TERADISK_URL);
    }

    /**
     * Implemented in the library loaded above; the names and signatures must match the native
     * symbols for this class.
     */
    private final native String[] nativeConvertUrl(String urlString);

    private final native String nativeGetString(int key);

    private final native boolean nativeIsSupabaseUrl(String url);

    private final native String nativeSignPremiumPayload(String payload);
}

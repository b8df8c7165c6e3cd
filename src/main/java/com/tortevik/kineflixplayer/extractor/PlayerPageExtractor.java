/*
 * Loads a web page in an off-screen WebView on the main thread and watches its network requests
 * for the first URL that looks like a video stream. It passes that URL and its request headers to
 * onFound, or calls onError if none turns up within 25 seconds. start posts the page load to the
 * main-thread handler. setupWebView configures the WebView, installs PlayerPageWebViewClient and
 * schedules the timeout. The client injects scripts after each page finish. Both the client and
 * the timeout race to claim the shared resolved flag, so only one of onFound or onError ever runs,
 * and either path destroys the WebView through cleanup.
 */
package com.tortevik.kineflixplayer.extractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlayerPageExtractor {

    /**
     * The timeout is counted from setupWebView, where it is posted, not from the call to start.
     */
    private static final long TIMEOUT_MS = 25000L; // 25 seconds
    public static final Companion Companion = new Companion(null);

    private final String pageUrl;
    /**
     * Receives the stream URL and a HashMap copy of that request's headers, invoked on the main
     * thread.
     */
    final Function2 onFound;
    private final Function0 onError;
    private final String referer;

    /**
     * The WebView is built from the application context so it holds no activity. WebView calls
     * must run on the thread that created it, and every later call here is posted to the main
     * looper, so the constructor is expected to run on the main thread.
     */
    private final WebView webView;
    /**
     * This main-looper handler runs the page load, the timeout and the client's cleanup and
     * onFound calls.
     */
    final Handler handler;
    /**
     * Set once a stream is found or the timeout fires, by whichever comes first. After that,
     * page-finish injections, later matches and the timeout all do nothing.
     */
    final AtomicBoolean resolved = new AtomicBoolean(false);

    public PlayerPageExtractor(Context context, String pageUrl, Function2 onFound, Function0 onError, String referer) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(pageUrl, "pageUrl");
        Intrinsics.checkNotNullParameter(onFound, "onFound");
        Intrinsics.checkNotNullParameter(onError, "onError");
        this.pageUrl = pageUrl;
        this.onFound = onFound;
        this.onError = onError;
        this.referer = referer;
        this.webView = new WebView(context.getApplicationContext());
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * This is a Kotlin default-argument bridge. If bit 16 of mask is set, referer was left out and
     * becomes null, so mask 16 drops the given referer while mask 0 keeps it.
     */
    public PlayerPageExtractor(Context context, String pageUrl, Function2 onFound, Function0 onError, String referer, int mask, DefaultConstructorMarker marker) {
        this(context, pageUrl, onFound, onError, (mask & 16) != 0 ? null : referer);
    }

    /**
     * The load is posted instead of run directly, so start can be called from any thread;
     * PlayerPageRunnable runs its non-zero index here.
     */
    public final void start() {
        handler.post(new PlayerPageRunnable(this, 1));
    }

    /**
     * Entry point for PlayerPageRunnable with a non-zero index; it runs on the main thread.
     */
    public static void startLoadingPage(PlayerPageExtractor extractor) {
        setupAndLoadPage(extractor);
    }

    /**
     * Entry point for the delayed PlayerPageRunnable with index 0.
     */
    public static void onTimeout(PlayerPageExtractor extractor) {
        reportTimeout(extractor);
    }

    /**
     * setupWebView must run before loadUrl, because it installs the client that inspects requests
     * and schedules the timeout before any request goes out.
     */
    private static final void setupAndLoadPage(PlayerPageExtractor extractor) {
        extractor.setupWebView();
        String url = extractor.normalizeUrl(extractor.pageUrl);
        // When a referer is set, it is added as a header only on this initial load.
        if (extractor.referer != null) {
            Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("Referer", extractor.referer);
            extractor.webView.loadUrl(url, additionalHeaders);
        } else {
            extractor.webView.loadUrl(url);
        }
    }

    private static final void reportTimeout(PlayerPageExtractor extractor) {
        // The timeout fires even after a success. This check keeps it from reporting an error
        // then, and claims the flag so that a stream found later is ignored.
        if (extractor.resolved.compareAndSet(false, true)) {
            extractor.cleanup();
            extractor.onError.invoke();
        }
    }

    private final String normalizeUrl(String rawUrl) {
        if (!StringsKt.startsWith(rawUrl, "http://", false) && !StringsKt.startsWith(rawUrl, "https://", false)) {
            return "https://" + rawUrl;
        }
        return rawUrl;
    }

    private final void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(false);
        // This lets the injected play script start a video without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // http media can load inside an https page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Every resource is requested from the network and passes shouldInterceptRequest.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // This string replaces the WebView's default user agent on every request the page makes.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies, including third-party ones set inside embedded frames, are kept so later
        // requests in the same page carry them.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new PlayerPageWebViewClient(this));
        // The timeout is always posted. Its runnable checks resolved, so when a stream has already
        // been found it does nothing.
        handler.postDelayed(new PlayerPageRunnable(this, 0), TIMEOUT_MS);
    }

    /**
     * Runs on the main thread from either outcome. Loading about:blank before destroy stops the
     * page's scripts and requests. Exceptions are swallowed so that the onError call after it in
     * reportTimeout still runs.
     */
    void cleanup() {
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
        } catch (Exception e) {
            // ignore
        }
    }

    /*
     * Provides a stub window.crypto.subtle when the WebView lacks one,
     * so page scripts that call it don't fail.
     */
    void injectCryptoFix() {
        final String js =
            "(function(){\n" +
                "    if (!window.crypto) window.crypto = {};\n" +
                "    if (!window.crypto.subtle) {\n" +
                "        window.crypto.subtle = {\n" +
                "            importKey:  async () => ({}),\n" +
                "            decrypt:    async () => new Uint8Array(),\n" +
                "            encrypt:    async () => new Uint8Array(),\n" +
                "            deriveKey:  async () => ({})\n" +
                "        };\n" +
                "        console.log(\"crypto.subtle patched for Android WebView\");\n" +
                "    }\n" +
                "})();";

        // The null callback discards whatever the script returns.
        webView.evaluateJavascript(js, null);
    }

    /*
     * Finds the player iframe and, if it carries a data-src,
     * copies it into src so the player loads.
     */
    void injectIframeFix() {
        String js =
        "(function(){\n" +
        "    let iframe =\n" +
        "        document.querySelector('#options-0 iframe') ||\n" +
        "        document.querySelector('iframe[src*=\"cdn\"]') ||\n" +
        "        document.querySelector('iframe');\n" +
        "\n" +
        "    if (iframe && iframe.dataset && iframe.dataset.src) {\n" +
        "        iframe.src = iframe.dataset.src;\n" +
        "    }\n" +
        "})();";

        webView.evaluateJavascript(js, null);
    }

    /*
     * Clicks a play button (or plays the video muted) so the player
     * requests its stream, retrying every 500 ms for a limited number of tries.
     */
    void injectPlayClick() {
        final String js =
            "(function(){\n" +
                "    function tryPlay(){\n" +
                "        let btn =\n" +
                "            document.querySelector('button[aria-label*=\"Play\"]') ||\n" +
                "            document.querySelector('button[data-play]') ||\n" +
                "            document.querySelector('.vds-play-button') ||\n" +
                "            document.querySelector('.play') ||\n" +
                "            document.querySelector('video');\n" +
                "\n" +
                "        if(btn){\n" +
                "            if(btn.tagName === 'VIDEO'){\n" +
                "                btn.muted = true;\n" +
                "                btn.play().catch(()=>{});\n" +
                "            } else {\n" +
                "                btn.click();\n" +
                "            }\n" +
                "            return true;\n" +
                "        }\n" +
                "        return false;\n" +
                "    }\n" +
                "\n" +
                "    let tries = 0;\n" +
                "    let timer = setInterval(() => {\n" +
                "        if (tryPlay() || ++tries > 20) clearInterval(timer);\n" +
                "    }, 500);\n" +
                "})();";

        webView.evaluateJavascript(js, null);
    }

    /**
     * Runs on WebView's background request threads and reads no shared state. It lowercases with
     * Locale.ROOT so the result does not depend on the device language. URLs ending in .ts or .m4s
     * are rejected first. For example, "/a/index.m3u8?t=1" and "/x/master.txt" match, while
     * "/a/seg1.ts" does not, and "/a/seg1.ts?x=1" is not caught as a segment but also contains no
     * stream marker.
     */
    boolean isVideoStream(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        boolean isSegment = StringsKt.endsWith(lower, ".ts", false) || StringsKt.endsWith(lower, ".m4s", false);
        return !isSegment && (
                StringsKt.contains(lower, ".m3u8", false) ||
                StringsKt.contains(lower, ".mp4", false) ||
                StringsKt.contains(lower, ".mpd", false) ||
                (StringsKt.contains(lower, "master", false) && StringsKt.endsWith(lower, ".txt", false)) ||
                (StringsKt.contains(lower, "/v4/lf/", false) && StringsKt.endsWith(lower, ".txt", false)));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }
    }
}

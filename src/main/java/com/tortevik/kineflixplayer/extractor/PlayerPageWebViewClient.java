package com.tortevik.kineflixplayer.extractor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerPageWebViewClient extends WebViewClient {
    final PlayerPageExtractor extractor;

    public PlayerPageWebViewClient(PlayerPageExtractor extractor) {
        this.extractor = extractor;
    }

    public static void notifyFound(PlayerPageExtractor extractor, String url, HashMap headers) {
        invokeOnFound(extractor, url, headers);
    }

    private static final void invokeOnFound(PlayerPageExtractor extractor, String url, HashMap headers) {
        extractor.onFound.invoke(url, headers);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs on each finished page until a stream is found. It reveals the iframe, patches
        // crypto, then starts playback.
        if (!extractor.resolved.get() && url != null) {
            extractor.injectIframeFix();
            extractor.injectCryptoFix();
            extractor.injectPlayClick();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        // Requests arrive on several threads; compareAndSet lets only the first match through.
        if (extractor.isVideoStream(url) && extractor.resolved.compareAndSet(false, true)) {
            // Flipped before anything is posted, so later matching requests are ignored.
            // Headers are copied into a new map before crossing to the main thread.
            final HashMap<String, String> headers = new HashMap(request.getRequestHeaders());
            // called off the main thread; WebView methods must run on it
            extractor.handler.post(extractor::cleanup);
            // Queued after cleanup on the same handler, so the WebView is already torn down when
            // onFound runs.
            extractor.handler.post(() -> notifyFound(extractor, url, headers));
        }
        // No request is blocked; the page keeps loading normally.
        return super.shouldInterceptRequest(view, request);
    }
}

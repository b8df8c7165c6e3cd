/*
 * Keeps playlist text in memory and serves it over a loopback HTTP server started on first use,
 * returning a URL a player can load. serve stores the text under a key built from the tag and the
 * current time. PlaylistHttpServer reads that key back from contentMap when the URL is requested.
 */
package com.tortevik.kineflixplayer.extractor;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

public final class LocalM3u8Server {

    public static final LocalM3u8Server INSTANCE = new LocalM3u8Server();

    static final int PORT = 8754;
    private static NanoHTTPD server = null;

    static final ConcurrentHashMap<String, String> contentMap =
            new ConcurrentHashMap<>();

    private LocalM3u8Server() {}

    /**
     * The method is synchronized, so two first calls cannot both see server as null and both start
     * a listener on the same port.
     */
    public synchronized String serve(String content, String tag) throws IOException {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(tag, "tag");

        CharSequence temp = content;
        int length = temp.length();
        // Only leading whitespace is stripped and trailing whitespace is kept, so for example "
        // #EXTM3U\n" is stored as "#EXTM3U\n".
        int cleanStart = 0;
        while (cleanStart < length && CharsKt.isWhitespace(temp.charAt(cleanStart))) {
            cleanStart++;
        }
        CharSequence contentSubSequence = (cleanStart < length) ? temp.subSequence(cleanStart, length) : "";
        String trimmed = contentSubSequence.toString();
        // A key looks like tag, a dash and the epoch milliseconds. Two calls with the same tag in
        // the same millisecond get the same key, and the later text replaces the earlier.
        String path = tag + "-" + System.currentTimeMillis();
        contentMap.put(path, trimmed);

        if (server == null) {
            NanoHTTPD httpd = new PlaylistHttpServer();
            // If start throws an IOException, server stays null, and the next call tries to start
            // a listener again.
            httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            server = httpd;
        }

        // Host and port must match those PlaylistHttpServer binds to.
        return "http://127.0.0.1:" + PORT + "/" + path;
    }
}

/*
 * An HTTP handler that answers each request with the playlist stored in LocalM3u8Server.contentMap
 * under the request path, sent with the HLS playlist MIME type.
 */
package com.tortevik.kineflixplayer.extractor;

import fi.iki.elonen.NanoHTTPD;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlaylistHttpServer extends NanoHTTPD {
    public PlaylistHttpServer() {
        // Bound to loopback, so only this device reaches the stored playlists.
        super("127.0.0.1", LocalM3u8Server.PORT);
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession iHTTPSession) {
        Intrinsics.checkNotNullParameter(iHTTPSession, "session");

        // All leading slashes are stripped, so "/tag-123" and "//tag-123" both become the key
        // "tag-123". The path is used as is, with no other trimming.
        CharSequence uri = iHTTPSession.getUri();
        int length = uri.length();
        int cleanStart = 0;
        while (cleanStart < length && ArraysKt.contains(new char[]{'/'}, uri.charAt(cleanStart))) {
            cleanStart++;
        }
        CharSequence contentSubSequence = (cleanStart < length) ? uri.subSequence(cleanStart, length) : "";
        String key = contentSubSequence.toString();

        String body = LocalM3u8Server.contentMap.get(key);
        // An unknown or removed key still gets 200 OK with a playlist holding only its header
        // line, not a 404.
        if (body == null) {
            body = "#EXTM3U\n";
        }

        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/vnd.apple.mpegurl", body);
    }
}

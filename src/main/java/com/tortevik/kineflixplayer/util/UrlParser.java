/*
 * Checks that a typed link points at the host supplied by NativeUrlBridge, then splits its path
 * into an extractor prefix and a video ID. parseUrl_IoAF18A returns Object in Kotlin Result form:
 * either a ParsedUrl, or a failure value from ResultKt.createFailure that carries an exception
 * with a user-facing message.
 */
package com.tortevik.kineflixplayer.util;

import com.tortevik.kineflixplayer.model.ExtractorType;
import com.tortevik.kineflixplayer.model.ParsedUrl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public final class UrlParser {
    public static final UrlParser INSTANCE = new UrlParser();

    private UrlParser() {
    }

    public final Object parseUrl_IoAF18A(String urlString) {
        URL url;

        try {
            String expectedDomain = NativeUrlBridge.INSTANCE.getValidDomain();
            String trimmedInput = StringsKt.trim(urlString).toString();
            if (!StringsKt.startsWith(trimmedInput, "http://", false) && !StringsKt.startsWith(trimmedInput, "https://", false)) {
                url = new URL("https://".concat(trimmedInput));
            } else {
                url = new URL(trimmedInput);
            }

            String host = url.getHost();
            if (!StringsKt.equals(host, expectedDomain, true)) {
                return ResultKt.createFailure(new Exception("Only " + expectedDomain + " links are supported"));
            }

            String path = url.getPath();
            // Strip leading and trailing '/' characters
            char[] trimChars = {'/'};
            int end = path.length() - 1;
            int start = 0;
            boolean startFound = false;
            // Moves start forward past slashes, then moves end backward. For example, /yt/abc/
            // gives start 1 and end 6, which yields yt/abc. A path made only of slashes leaves
            // start past end and an empty string.
            while (start <= end) {
                boolean matches = ArraysKt.contains(trimChars, path.charAt(!startFound ? start : end));
                if (!startFound) {
                    if (!matches) {
                        startFound = true;
                        continue;
                    }
                    start++;
                    continue;
                }
                if (!matches) {
                    break;
                }
                end--;
            }
            List<String> segments = StringsKt.split(path.subSequence(start, end + 1).toString(), new char[]{'/'}, false, 0);
            List<String> cleanedSegments = new ArrayList<>();
            Iterator<String> iterator = segments.iterator();

            // Empty pieces are dropped, so a double slash as in yt//abc still gives two segments.
            while (iterator.hasNext()) {
                String segment = iterator.next();
                if (segment.length() > 0) {
                    cleanedSegments.add(segment);
                }
            }
            if (cleanedSegments.size() < 2) {
                return ResultKt.createFailure(new Exception("Invalid URL format. Expected: " + expectedDomain + "/{extractor}/{videoId}"));
            }

            String extractorValue = cleanedSegments.get(0);
            String videoId = cleanedSegments.get(1);

            // A segment made only of whitespace passes the length filter above, so this check
            // rejects it.
            if (StringsKt.isBlank(videoId)) {
                return ResultKt.createFailure(new Exception("Video ID cannot be empty"));
            }

            // Matches the first segment against each ExtractorType path prefix in order, ignoring
            // case; the first match wins.
            ExtractorType[] extractorTypes = ExtractorType.values();
            ExtractorType extractorType = null;
            int index = 0;
            int count = extractorTypes.length;
            while (index < count) {
                ExtractorType type = extractorTypes[index];
                boolean matches = StringsKt.equals(type.getPathPrefix(), extractorValue, true);
                if (matches) {
                    extractorType = type;
                    break;
                }
                index++;
            }

            if (extractorType == null) {
                return ResultKt.createFailure(new Exception("Unknown extractor type: " + extractorValue + ". Supported: yt, lu, tb, tu, be"));
            }
            return new ParsedUrl(extractorType.getPathPrefix(), videoId);
        } catch (Exception e) {
            return ResultKt.createFailure(e);
        }
    }

    /**
     * Falls back to a fixed text when the exception has no message.
     */
    public final String formatErrorMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null ? "Unknown error occurred" : message;
    }
}

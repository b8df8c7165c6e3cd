/*
 * Static one-line wrappers around Android and java.time calls: setting a Configuration's color
 * mode, building and entering picture-in-picture, setting font variation settings on a TextPaint,
 * and creating date and time formatters. Each formatter method builds a new DateTimeFormatter on
 * every call.
 */
package com.tortevik.kineflixplayer.extractor;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.text.TextPaint;

import com.tortevik.kineflixplayer.ui.VideoPlayerActivity;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public abstract class CompatHelpers {

    public static void setColorMode(Configuration config, int mode) {
        config.colorMode = mode;
    }
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
    public static void enterPipMode(VideoPlayerActivity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
    public static void setFontVariation(TextPaint paint, String variationSettings) {
        paint.setFontVariationSettings(variationSettings);
    }
    /**
     * The localized SHORT styles take their layout from the default locale when the formatter is
     * built, so the same value can print differently on two devices.
     */
    public static DateTimeFormatter shortDateTimeFormatter() {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
    }
    public static DateTimeFormatter shortDateFormatter() {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
    }
    public static DateTimeFormatter shortTimeFormatter() {
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
    }
    /**
     * MMMM prints the full month name in the default locale, and d prints the day of month without
     * a leading zero.
     */
    public static DateTimeFormatter longDateFormatter() {
        return DateTimeFormatter.ofPattern("MMMM d, yyyy");
    }
    /**
     * The z field needs a zone in the value being formatted, so this formatter works on a
     * ZonedDateTime but throws on a LocalDateTime.
     */
    public static DateTimeFormatter timeWithZoneFormatter() {
        return DateTimeFormatter.ofPattern("h:mm:ss a z");
    }
    public static DateTimeFormatter fullDateTimeFormatter() {
        return DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm:ss a z");
    }
    /**
     * Prints only the short zone name, with the same need for a zoned value.
     */
    public static DateTimeFormatter zoneFormatter() {
        return DateTimeFormatter.ofPattern("zzz");
    }
}

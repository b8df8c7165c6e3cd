/*
 * Static helpers for Android 9 (API 28) platform types: PrecomputedText parameters and the
 * window's display cutout mode. They must only run on API 28 or later.
 */
package com.tortevik.kineflixplayer.ui;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

public abstract class CompatHelper {

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }

    public static void enableDisplayCutoutMode(WindowManager.LayoutParams params) {
        // Short-edges mode lets window content extend into the cutout along the screen's short
        // edges.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}

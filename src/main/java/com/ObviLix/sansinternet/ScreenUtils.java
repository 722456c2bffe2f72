/*
 * Screen-size helpers that read the context's current resources.
 */
package com.ObviLix.sansinternet;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A screen whose smallest width is 600dp or more.
     */
    static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device counts as a tablet in
        // both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is used in either orientation: 1920 by 1080 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

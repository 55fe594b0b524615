package com.talrotix.orabisamuliharda;

import android.content.Context;

/**
 * Display settings read from resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        // A resource value, so it can differ by screen configuration.
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width, in pixels, that the grid's columns share at the starting span count.
     */
    static int getColumnsWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.columns_width);
    }
}

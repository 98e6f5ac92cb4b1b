package net.mivorio.dev341420.app396730;

import android.content.Context;

/**
 * Theme and layout values read from the app's resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width, in pixels, that the columns of a grid share. */
    public static int getColumnsWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.columns_width);
    }
}

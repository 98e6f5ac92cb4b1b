/*
 * Reads single values from the current theme or from resources. Each attribute read obtains a
 * one-slot TypedArray for the given attr, reads index 0 with a default, and recycles the array in
 * a finally so it goes back to the pool even when the read throws. getPrimaryColor and
 * getSecondaryColor are the colorPrimary and colorAccent cases of that read.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Theme and layout values read from the app's resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme gives attr, or 0 when it gives none. */
    public static int getThemeAttrResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // The wrapper lays themeRes over the base context's theme, so views inflated through it
        // take the new styles.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getAttrColor(Context context, int attr) {
        // A theme without attr gives 0, which as a colour is fully transparent.
        return getAttrColor(context, attr, 0);
    }

    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** The theme's accent colour, or fallback when it has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getAttrColor(context, R.attr.colorAccent, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width, in pixels, that the columns of a grid share. */
    public static int getColumnsWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.columns_width);
    }
}

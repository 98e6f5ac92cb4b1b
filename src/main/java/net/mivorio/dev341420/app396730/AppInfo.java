/*
 * Reads the theme and the display name from the application's manifest info through the given
 * context.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;

/**
 * The app's theme and name, as the screens show them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme the app's screens are given in the manifest. */
    public static int getDefaultThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name, shown with the theme themeId. */
    public static String getAppName(Context context, int themeId) {
        // The label comes only from the application's labelRes string resource.
        return context.getString(context.getApplicationInfo().labelRes);
    }
}

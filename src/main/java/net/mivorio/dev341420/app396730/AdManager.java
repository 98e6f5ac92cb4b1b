/*
 * Ad hooks with empty bodies: loadContentAd adds nothing to the given layout, and onRestart does
 * nothing at all.
 */
package net.mivorio.dev341420.app396730;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * slot empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}

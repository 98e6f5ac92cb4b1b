/*
 * Answers which store this build targets from the fixed STORE constant and opens store pages with
 * a view intent. getAsin and getAlternativeStoreLink turn a link into store-specific input, and
 * openStoreLink starts the viewer, trying a fallback address when no app takes the first.
 */
package net.mivorio.dev341420.app396730;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. The store this build is made for is fixed when it is built.
 */
public final class StoreLauncher {
    /** "google", "amazon" or "alternative". */
    static final String STORE = "google";
    /** Where an alternative store's pages are, the link being appended; null when there is none. */
    static final String ALTERNATIVE_STORE_URL = null;

    private StoreLauncher() {
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternativeStore() {
        return "alternative".equals(STORE);
    }

    /** The Amazon ASIN in a link's "asin=" parameter, or "" when it has none. */
    public static String getAsin(String link) {
        // "asin=" is five characters, hence start + 5: "x?asin=B01&ref=y" gives "B01", and
        // "x?asin=B01" reads to the end of the link.
        int start = link.indexOf("asin=");
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return link.substring(start + 5, end < 0 ? link.length() : end);
    }

    public static String getAlternativeStoreLink(Context context, String link) {
        // With no alternative store URL set, the result is null and the link is not used.
        return ALTERNATIVE_STORE_URL == null ? null : ALTERNATIVE_STORE_URL + link;
    }

    /** Views uri, or fallbackUrl when no app on the device takes uri. */
    public static void openStoreLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs a new task, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}

/*
 * Opens a store page for a link read from a string resource, choosing the Amazon, alternative or
 * Google Play form of the link by what StoreLauncher reports. Each branch passes a market-scheme
 * URL and a web URL.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1625710870_fa0583ca39 {

    public void runIntent (final Context context) {
        final Context context_ = context.getApplicationContext();
        String r_link = context_.getResources().getString(R.string.Googleplay_1625710870_fa0583ca39_sublink);

        if (StoreLauncher.isAmazonStore()) {
            final String link = r_link;

            final String ASIN = StoreLauncher.getAsin(link);
            // An empty ASIN means no Amazon link can be built, so a toast is shown instead.
            if (ASIN.length() > 0) {
                final String url_market = "amzn://apps/" + ASIN;
                final String url_web = "http://www.amazon.com/gp/mas/dl/" + ASIN;

                StoreLauncher.openStoreLink(context, url_market, url_web);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isAlternativeStore()) {
            String ap = StoreLauncher.getAlternativeStoreLink(context, r_link);
            // A null or empty alternative link opens nothing and shows no message.
            if (ap != null && !ap.equals("")) {
                StoreLauncher.openStoreLink(context, ap, ap);
            }
        } else {
            StoreLauncher.openStoreLink(context, "market://" + r_link, googleWebLink(r_link) + r_link);
        }
    }

    /**
     * Returns only the prefix, which the caller joins with the sublink; links with no matching
     * start keep the bare store prefix.
     */
    private String googleWebLink (String link) {
        String origin = "http://play.google.com/store/";
        if (link.startsWith("details?") || link.startsWith("developer?")) {
            origin += "apps/";
        } else if (link.startsWith("dev?")) {
            // Unlike the other forms, dev? links get an https prefix.
            origin = "https://play.google.com/store/apps/";
        }
        return origin;
    }
}

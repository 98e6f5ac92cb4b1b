/*
 * Fetches the status page for one stream uri in the background, strips it to text and splits it
 * into an ItemInfo. doInBackground records the uri in badUri on any failure before returning null.
 * onPostExecute, back on the UI thread, reports that uri to onBadHtml before the base class sends
 * onError. badUri is written only on failure, so a successful run never calls onBadHtml.
 */
package net.mivorio.dev341420.app396730;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's SHOUTcast status page, "/7.html" on the stream's server, whose
 * body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * When the page cannot be read or parsed, the stream uri goes to onBadHtml before onError.
 */
final class TrackResolver extends TrackInfoTask<String, ItemInfo> {

    /**
     * Hears of a status page lookup. The screens report a page that could not be read, or is no
     * status page, to onError with code -1 and the stream uri as html, to be kept as the screen's
     * lastBadHtml.
     */
    interface ItemInfoListener {
        void onError(String html, int code);

        void onItemInfo(ItemInfo info);
    }

    /**
     * Volatile because it is written on the worker thread and read on the UI thread.
     */
    private volatile String badUri;

    TrackResolver(Callback<ItemInfo> callback) {
        super(callback);
    }

    @Override
    protected ItemInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // SHOUTcast v1 serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A status other than 200, or a page that parse rejects, falls through to the
                // failure path below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ItemInfo info = parse(read(connection.getInputStream()));
                    if (info != null) {
                        return info;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        badUri = uris[0];
        return null;
    }

    @Override
    protected void onPostExecute(ItemInfo info) {
        if (badUri != null) {
            callback.onBadHtml(badUri);
        }
        super.onPostExecute(info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The page is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    /**
     * The page's text without its tags, e.g. "12,1,40,100,9,128,Artist - Song, Live" gives 12
     * current listeners, status 1, peak 40, max 100, 9 unique, 128 kbit/s and the title
     * "Artist - Song, Live". Null for anything else.
     */
    static ItemInfo parse(String html) {
        // Tags go first so only the page's text is split; the limit of 7 keeps commas inside the
        // song title, and only the whole text is trimmed, so the title keeps any spaces of its
        // own.
        String[] v = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (v.length < 7) {
            return null;
        }
        try {
            return new ItemInfo(Integer.parseInt(v[1].trim()), Integer.parseInt(v[0].trim()),
                    Integer.parseInt(v[4].trim()), Integer.parseInt(v[2].trim()),
                    Integer.parseInt(v[3].trim()), Integer.parseInt(v[5].trim()), v[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

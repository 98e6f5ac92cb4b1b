/*
 * Holds the playable tracks of one screen and moves through them. previous and next apply the
 * repeat mode, shuffle keeps the current item, and an index outside the list reads as -1 or null.
 * PlaylistExpander builds a new Playlist from a screen's string-arrays, fetching RSS feeds over
 * HTTP. PlaylistLoader saves a playlist as two JSON lines in private storage and reads it back in
 * two steps, header then body. In both helpers cancellation is a volatile flag that the working
 * thread polls between tracks or feed events.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index (-1 for none) and the shuffle and repeat
 * modes. name and folder are the same string: the playlist's asset folder, which asset uris are
 * relative to.
 */
public class Playlist extends PlaylistInfo {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum SkipReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write playerState, so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current item; setCurrentIndex maps any out-of-range value to -1.
     */
    int currentIndex = -1;
    /**
     * Package-private, so fromJson and build fill it directly without going through
     * setCurrentIndex.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * True when an entry of the two parallel string-arrays has an expandable type (FEED), so the
     * playlist has to be built by a PlaylistManager's EXPAND off the main thread.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only pairs present in both arrays are checked; an unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists share no static state, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    /** Same identity: the same id, whatever the items. */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same playlist, since TextUtils.equals treats two nulls as
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same id, same items in the same order and the same current index. */
    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && currentIndex == other.currentIndex && hasSameOrder(other);
    }

    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first so the loop can index both lists safely.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current index to -1. */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 stays 2, while 3 or -5 becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses isSameItem, not equals, and the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first item with an equal uri wins; a null uri matches an item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the items in random order; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The same object is still in the list after shuffling, so indexOf finds its new
            // place; with no current item the index stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the previous item. Before the first item it wraps to the last with ALL_TRACKS and
     * stays at the first otherwise.
     */
    public void previous() {
        // On an empty list the index is left as it is.
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Reached from index 0 or from -1: with 4 items and ALL_TRACKS this gives 3, otherwise
            // 0.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next item and returns false when there is none. After the last item it wraps to
     * the first with ALL_TRACKS. A MANUAL skip leaves the track also with ONE_TRACK: the user asked
     * for another one. A COMPLETED track stays current with ONE_TRACK, to be played again.
     */
    public boolean next(SkipReason reason) {
        // Repeating one track needs a valid current index; with -1 the call falls through to a
        // normal advance.
        if (reason == SkipReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 5 items, index 2 becomes 3; from -1 on a non-empty list this moves to 0. On an
        // empty list -1 < -1 is false, so nothing moves.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        // Past the end without ALL_TRACKS, the index stays on the last item and the caller is told
        // there is no next one.
        return false;
    }

    static String optString(JSONObject json, String key) {
        // isNull is true for a missing key as well as for a JSON null, so both read back as Java
        // null rather than as a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Track entries keep artist, album and year as well as the constructor fields, and the type is
     * written by enum name so fromJson can read it back with valueOf.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONObject info = new JSONObject();
        putInfo(info);
        json.put("info", info);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("uri", item.uri);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * Builds and fills a playlist in order; returns null when the loader is cancelled part way.
     */
    static Playlist fromJson(JSONObject json, PlaylistLoader loader) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = optString(json, "id");
        playlist.name = optString(json, "name");
        playlist.folder = optString(json, "folder");
        // An unknown mode or type name throws IllegalArgumentException, which createPlaylist turns
        // into a failed load.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.readInfo(json.getJSONObject("info"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            // Checked before each track, so a cancel takes effect within one track's parsing.
            if (loader.isCancelled()) {
                return null;
            }
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(optString(track, "title"), optString(track, "description"),
                    optString(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = optString(track, "artist");
            item.album = optString(track, "album");
            item.year = optString(track, "year");
            playlist.items.add(item);
        }
        // Set last, once all items exist, so the index is checked against the full list; an index
        // saved out of range loads as -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a Playlist from the four parallel string-arrays of a screen: files, titles,
     * descriptions and track types (AudioItem.TrackType names). A FEED entry is the URL of an RSS
     * 2.0 feed; it is fetched and replaced by one URL item per &lt;item&gt; with an
     * &lt;enclosure url="..."&gt;, titled by the item's &lt;title&gt; and &lt;description&gt;.
     * Every other entry becomes one AudioItem. path becomes the playlist's name and folder.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        public String id;
        public String path;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The four flags are volatile because expand runs on a worker thread while other threads
         * call cancel, isPending or isRunning.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Leaves id and path null; the context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            // The given name is stored as path, and build later uses path as both the playlist's
            // name and its folder.
            this.path = name;
        }

        /** Reads the four string-arrays and expands them on the calling thread. */
        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Fetches feeds over HTTP, so call it off the main thread when an entry is a FEED. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // types must be at least as long as files, and so must titles and descriptions for
                // non-feed entries, because all are read by i. The loop stops early once the
                // expander is cancelled or a feed has failed.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    // A feed entry's own title and description are not used; its items take theirs
                    // from the feed.
                    if (type.isExpandable()) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } finally {
                // running is cleared in finally, so an exception out of the loop, such as an
                // unknown type name, still ends the running state.
                running = false;
            }
            return this;
        }

        private void readFeed(String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // 15-second limits on connecting and on each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser work out the encoding from the document
                    // itself.
                    parser.setInput(in, null);
                    String title = null, description = null, uri = null;
                    // Checking cancelled here stops a feed part way; items already added stay, but
                    // build returns null anyway.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        // getName is null for text events, so every comparison puts the literal
                        // first.
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            // Resetting at each <item> keeps an item without its own title,
                            // description or enclosure from inheriting the previous item's.
                            title = description = uri = null;
                        } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                            uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && uri != null) {
                            items.add(new AudioItem(title, description, uri, AudioItem.TrackType.URL));
                        }
                    }
                } finally {
                    in.close();
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // One failed feed marks the whole expansion failed: the loop in expand stops and
                // build returns null.
                failed = true;
            }
        }

        /** Returns null when a feed could not be read or the expander was cancelled. */
        public Playlist build() {
            // Nothing is built from a partial expansion, so callers get either every track or
            // null.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = path;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.copyInfo(this);
            // The new playlist gets its own list holding the same AudioItem objects, and its
            // current index stays -1.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            // A cancel before expand makes the expander no longer pending even though it never
            // ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist in the app's private files. The file has two JSON lines: a
     * header {"timestamp": save time in ms} and the playlist, so load can check the age before
     * createPlaylist reads the tracks. A file that is not in this form makes hasFailed() true.
     * A manager cancels by setting mode to CANCELLED; loading polls it.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is the only value; a null mode means not cancelled.
         */
        public enum LoadMode { CANCELLED }

        /**
         * Volatile so that a cancel set by the manager on another thread is seen by the loading
         * thread.
         */
        public volatile LoadMode mode;
        /**
         * Save time in ms: load sets it from the header, and save sets it to the current time.
         */
        public long timestamp;
        /**
         * Null in a loader made only to load; save is the only method that reads it.
         */
        private final Playlist playlist;
        /**
         * Set by load and reused by createPlaylist, so load must run first on the same loader.
         */
        private String fileName;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private BufferedReader open(Context context, String fileName) throws IOException {
            // Files are read from the app's private files directory as UTF-8.
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        }

        /** Reads only the header into timestamp. Throws FileNotFoundException when there is no file. */
        public void load(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            loading = true;
            BufferedReader reader = open(context, fileName);
            try {
                // String.valueOf turns an empty file's null line into "null", which is not a JSON
                // object, so the load is marked failed instead of throwing a NullPointerException;
                // a header without "timestamp" also ends as failed.
                timestamp = new JSONObject(String.valueOf(reader.readLine())).getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                reader.close();
                // loading is cleared in finally, so an IOException still ends the loading state.
                loading = false;
            }
        }

        /** Reads the playlist of the file that load read; null when cancelled or failed. */
        public Playlist createPlaylist(Context context) throws IOException {
            loading = true;
            BufferedReader reader = open(context, fileName);
            try {
                // The header line was already read by load and is skipped here.
                reader.readLine();
                // A cancel before the body is parsed returns null without reading it, and fromJson
                // checks again before each track.
                return isCancelled() ? null : fromJson(new JSONObject(String.valueOf(reader.readLine())), this);
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            } finally {
                reader.close();
                loading = false;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                timestamp = System.currentTimeMillis();
                // JSONObject.toString writes no line breaks, so each part takes exactly one line,
                // which is what lets load and createPlaylist read them with readLine.
                String text = new JSONObject().put("timestamp", timestamp) + "\n" + playlist.toJson() + "\n";
                // MODE_PRIVATE replaces any earlier file of that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                // A JSON error is rethrown as an IOException, so callers deal with one exception
                // type.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }
    }
}

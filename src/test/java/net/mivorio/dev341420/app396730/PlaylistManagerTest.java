/*
 * Drives each player screen's playlist manager service under Robolectric. It calls the protected
 * request handler directly and records the local broadcasts that each request sends back. setUp
 * registers one receiver for the five result broadcasts of all seven screens, so the shared sent
 * buffer captures every reply from any manager. handle clears that buffer, runs one request,
 * drains the main looper and returns what arrived. Tests set the static current playlist before an
 * expand and read it back afterwards. Where a feed is needed, a local HTTP server on port 18089
 * serves it.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Taken from screen A's manager class itself, so request() builds actions that this manager
     * accepts.
     */
    static final String P = Audioplayer_1625710868_47407e7c3b_PlaylistManager.getActionPrefix();
    /**
     * Class-name stems of the seven screens: prefix() turns each into its action prefix, and the
     * third test loads "<stem>_PlaylistManager" from each by reflection.
     */
    static final String[] SCREENS = {"Audioplayer_1625710868_47407e7c3b", "Audioplayer_1625710868_f29d1b5c8e",
            "Audioplayer_1625710869_30f8ec60b9", "Audioplayer_1625710869_90664ada53", "Audioplayer_1625710869_967768a9a8",
            "Audioplayer_1625710869_bfb160fbc3", "Audioplayer_1625710870_e76b68e5bf"};
    /**
     * One extras prefix is shared by every manager, so the same X names request extras and the
     * STATUS extra read from any screen's broadcast.
     */
    static final String X = "net.mivorio.dev341420.app396730.PlaylistManager.extra.";
    static final String FILE = "Audioplayer_1625710868_47407e7c3b_playlist.json";
    /**
     * The starting playlist's asset folder; expanded and reloaded playlists must keep it, and the
     * first test opens track 0 as an asset under it.
     */
    static final String FOLDER = "Audioplayer_1625710868_47407e7c3b/playlist_5";
    /**
     * Both enclosures point back at the server port the test binds. Only the first item has a
     * description, which the load test later reads back as "First".
     */
    static final String FEED = "<rss version=\"2.0\"><channel><title>Local</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:18089/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:18089/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Space-separated record of received broadcasts, for example "PLAYLIST_EXPANDED
     * PLAYLIST_SAVED" for two broadcasts without status, or "PLAYLIST_NOT_LOADED:STALE" for one
     * with a status.
     */
    final StringBuilder sent = new StringBuilder();
    IntentService manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // Each action reads prefix + "broadcast." + name. A broadcast not added here never
                // reaches the receiver, so it would be missing from sent.
                filter.addAction(prefix(screen) + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Everything up to "broadcast." is dropped, leaving a suffix that is the same on
                // every screen, so one expected string checks all seven managers.
                sent.append(sent.length() > 0 ? " " : "").append(intent.getAction().replaceAll(".*broadcast\\.", ""))
                        .append(status != null ? ":" + status : "");
            }
        }, filter);
        // Built through its create lifecycle so the handler can be invoked on it; the per-screen
        // test replaces this field with each screen's manager.
        manager = Robolectric.buildService(Audioplayer_1625710868_47407e7c3b_PlaylistManager.class).create().get();
        // The current playlist is static, so it is cleared before every test; otherwise one test's
        // playlist would leak into the next.
        Audioplayer_1625710868_47407e7c3b_PlaylistManager.setCurrentPlaylist(null);
    }

    static String prefix(String screen) {
        return "net.mivorio.dev341420.app396730." + screen + ".PlaylistManager.";
    }

    /** Runs one request as the worker thread would and returns the broadcasts it sent. */
    String handle(Intent intent) throws Exception {
        sent.setLength(0);
        // The handler is protected, hence reflection. getClass() looks it up on the runtime type,
        // so it also works for the per-screen manager classes assigned to manager.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are delivered through the main looper, so it is idled before sent is
        // read; without this the returned string would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return sent.toString();
    }

    static Intent request(String action, String file) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", file);
    }

    static Intent expand(String file) {
        // With SAVE_AFTER_EXPANDING set, a successful expand also writes FILENAME, which is why
        // the first test expects PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return request("EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1625710868_47407e7c3b_track_types);
    }

    /** The screen's starting playlist, built as the screen builds it. */
    Playlist start() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.path = FOLDER;
        expander.id = "screen";
        expander.creator = "Mivorio";
        // The creator set here must survive a save and load, as the first test checks.
        return expander.build();
    }

    void write(String file, String text) throws Exception {
        // Writes into the app's private files, the same place a LOAD with that FILENAME reads
        // from, as the load tests show.
        OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandFetchesTheFeedThenSavesAndLoadsItBack() throws Exception {
        // Guards the premise: if screen A's arrays were not expandable, the expand below would
        // prove nothing.
        assertTrue(Playlist.isExpandable(ctx, R.array.Audioplayer_1625710868_47407e7c3b_track_types, R.array.Audioplayer_1625710868_47407e7c3b_track_files));
        // Binds the same host and port that FEED's enclosures name. A backlog of 0 lets the system
        // choose the queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Audioplayer_1625710868_47407e7c3b_PlaylistManager.setCurrentPlaylist(start());
            // The server is stopped in finally so the port is freed for later tests even when this
            // assertion fails.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expand(FILE)));
        } finally {
            server.stop(0);
        }
        Playlist expanded = Audioplayer_1625710868_47407e7c3b_PlaylistManager.getCurrentPlaylist();
        // Four items: the two tracks from the arrays at indexes 0 and 1 ("Tone B" at 1), then the
        // two feed episodes at 2 and 3.
        assertEquals(4, expanded.size());
        assertEquals(FOLDER, expanded.folder);
        assertEquals("Tone B", expanded.getItem(1).title);
        assertEquals("http://127.0.0.1:18089/e1.mp3", expanded.getTrackUri(2));
        assertEquals("Episode 2", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).isDownloadable());
        // Throws if the asset is missing, which proves track 0's uri is relative to the folder.
        ctx.getAssets().open(expanded.folder + "/" + expanded.getTrackUri(0)).close();

        Audioplayer_1625710868_47407e7c3b_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared first, so anything found afterwards can only have come
        // from the saved file.
        assertEquals("PLAYLIST_LOADED", handle(Audioplayer_1625710868_47407e7c3b_PlaylistManager.createLoadIntent(ctx, FILE)));
        // The file was written moments ago by the expand, so the manager reports it as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1625710868_47407e7c3b_PlaylistManager.readStatus(manager));
        Playlist loaded = Audioplayer_1625710868_47407e7c3b_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("First", loaded.getItem(2).description);
        assertEquals("Mivorio", loaded.creator);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // Nothing has been written yet, so the load finds no file.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(request("LOAD", FILE)));
        // Saved 25 hours ago; without MAX_AGE_MILLISECS a playlist may be one day old.
        write(FILE, "{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + "}\n{}\n");
        // STALE rather than ERROR_LOADING: the age in the first line decides the result before the
        // nearly empty body matters.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(request("LOAD", FILE)));
    }

    /** Each screen's manager, asked through its own actions and file. */
    @Test
    public void everyManagerReportsAFailedLoadACancelOnceAndHandsTheServiceTheExpandedPlaylist() throws Exception {
        // A single audio service serves every screen; each round hands it that round's starting
        // playlist.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : SCREENS) {
            // Resolved by name so all seven managers go through one loop with the same requests.
            Class<?> type = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
            manager = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            Intent load = new Intent(prefix(screen) + "action.LOAD").putExtra(X + "FILENAME", screen + ".json");
            // Two unreadable files: one with no timestamp line, and one with a fresh timestamp and
            // a bad body. Both must give ERROR_LOADING, not NOT_FOUND or STALE.
            for (String unreadable : new String[] {"not a playlist\n", "{\"timestamp\":" + System.currentTimeMillis() + "}\nnot a playlist\n"}) {
                write(screen + ".json", unreadable);
                assertEquals(screen, "PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(load));
            }
            // Expanded from B's arrays, which need no feed.
            Intent expand = new Intent(prefix(screen) + "action.EXPAND")
                    .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1625710869_bfb160fbc3_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1625710869_bfb160fbc3_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1625710869_bfb160fbc3_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1625710869_bfb160fbc3_track_types);
            Playlist start = start();
            service.setPlaylist(start);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, start);
            assertEquals(screen, "PLAYLIST_EXPANDED", handle(expand));
            // assertSame shows the expand hands its result to the service as the very object the
            // manager now holds; B's arrays give the 3 items.
            assertSame(screen, type.getDeclaredMethod("getCurrentPlaylist").invoke(null), service.getPlaylist());
            assertEquals(3, service.getPlaylist().size());
            // The cancel goes through onStartCommand, as a delivered intent would, so the next
            // queued expand is the one reported as cancelled.
            manager.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 1);
            assertEquals(screen, "ERROR:CANCELLED_EXPANDING", handle(expand));
        }
    }

    @Test
    public void cancelWinsOverALoad() throws Exception {
        // A valid, fresh file is saved first, so only the cancel can stop this load.
        new Playlist.PlaylistLoader(start()).save(ctx, FILE);
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", handle(request("LOAD", FILE)));
    }

    @Test
    public void unreachableFeedFailsTheExpand() throws Exception {
        Playlist start = start();
        Audioplayer_1625710868_47407e7c3b_PlaylistManager.setCurrentPlaylist(start);
        // No server runs in this test, so the feed fetch fails, and the playlist set before must
        // stay the very same object.
        assertEquals("ERROR:ERROR_EXPANDING", handle(expand(FILE)));
        assertSame(start, Audioplayer_1625710868_47407e7c3b_PlaylistManager.getCurrentPlaylist());
    }
}

/*
 * Opens five player screens from the home screen in turn. Each screen has two asset tracks and one
 * feed episode served on port 18091. For each screen the test checks the title and the three rows,
 * plays the first track, opens the track info dialog to read the artist tag, and then destroys the
 * screen. It checks that destroying the screen made that screen's own playlist manager save a
 * status and a JSON file. Finally it checks that a screen never opened saved nothing.
 */
package net.mivorio.dev341420.app396730;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FiveScreensTest {
    /**
     * One item whose enclosure points at the same server; its title is the third row of every
     * screen.
     */
    static final String FEED = "<rss version=\"2.0\"><channel><title>Local</title><item><title>Episode 1</title>"
            + "<enclosure url=\"http://127.0.0.1:18091/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /**
     * Reads the title of a laid-out row; only rows that have been laid out are children of the
     * list.
     */
    static String text(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void eachScreenOpensPlaysShowsTagsAndSavesThroughItsOwnManager() throws Exception {
        // Port 18091 matches the enclosure URL in FEED.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18091), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every asset the screens open reads as the one data source "asset", tagged here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        // AsyncTasks run at once on the calling thread, so a tag lookup has finished before the
        // dialog is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host host = new Host();
        // The Host is built before any screen so that binding finds the live services; the
        // playback service is kept to read its state.
        AudioService audio = (AudioService) host.service(AudioService.class.getName());
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[][] screens = {
                {"Audioplayer_1625710868_f29d1b5c8e", "Bells and feed", "Bell A"},
                {"Audioplayer_1625710869_30f8ec60b9", "Pings and feed", "Ping A"},
                {"Audioplayer_1625710869_90664ada53", "Beeps and feed", "Beep A"},
                {"Audioplayer_1625710869_967768a9a8", "Gongs and feed", "Gong A"},
                {"Audioplayer_1625710870_e76b68e5bf", "Bleeps and feed", "Bleep A"}};
        try {
            for (String[] s : screens) {
                HomeActivityTest.entry(home, s[1]).performClick();
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(home.getPackageName() + "." + s[0], started.getComponent().getClassName());
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                host.run();
                Activity activity = screen.get();
                assertEquals(s[1], activity.getTitle().toString());
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                list.measure(0, 0);
                // Laying out at 1080 by 1920 pixels attaches the rows as children.
                list.layout(0, 0, 1080, 1920);
                // Two asset tracks plus the feed episode.
                assertEquals(3, list.getChildCount());
                assertEquals(s[2], text(list, 0));
                assertEquals("Episode 1", text(list, 2));

                activity.findViewById(R.id.play).performClick();
                host.run();
                assertEquals(AudioService.State.Playing, audio.getState());
                assertEquals(s[2], audio.getPlaylist().getItem(0).title);

                RoboMenuItem info = new RoboMenuItem(0);
                // The item id is the track index, here 0; group 6 opens the info dialog whose
                // artist field is checked below.
                info.setGroupId(6);
                activity.onContextItemSelected(info);
                host.run();
                assertEquals("Mivorio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

                // Destroying the screen makes its manager save; host.run delivers the started
                // intents so the save has finished before the checks.
                screen.pause().stop().destroy();
                host.run();
                // Each screen has its own preferences file named after its class.
                String prefs = "net.mivorio.dev341420.app396730." + s[0] + ".PlaylistManager";
                assertEquals("SAVED", home.getSharedPreferences(prefs, 0).getString("STATUS", null));
                assertTrue(new File(home.getFilesDir(), s[0] + "_playlist.json").exists());
            }
        } finally {
            server.stop(0);
            DataSource.reset();
        }
        // This screen was never opened, so its manager has neither a status nor a playlist file.
        assertFalse(home.getSharedPreferences("net.mivorio.dev341420.app396730.Audioplayer_1625710869_bfb160fbc3.PlaylistManager", 0).contains("STATUS"));
        assertFalse(new File(home.getFilesDir(), "Audioplayer_1625710869_bfb160fbc3_playlist.json").exists());
    }
}

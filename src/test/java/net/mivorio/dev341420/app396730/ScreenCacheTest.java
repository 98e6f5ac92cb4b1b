/*
 * Checks the cache entries that a player screen puts in a track's context menu, using a local
 * server that serves a one-episode feed and a four-byte file for it. setUp starts the server and
 * registers the cache file. It also marks external storage mounted, makes AsyncTasks run inline
 * and then starts the screen. The Host runs queued work between steps. cacheEntries reads the
 * menu's groups, and until keeps polling a condition while running the host.
 */
package net.mivorio.dev341420.app396730;

import android.app.Activity;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cache entries of a track's menu, on the episode of screen A's feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * Index of the track whose menu is opened; the file served below is the one cachedFile maps
     * from its URL.
     */
    static final int EPISODE = 2;
    final Host host = new Host();
    HttpServer server;
    ActivityController<? extends Activity> controller;
    Activity screen;

    @Before
    public void setUp() throws Exception {
        server = PlayerScreenTest.serve(18089, "/feed.xml", () -> PlayerScreenTest.feed("E1"));
        server.createContext("/E1.mp3", exchange -> {
            // The declared length 4 matches "tone" exactly, so the cached file must read back as
            // "tone".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("tone".getBytes());
            exchange.close();
        });
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so work they start finishes inside the call that
        // started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = PlayerScreenTest.start(host, "Tones and feed", -1);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The groups of the episode's cache entries; selects the one given, if any. */
    String cacheEntries(int select) {
        StringBuilder groups = new StringBuilder();
        for (int group : PlayerScreenTest.trackMenu(screen, EPISODE, select)) {
            // Groups below 11 are dropped, and the rest join in menu order, for example "14 18
            // 19". The trailing space is trimmed on return.
            groups.append(group >= 11 ? group + " " : "");
        }
        // Running the host after the menu lets the work started by the selection go on.
        host.run();
        return groups.toString().trim();
    }

    void until(BooleanSupplier done) {
        // Runs the host once after each failed check and fails the test if the condition is still
        // false after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); host.run()) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    File cachedFile() {
        return new File(AudioCacheService.getCache("audio_cache.dat").getPath("http://127.0.0.1:18089/E1.mp3"));
    }

    @Test
    public void downloadSavesTheFileAndThenOffersPlayAndRemove() throws Exception {
        assertEquals("11 12", cacheEntries(12));
        until(() -> cacheEntries(0).equals("14 18 19"));
        assertEquals("tone", new String(Files.readAllBytes(cachedFile().toPath())));
        // Started again, the screen checks the cache against the files, and the file is there.
        controller.stop().start();
        // Lets the restarted screen finish its cache check before the menu is read.
        host.run();
        assertEquals("14 18 19", cacheEntries(0));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() {
        cacheEntries(11);
        AudioService audio = (AudioService) host.service(AudioService.class.getName());
        until(audio::isPlaying);
        assertEquals("E1", audio.getCurrentItem().title);
        // Not streaming, with the file present, shows that playback comes from the cache.
        assertFalse(audio.isStreaming());
        assertTrue(cachedFile().exists());
    }

    @Test
    public void removeDeletesTheFile() {
        cacheEntries(12);
        until(() -> cacheEntries(0).equals("14 18 19"));
        // Captured while the entry still exists, so the same path can be watched until it is gone.
        File file = cachedFile();
        cacheEntries(19);
        until(() -> !file.exists());
        assertEquals("11 12", cacheEntries(0));
    }
}

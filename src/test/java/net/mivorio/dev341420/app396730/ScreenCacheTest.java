package net.mivorio.dev341420.app396730;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cache entries of a screen's track menu, for a track served on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    final byte[] wav;
    HttpServer server;
    String url;
    Host host;
    ActivityController<Audioplayer_1625710869_bfb160fbc3> controller;
    Audioplayer_1625710869_bfb160fbc3 screen;

    public ScreenCacheTest() throws Exception {
        wav = Files.readAllBytes(Paths.get("src/main/assets/Audioplayer_1625710868_47407e7c3b/playlist_5/track_1.wav"));
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.start();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        controller = Robolectric.buildActivity(Audioplayer_1625710869_bfb160fbc3.class).setup();
        screen = controller.get();
        // The screen's playlist manager hands it a playlist of one URL track.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(screen.getClass().getName(), "Audioplayer_1625710869_bfb160fbc3/playlist_4")
                .expand(new String[] {url}, new String[] {"Tone"}, new String[] {""}, new String[] {"URL"}).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The track's menu as the screen builds it. */
    RoboMenu menu() {
        RoboMenu items = new RoboMenu(screen);
        screen.onCreateTrackMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(items, args)), 0);
        return items;
    }

    /** The groups of the menu's cache entries. */
    String cacheEntries() {
        StringBuilder groups = new StringBuilder();
        RoboMenu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            groups.append(group >= 11 ? group + " " : "");
        }
        return groups.toString().trim();
    }

    void select(int group) {
        RoboMenu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        host.run();
    }

    void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); host.run()) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    File cachedFile() {
        return new File(AudioCacheService.getCache("audio_cache.dat").getPath(url));
    }

    @Test
    public void downloadSavesTheFileAndThenOffersPlayAndRemove() throws Exception {
        assertEquals("11 12", cacheEntries());
        select(12);
        until(() -> cacheEntries().equals("14 18 19"));
        assertArrayEquals(wav, Files.readAllBytes(cachedFile().toPath()));
        // Started again, the screen checks the cache against the files, and the file is there.
        controller.stop().start();
        host.run();
        assertEquals("14 18 19", cacheEntries());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() {
        select(11);
        AudioService audio = (AudioService) host.service(AudioService.class.getName());
        until(audio::isPlaying);
        assertFalse(audio.isStreaming());
        assertTrue(cachedFile().exists());
    }

    @Test
    public void removeDeletesTheFile() {
        select(12);
        until(() -> cacheEntries().equals("14 18 19"));
        File file = cachedFile();
        select(19);
        until(() -> !file.exists());
        assertEquals("11 12", cacheEntries());
    }
}

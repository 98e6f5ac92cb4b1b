/*
 * Drives the audio cache service under Robolectric against a loopback HTTP server. The server has
 * three kinds of path: 1000-byte audio files, slow audio files that stall partway until the
 * release latch opens, and HTML pages. Each test binds the service the way a screen does and
 * starts downloads, then alternates run and its checks on the local broadcasts the recorder
 * collects. tearDown opens the latch before stopping the server so stalled handler threads can
 * finish, and it destroys every service controller the test created.
 */
package net.mivorio.dev341420.app396730;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache service as the screens call it, with tracks served on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses, so names are built as P plus a
     * suffix.
     */
    static final String P = "net.mivorio.dev341420.app396730.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keeps slow responses stalled mid-body; the cancel test opens it once its cancels are issued,
     * and tearDown always opens it.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    HttpServer server;
    /**
     * Loopback URL with the port the system picked, ending in a slash so track names can be
     * appended.
     */
    String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base reads it back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Paths ending in .html are served as text/html, which the refusal test relies on; all
            // other paths are served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A slow path announces 5 << 20 = 5,242,880 bytes but writes only 3 << 20 = 3,145,728
            // at first, so its download stays DOWNLOADING until the latch opens or ten seconds
            // pass.
            exchange.sendResponseHeaders(200, slow ? 5 << 20 : 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[slow ? 3 << 20 : 1000]);
                if (slow) {
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    // The last 2 << 20 = 2,097,152 bytes complete the announced length.
                    out.write(new byte[2 << 20]);
                }
            } catch (Exception e) {
                // client gone
            }
        });
        // A thread pool lets a stalled slow response run alongside the requests for the other
        // tracks instead of blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registers the shared cache file name before any bind; the restart test repeats this
        // before binding again.
        AudioCacheService.registerCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category match only because the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        server.stop(0);
    }

    /** Binds as the screens do: picks the shared cache file, merges the screen's own one. */
    AudioCacheService bind(String expected) {
        // The controller is recorded so that tearDown destroys it and the restart test can remove
        // it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        // The binder holds the service in serviceRef, which gives the live instance.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(P + "AudioCache.action.START"))).serviceRef.get();
        service.setCurrentFile("audio_cache.dat");
        service.mergeCache("Audioplayer_1625710869_bfb160fbc3_cache.dat");
        // Waits for the broadcast that follows the merge: ERROR with a fresh cache, LOADED after a
        // restart. Clearing heard then leaves each test only its own broadcasts.
        await(expected);
        heard.clear();
        return service;
    }

    /** Runs the services the app started, then the main looper. */
    void run() {
        Intent started;
        // Drains every intent the app has started, such as the ones for FileDownloader, creating
        // each service type once and reusing it for later intents.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(type)) services.put(type, Robolectric.buildService(type).create());
                services.get(type).get().onStartCommand(started, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idling the main looper afterwards delivers posted callbacks and queued local broadcasts.
        shadowOf(getMainLooper()).idle();
    }

    void until(BooleanSupplier done) {
        // Polls for up to ten seconds, running services and the looper between checks; the
        // assertion fails the test once time runs out.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.yield()) {
            assertTrue(System.currentTimeMillis() < end);
            run();
        }
    }

    Intent await(String action) {
        // Matching by suffix means "ERROR" finds P + "AudioCache.broadcast.ERROR"; the first such
        // intent heard since the last clear is returned.
        until(() -> heard.stream().anyMatch(intent -> intent.getAction().endsWith("." + action)));
        return heard.stream().filter(intent -> intent.getAction().endsWith("." + action)).findFirst().get();
    }

    File cachedFile(AudioCacheService service, String uri) {
        return new File(service.getCacheFilePath(service.getCacheItem(uri).fileName));
    }

    @Test
    public void downloadAndPlayPlaysWhenDoneAndAtOnceWhenCached() {
        AudioCacheService service = bind("ERROR");
        PendingIntent play = PendingIntent.getBroadcast(app, IdGenerator.next(), new Intent("PLAY"), 0);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", base + "a.mp3");
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        service.onStartCommand(download, 0, 1);
        await("DOWNLOADED");
        // Local broadcasts are not counted here, so this count is the play intent firing once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        service.download(base + "a.mp3", false, true, play);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        // A track already cached shows no download notification.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningOrQueuedDownloadAndTheOthersRun() {
        AudioCacheService service = bind("ERROR");
        service.downloadFile(base + "slow.mp3");
        until(() -> service.getCacheItem(base + "slow.mp3").state == CacheItem.CacheItemState.DOWNLOADING);
        service.downloadFile(base + "a.mp3");
        service.downloadFile(base + "b.mp3");
        service.cancelDownload(base + "b.mp3");
        service.cancelDownload(base + "slow.mp3");
        run();
        // FileDownloader must stay alive because a.mp3 is still waiting to download.
        assertFalse(shadowOf(services.get(FileDownloader.class).get()).isStoppedBySelf());
        // Opening the latch lets the stalled transfer end so the queue moves on to a.mp3.
        release.countDown();
        until(() -> service.isDownloaded(base + "a.mp3"));
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(base + "slow.mp3").state);
        until(() -> service.getCacheItem(base + "b.mp3").state == CacheItem.CacheItemState.CANCELLED);
        // A cancellation is never reported as an ERROR broadcast.
        assertFalse(heard.stream().anyMatch(intent -> intent.getAction().endsWith(".ERROR")));
        assertFalse(service.isDownloaded(base + "slow.mp3"));
        // The partly written file of the cancelled download is gone as well.
        assertFalse(cachedFile(service, base + "slow.mp3").exists());
    }

    @Test
    public void cacheMapSurvivesTheServiceRestart() {
        AudioCacheService service = bind("ERROR");
        service.downloadFile(base + "a.mp3");
        await("SAVED");
        services.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        service = bind("LOADED");
        assertTrue(service.isDownloaded(base + "a.mp3"));
        assertEquals(1000, cachedFile(service, base + "a.mp3").length());
    }

    @Test
    public void unacceptableContentTypeIsRefused() {
        AudioCacheService service = bind("ERROR");
        service.downloadFile(base + "page.html");
        Intent error = await("ERROR");
        // The FILE extra of the ERROR broadcast names the refused content type.
        assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(base + "page.html").state);
    }
}

package net.mivorio.dev341420.app396730;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    static class Result<T> implements TrackInfoTask.Callback<T> {
        T result;
        boolean error;
        String badHtml;

        public void onResult(T result) { this.result = result; }
        public void onError() { error = true; }
        public void invalidBusy7Html(String html) { badHtml = html; }
    }

    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Result<ItemInfo> resolve(int status, String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Result<ItemInfo> result = new Result<>();
            finish(new TrackResolver(result).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"));
            return result;
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resolverReadsTheStatusPage() throws Exception {
        ItemInfo info = resolve(200, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>").result;
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getStreamTitle());
    }

    @Test
    public void unreadablePageReportsTheStreamUri() throws Exception {
        Result<ItemInfo> result = resolve(404, "not found");
        assertTrue(result.error);
        assertTrue(result.badHtml.endsWith("/;stream.mp3"));
    }

    @Test
    public void pageWithoutStatusIsAnError() {
        assertNull(TrackResolver.parse("<html><body>Server offline</body></html>"));
    }

    @Test
    public void assetTagsLandInTrackInfo() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Result<TrackInfo> result = new Result<>();
        finish(new AssetInfoTask(result).execute(asset));
        assertEquals("Artist", result.result.artist);
        assertEquals("Album", result.result.album);
        assertEquals("1999", result.result.year);
    }

    @Test
    public void unreadableUrlIsAnError() throws Exception {
        String url = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
        Result<TrackInfo> result = new Result<>();
        finish(new UrlInfoTask(result).execute(url));
        assertTrue(result.error);
    }
}

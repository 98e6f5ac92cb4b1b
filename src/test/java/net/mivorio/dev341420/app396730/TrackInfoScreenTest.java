/*
 * Opens the track-info entry of the context menu on screens A and B and checks the dialog shown
 * once the lookup ends. Two local servers run for every test: the feed at 18089 and a status page
 * at 18090. The status page returns the page field and counts requests, so a test sets page before
 * starting screen B and can check how often it was fetched. Tags for A's assets come from
 * Robolectric's metadata retriever shadow.
 */
package net.mivorio.dev341420.app396730;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static android.media.MediaMetadataRetriever.*;
import static net.mivorio.dev341420.app396730.PlayerScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

/** Track info from the context menu of the two full player screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    final Host host = new Host();
    String page;
    /**
     * Volatile because the server's handler thread increments it while the test thread reads it.
     */
    volatile int requests;
    final HttpServer feed = serve(18089, "/feed.xml", () -> feed("E1"));
    final HttpServer radio = serve(18090, "/7.html", () -> {
        requests++;
        return page;
    });

    /**
     * Declared only so the field initialisers, which start servers, may throw.
     */
    public TrackInfoScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        feed.stop(0);
        radio.stop(0);
    }

    /** Picks "Track info" for the track, waits for the lookup and gives the dialog shown then. */
    Dialog info(Activity screen, int index) throws Exception {
        trackMenu(screen, index, 6);
        return lookedUp();
    }

    /** Waits for the running lookup and gives the dialog shown then. */
    Dialog lookedUp() throws Exception {
        // Lookups run one after another, so this ends after the screen's.
        FutureTask<?> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // A timeout here throws and fails the test rather than hanging it.
        done.get(10, TimeUnit.SECONDS);
        // The lookup's result reaches the screen through queued work, so the host runs before the
        // latest dialog is taken.
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a shown view of the dialog, else null. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view yields null, which lets tests assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aShowsAnAssetsTagsAndToastsAFailedLookup() throws Exception {
        // Every asset the screen opens is the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform above maps every descriptor to "asset", so the metadata added here is what
        // any asset read returns.
        DataSource asset = DataSource.toDataSource("asset");
        addMetadata(asset, METADATA_KEY_ARTIST, "Artist");
        addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        addMetadata(asset, METADATA_KEY_YEAR, "1999");
        ActivityController<? extends Activity> screen = start(host, A, -1);
        Activity a = screen.get();
        Dialog dialog = info(a, 1);
        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));

        // A lookup still pending when the screen is recreated runs once its playlist has loaded.
        trackMenu(a, 0, 6);
        // Recreated while the lookup is still pending, so the new screen must run it after its
        // playlist loads.
        a = screen.recreate().get();
        // Android restores the progress dialog on recreation; Robolectric leaves that out.
        a.showDialog(3);
        host.run();
        assertEquals("Tone A", text(lookedUp(), R.id.title_text));

        // The next metadata read throws, so the lookup fails and only a toast is shown.
        addException(asset, new IllegalArgumentException());
        info(a, 0);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bShowsTheLiveStreamsStatusPage() throws Exception {
        // The assertions below place the fields as 12 listeners, 40 peak, 100 max, 9 unique and
        // 128 kbit/s. The second field, 1, goes with "Stream online", and the text after the last
        // comma is the song.
        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        Dialog dialog = info(start(host, B, -1).get(), 2);
        // The dialog joins its lines with the system separator, so the expected text uses it too.
        String n = System.getProperty("line.separator");
        assertEquals("Local radio" + n + n + "Artist - Song", text(dialog, R.id.title_text));
        assertEquals("Stream online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void pageWithoutStatusIsAnError() {
        // A body without the comma-separated fields parses to null.
        assertNull(TrackResolver.parse("<html><body>Server offline</body></html>"));
    }

    @Test
    public void bDoesNotFetchAnUnreadableStatusPageAgain() throws Exception {
        // Cast to the concrete screen to read its lastBadHtml field.
        Audioplayer_1625710869_bfb160fbc3 b = (Audioplayer_1625710869_bfb160fbc3) start(host, B, -1).get();
        assertEquals("Local radio", text(info(b, 2), R.id.title_text));
        // page is left unset in this test, so the first lookup shows only the title and records
        // the stream address as unreadable.
        assertEquals("http://127.0.0.1:18090/stream", b.lastBadHtml);
        Dialog dialog = info(b, 2);
        assertEquals("Local radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // One request in total: the second lookup skipped the fetch for the recorded address.
        assertEquals(1, requests);
    }
}

/*
 * Drives the two full player screens, A and B by their home titles, through the home screen. A
 * Host supplies the services, and the tests inspect its playback service. A's feed comes from a
 * server on port 18089 that rebuilds its page from episodes on each request, so a test can change
 * the episode list and refresh. Helpers lay out the list to read row titles and icons, tap buttons
 * or menu items, and drive a track's context menu through a proxy that records the groups added.
 * Every action that starts intents is followed by host.run, so the service has settled before it
 * is read.
 */
package net.mivorio.dev341420.app396730;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the two full player screens do, each opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Home-screen titles of the two screens.
     */
    static final String A = "Tones and feed", B = "Chimes and radio";
    final Host host = new Host();
    /**
     * Field order matters: the Host must exist before its playback service is fetched.
     */
    final AudioService service = (AudioService) host.service(AudioService.class.getName());
    String episodes = "E1";
    /**
     * The supplier reads episodes at request time, so a change made by a test shows up on the next
     * fetch.
     */
    final HttpServer server = serve(18089, "/feed.xml", () -> feed(episodes));

    /**
     * Declares Exception because the server field's initializer can throw.
     */
    public PlayerScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A's FEED: an RSS 2.0 item with an enclosure for each comma-separated title. */
    static String feed(String titles) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel>");
        // "E1,E2" gives two items, E1 and E2, with enclosures at /E1.mp3 and /E2.mp3 on the same
        // server.
        for (String t : titles.split(",")) {
            rss.append("<item><title>" + t + "</title><enclosure url=\"http://127.0.0.1:18089/" + t + ".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Serves the page on this machine; a null page is not found. */
    static HttpServer serve(int port, String path, Supplier<String> page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            String text = page.get();
            // String.valueOf turns a null page into "null", so a missing page still sends a
            // four-byte body along with the 404.
            byte[] body = String.valueOf(text).getBytes("UTF-8");
            exchange.sendResponseHeaders(text != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Taps the screen's row on the home screen and starts the screen it opens. */
    static ActivityController<? extends Activity> start(Host host, String title, int autoPlayTrack) throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        HomeActivityTest.entry(home, title).performClick();
        // AutoPlayTrack is put on the intent the home screen started; -1 makes the screen start
        // with nothing playing, while 1 starts the second track.
        Intent started = shadowOf(home).getNextStartedActivity().putExtra("AutoPlayTrack", autoPlayTrack);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        host.run();
        assertEquals(title, screen.get().getTitle());
        return screen;
    }

    /** The rows' titles; taps the row given, if any. */
    String rows(Activity screen, int tap) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        if (tap >= 0) {
            // Tapping a row plays its track; host.run settles the service before the caller reads
            // it.
            list.getChildAt(tap).performClick();
            host.run();
        }
        // The list prints as "[first, second, third]", the form the tests compare against.
        return titles.toString();
    }

    /** Taps the button, or else picks the options menu item. */
    void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (view != null) {
            view.performClick();
        } else {
            // An id with no view in the screen is taken as an options menu item.
            shadowOf(screen).clickMenuItem(id);
        }
        host.run();
    }

    /** The groups of the track's context menu; selects the one given, if any. */
    static List<Integer> trackMenu(Activity screen, int index, int select) {
        List<Integer> groups = new ArrayList<>();
        ((TrackListAdapter.TrackMenuListener) screen).onCreateTrackMenu((ContextMenu) Proxy.newProxyInstance(
                ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add")) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                }), index);
        // The item id carries the track index and the group picks the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(select);
        screen.onContextItemSelected(item);
        return groups;
    }

    String title() {
        // Null when nothing is playing.
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    static boolean checked(Activity screen, int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu first makes the checked states match the service's current modes.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    static int drawable(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int first(Activity screen) {
        // The first row fully on screen, used to compare scroll positions across a restart.
        return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** The play-state icon of each row, 0 for none. */
    List<Integer> icons(Activity screen) {
        rows(screen, -1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The play-state icon sits in the left compound drawable slot of the row title.
            Drawable icon = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getCompoundDrawables()[0];
            icons.add(icon == null ? 0 : shadowOf(icon).getCreatedFromResId());
        }
        return icons;
    }

    /** Turns shuffle on until the first row's track moves, then taps the first row and gives its title. */
    String tapFirstRowAfterShuffle(Activity screen) {
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Splitting "[Tone A, Tone B, E1]" on '[' and ',' gives "", "Tone A", " Tone B" and "
        // E1]", so index 1 is the first title.
        String shown = rows(screen, -1).split("[\\[,]")[1];
        // Compares the adapter's first item, not the laid-out row, so it stops as soon as the
        // shuffled order has a different track first.
        while (adapter.getItem(0).title.equals(shown)) {
            tap(screen, R.id.shuffle_mode_on);
        }
        // Laying out again shows the new first row, which is read and tapped.
        return rows(screen, 0).split("[\\[,]")[1];
    }

    /** Picks "Go to current track" in a list one row high and gives the row shown then. */
    int goToCurrentTrack(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // A list only 10 pixels high fits one row, so the first visible position is the row the
        // menu item scrolled to.
        list.layout(0, 0, 1080, 10);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void bPlaysPausesSkipsSeeksAndStops() throws Exception {
        Activity b = start(host, B, -1).get();
        // Tapping row 1 plays Chime B, and only the playing row shows an icon.
        assertEquals("[Chime A, Chime B, Local radio]", rows(b, 1));
        assertEquals("Chime B", title());
        assertEquals(Arrays.asList(0, R.drawable.ic_play, 0), icons(b));
        assertTrue(b.findViewById(R.id.pause).isShown());
        tap(b, R.id.pause);
        assertTrue(service.isPaused());
        // Pausing changes that row's icon from play to pause.
        assertEquals(Arrays.asList(0, R.drawable.ic_pause, 0), icons(b));
        tap(b, R.id.play);
        tap(b, R.id.prev);
        assertEquals("Chime A", title());
        tap(b, R.id.next);
        assertEquals("Chime B", title());
        SeekBar seekBar = (SeekBar) b.findViewById(R.id.seekbar);
        // fromUser true makes the listener seek to 500 of the 1000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run();
        assertEquals(500, service.getCurrentPosition());
        tap(b, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void bTogglesModesAndGoesToTheCurrentTrack() throws Exception {
        Activity b = start(host, B, -1).get();
        tap(b, R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(b.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        ImageView shuffle = (ImageView) b.findViewById(R.id.indicator_shuffle);
        Object off = shuffle.getColorFilter();
        tap(b, R.id.indicator_shuffle);
        assertEquals(b.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(b, R.id.indicator_repeat);
        assertEquals(b.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The first tap on the repeat indicator moves to ONE_TRACK and its icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(b, R.id.indicator_repeat));
        tap(b, R.id.shuffle_mode_off);
        tap(b, R.id.repeat_mode_all);
        // The menu items set the modes back: shuffle off and repeat all, reflected in the
        // indicator and in the checked items.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(b, R.id.shuffle_mode_off) && checked(b, R.id.repeat_mode_all));
        assertEquals(tapFirstRowAfterShuffle(b), title());
        tap(b, R.id.next);
        // The list stays in shuffled order, so next plays the track in the second row, and the
        // list scrolls to it.
        assertEquals(1, goToCurrentTrack(b));
    }

    @Test
    public void bSetsATrackAsRingtoneThenAsAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Changing system settings is not allowed yet.
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Activity b = start(host, B, -1).get();
        // Track 0's menu offers groups 6, 1, 2, 3 and 4; group 1 asks to set it as ringtone, and
        // confirming the dialog leads to the system settings page for this package.
        assertEquals("[6, 1, 2, 3, 4]", trackMenu(b, 0, 1).toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + b.getPackageName(), settings.getDataString());
        // The user allows it there and comes back; then storage access is asked for.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(b).receiveResult(settings, Activity.RESULT_OK, null);
        // Coming back with RESULT_OK leads to a request for storage access next.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(b).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED, after which the track is copied and set as
        // ringtone.
        b.onRequestPermissionsResult(shadowOf(b).getLastRequestedPermission().requestCode, null, new int[] {0});
        host.run();
        // The copy holds the track's bytes.
        try (InputStream copy = b.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(b, RingtoneManager.TYPE_RINGTONE));
             InputStream track = b.getAssets().open("Audioplayer_1625710869_bfb160fbc3/playlist_4/chime_1.wav")) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
        // Once allowed, the alarm sound is set at once.
        trackMenu(b, 1, 3);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(b, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRefreshesItsFeedAndPlaysAShuffledRow() throws Exception {
        Activity a = start(host, A, -1).get();
        assertEquals("[Tone A, Tone B, E1]", rows(a, -1));
        // Changed before the refresh, so the next fetch of the feed returns two episodes.
        episodes = "E1,E2";
        shadowOf(a).clickMenuItem(R.id.refresh);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // While the refresh runs, its menu item shows an action view; that view is gone once the
        // host has run.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("[Tone A, Tone B, E1, E2]", rows(a, -1));
        assertEquals(tapFirstRowAfterShuffle(a), title());
    }

    @Test
    public void aSharesThePlayingTrackAndAnyTrack() throws Exception {
        Activity a = start(host, A, -1).get();
        rows(a, 0);
        // Sharing the playing track sends its now-playing text inside the listening_to string.
        tap(a, R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(R.string.listening_to, service.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 2 shares the feed episode as its title followed by its enclosure URL.
        trackMenu(a, 2, 4);
        share = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.listening_to, "E1 http://127.0.0.1:18089/E1.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aKeepsListPositionModesAndAutoPlayedTrackAcrossARestart() throws Exception {
        // Eighteen episodes make the list long enough to scroll away from the top.
        episodes = "E1,E2,E3,E4,E5,E6,E7,E8,E9,E10,E11,E12,E13,E14,E15,E16,E17,E18";
        ActivityController<? extends Activity> screen = start(host, A, 1);
        Activity a = screen.get();
        assertEquals("Tone B", title());
        // The repeat mode is changed so the restart can check that it was kept.
        tap(a, R.id.repeat_mode_single);
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(15);
        host.run();
        // A first fully visible row above 0 shows that the list really scrolled.
        int first = first(a);
        assertTrue(first > 0);
        screen.pause().stop().destroy();
        // Reopening with -1 plays nothing new, so the track, the repeat icon and the scroll
        // position must all come from before the restart.
        a = start(host, A, -1).get();
        assertEquals("Tone B", title());
        assertEquals(service.getNowPlayingText(), ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(a, R.id.indicator_repeat));
        assertEquals(first, first(a));
        assertEquals(1, goToCurrentTrack(a));
    }
}

/*
 * Tests the playback service directly. setUp makes Robolectric's media player report one second of
 * sound for every source and records each STATE_CHANGED and ERROR local broadcast in sent. It then
 * starts and binds the service as a screen does and hands it the first two asset tracks of one
 * screen's playlist. The tests send commands through onStartCommand and idle the main looper, so
 * each command's broadcasts and state changes are settled before the assertions. finishTrack moves
 * the clock by one track length.
 */
package net.mivorio.dev341420.app396730;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast name prefixes; names are built as prefix plus suffix.
     */
    static final String A = "net.mivorio.dev341420.app396730.audio.action.";
    static final String X = "net.mivorio.dev341420.app396730.extra.";
    static final String B = "net.mivorio.dev341420.app396730.broadcast.";
    /**
     * Used both as the playlist id and as the class the notification is expected to open.
     */
    static final String SCREEN = "net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b";

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast appends its STATE extra or, when that is absent, its ERROR_MESSAGE, followed
     * by one space.
     */
    final StringBuilder sent = new StringBuilder();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every source a duration of 1000 ms and no preparation delay, so
        // playback starts as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "ERROR"}) {
            filter.addAction(B + b);
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "STATE");
                sent.append(state != null ? state : intent.getStringExtra(X + "ERROR_MESSAGE")).append(' ');
            }
        }, filter);
        playlist = screenPlaylist();
        // Started and bound as the screen does it, which then hands over its playlist.
        Intent bind = new Intent(A + "START", null, ctx, AudioService.class).putExtra(X + "PLAYER_TYPE", 0);
        // The binder holds the service in serviceRef, which gives the live instance.
        LocalBinder binder = (LocalBinder) Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
    }

    /** The screen's two asset tracks (its FEED entry left out), with the screen's class name as id. */
    Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Audioplayer_1625710868_47407e7c3b/playlist_5");
        String[][] arrays = new String[4][];
        // The four arrays are files, titles, descriptions and types, aligned by index.
        int[] ids = {R.array.Audioplayer_1625710868_47407e7c3b_track_files, R.array.Audioplayer_1625710868_47407e7c3b_track_titles,
                R.array.Audioplayer_1625710868_47407e7c3b_track_descriptions, R.array.Audioplayer_1625710868_47407e7c3b_track_types};
        for (int i = 0; i < 4; i++) {
            // copyOf keeps the first two entries of each array, so all four stay the same length.
            arrays[i] = Arrays.copyOf(ctx.getResources().getStringArray(ids[i]), 2);
        }
        return expander.expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    void send(String action, int trackIndex) {
        // TRACK_INDEX picks the playlist item the command acts on.
        service.onStartCommand(new Intent(A + action, null, ctx, AudioService.class).putExtra(X + "TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end (1 s). */
    void finishTrack() {
        // 1000 ms matches the duration every source reports, so the player reaches its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playStartsTheTrackAndPostsItsNotification() {
        send("PLAY", 0);
        // Preparing comes before the player is prepared and Playing once it starts; no error text
        // appears.
        assertEquals("Preparing Playing ", sent.toString());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent opens the playlist's screen with AutoPlayTrack set to
        // the track index, here 0, and fromNotification set to true.
        Intent open = shadowOf(shadowOf(nm).getNotification(AudioService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistFirst() {
        // With no playlist, PLAY fires the PendingIntent in PLAYLIST_LOAD_INTENT, which starts the
        // manager with LOAD, and waits for the playlist to arrive.
        service.setPlaylist(null);
        Intent load = new Intent("LOAD", null, ctx, Audioplayer_1625710868_47407e7c3b_PlaylistManager.class);
        service.onStartCommand(new Intent(A + "PLAY", null, ctx, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", SCREEN)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, load, 0)), 0, 1);
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // onPlaylistLoaded is static, so the manager can hand over the playlist without holding
        // the service; track 1 then plays.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        // Trace with two tracks: ONE_TRACK replays track 1; ALL_TRACKS moves from the last track
        // back to 0; with OFF, track 0 moves on to 1 and the end of 1 stops playback.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        finishTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // A screen that reconnects turns play-when-ready off; the next track plays all the same.
        service.setPlayWhenReady(false);
        finishTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aFailingItemReportsErrorAfterItsRetries() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Audioplayer_1625710868_47407e7c3b/playlist_5");
        // One ASSET item whose file the assets do not hold.
        service.setPlaylist(expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"ASSET"}).build());
        send("PLAY", 0);
        // Three preparation attempts are made, then Stopped and an error message naming the title;
        // retryCount is back at 0 after giving up.
        assertEquals("Preparing Preparing Preparing Stopped Unable to play Missing ", sent.toString());
        assertTrue(service.isStopped());
        assertEquals(0, service.retryCount);
    }
}

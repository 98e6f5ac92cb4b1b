/*
 * Playback service built on one MediaPlayer at a time. Start commands, player callbacks and the
 * static playlist callbacks all run on the main thread, and worker threads reach the service only
 * by posting through handler. Each track goes through prepareCurrent, then onPrepared, then
 * onCompletion or onError, and failures are retried before an ERROR broadcast. Every state change
 * is copied into the playlist, decides the foreground notification and is broadcast together with
 * the player type.
 */
package net.mivorio.dev341420.app396730;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Playback service. It plays the items of the playlist a screen hands it with setPlaylist, in
 * list order (a screen shuffles by reordering the list), and reports to the screens through local
 * broadcasts. Screens start it with the action getters' intents and bind to it with START.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states. The names go into the STATE extra and must stay mixed-case.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PREFIX = "net.mivorio.dev341420.app396730.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String EXTRA_PREFIX = "net.mivorio.dev341420.app396730.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT added, so it stays
     * inside the app.
     */
    static final String BROADCAST_PREFIX = "net.mivorio.dev341420.app396730.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Times a failing item is prepared again before the service reports ERROR. */
    static final int MAX_RETRIES = 2;
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "playback";

    /** The running service, for onPlaylistLoaded. */
    private static volatile AudioService instance;

    /** Failures of the current item so far; screens clear it before they ask for a track. */
    public int retryCount;

    /**
     * Main-thread handler; the static callbacks post through it so playlist changes happen on the
     * same thread as start commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True from onPrepared until releasePlayer; getDuration, getCurrentPosition and seekTo touch
     * the player only while it is set.
     */
    private boolean prepared;
    private boolean streaming;
    /** Start once prepared, or once the pending playlist is loaded; false pauses there instead. */
    private boolean playWhenReady;
    /**
     * Sent in every STATE_CHANGED broadcast; kept from earlier commands when a start intent lacks
     * the extra.
     */
    private int playerType;
    /** Set while a PLAY waits for a PlaylistManager to load this playlist. */
    private String pendingPlaylistId;
    /**
     * The track index the waiting PLAY asked for; it means something only while pendingPlaylistId
     * is set.
     */
    private int pendingTrackIndex;

    /**
     * Called by a PlaylistManager on its worker thread. A PLAY that asked for this playlist's
     * load plays its track now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once, so the same service is both checked and posted to; with no running service
        // the loaded playlist is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a PlaylistManager on its worker thread with the playlist an EXPAND built. A
     * service holding that playlist goes on with the expanded one, at the same track and in the
     * same modes.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeExpanded(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist callbacks; onDestroy clears it only if no newer
        // instance has replaced it.
        instance = this;
        // Notification channels exist only from Android O; the playing notification uses this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action does nothing, and START_NOT_STICKY keeps the system from
        // restarting a killed service.
        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result of previous() is not checked: whatever item is current afterwards is
                // always prepared again and played.
                playlist.previous();
                playWhenReady = true;
                prepareCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT does nothing when next returns false, and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.SkipReason.MANUAL)) {
                playWhenReady = true;
                prepareCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold (download and play) sends the intent that
     * makes its manager load it, and plays once onPlaylistLoaded brings it.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY always means play once ready, and it drops any older pending load so that only
        // the latest request plays.
        playWhenReady = true;
        pendingPlaylistId = null;
        // A PLAY that names no playlist, or the one already held, plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped and nothing plays.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot run, so nothing is left waiting for it.
                    pendingPlaylistId = null;
                }
            }
            // Returns even while waiting; playLoaded does the play.
            return;
        }
        play(index);
    }

    private void playLoaded(Playlist loaded) {
        // A load that no longer matches, because a STOP cleared the pending id or a newer PLAY
        // replaced it, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // A PAUSE during the wait cleared playWhenReady, so the playlist is taken but nothing
            // plays.
            if (playWhenReady) {
                play(pendingTrackIndex);
            }
        }
    }

    private void takeExpanded(Playlist expanded) {
        // Only the playlist being played is replaced. The player keeps the current item running,
        // and the expanded list takes over its position and modes so that NEXT and completion
        // continue from there.
        if (expanded.isSamePlaylist(playlist)) {
            expanded.setCurrentIndex(expanded.indexOf(playlist.getCurrentItem()));
            expanded.shuffleMode = playlist.shuffleMode;
            expanded.repeatMode = playlist.repeatMode;
            playlist = expanded;
        }
    }

    /**
     * Plays the track at index, or the playlist's current track (else the first) for -1. The item
     * already in the player is resumed when paused and left alone when playing or preparing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 with a valid current index 3 plays track 3; with no valid current
        // index it plays 0. Any other invalid index is handled the same way.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The track already in the player (same uri and title) is not reloaded; if it is still
        // preparing, the playWhenReady that onPlay set makes onPrepared start it.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused && prepared) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /** Loads the playlist's current item into a new player; it starts in onPrepared. */
    private void prepareCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Releasing first also resets prepared and streaming, so the getters report nothing ready
        // while the new item prepares.
        releasePlayer();
        currentItem = item;
        setState(State.Preparing);
        // Both broadcasts come after Preparing, so screens show the new title while it loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            String source = dataSourceFor(item);
            if (source == null) {
                // Assets live under the playlist's folder, and item.uri is relative to it.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed whether or not setDataSource succeeds.
                    fd.close();
                }
            } else {
                player.setDataSource(source);
                // False for a cached file path, so a downloaded URL track does not count as
                // streaming.
                streaming = item.isUrl() && source.equals(item.uri);
            }
            // Asynchronous: onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures raised here, such as an asset that cannot be opened, use the same retry
            // count as player errors.
            onFailure();
        }
    }

    /**
     * Where an item is played from: null for an asset of the playlist's folder, else a path or URL
     * for setDataSource. A URL item downloaded into the screens' shared cache ("audio_cache.dat")
     * is played from its cached file while that file exists.
     */
    String dataSourceFor(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached copy is used only when the item is pinned in the shared map and its file
        // still exists; otherwise the URL is streamed. Each lookup also counts as a use in that
        // map's least-recently-used order.
        if (!item.isAsset() && cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return cache.getPath(item.uri);
        }
        return item.isAsset() ? null : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful prepare resets the retry count for the next failure.
        prepared = true;
        retryCount = 0;
        if (playWhenReady) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /** The next track per the repeat mode (ONE_TRACK plays the same again), or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() applies the repeat mode; false means the list has ended, and playback stops.
        if (playlist != null && playlist.next(Playlist.SkipReason.COMPLETED)) {
            playWhenReady = true;
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onFailure();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Retries the item MAX_RETRIES times, then stops and broadcasts ERROR. */
    private void onFailure() {
        // Example: on the first failure retryCount goes from 0 to 1 and the item is prepared
        // again, on the second from 1 to 2 and again, and on the third it resets to 0 and stops,
        // so an item gets three attempts.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepareCurrent();
            return;
        }
        retryCount = 0;
        // Taken before stop; an untitled item shows its uri.
        String title = currentItem == null ? "" : TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        stop();
        // After Stopped, which blanks the screens' title, so the message stays on screen.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
    }

    private void pause() {
        // Cleared even while preparing, so onPrepared leaves the track in Paused instead of
        // starting it.
        playWhenReady = false;
        // Only the Playing state has a started player to pause; in other states only the flag
        // changes.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        playWhenReady = false;
        // Drops a PLAY still waiting for its playlist, so a late load does not start playback.
        pendingPlaylistId = null;
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so the getters never touch a released player.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that its playerState matches the service's.
            playlist.playerState = newState;
        }
        // The service runs in the foreground only while Playing: Paused drops foreground status
        // but keeps the notification, and Stopped removes it.
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Tapping it reopens the screen that owns the playlist: its id is the screen's class name. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText());
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as a class name in this app's package, so a tap opens that
            // screen and asks it to play the current index.
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time a notification is built.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is loaded and ready: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current item's title (its uri when untitled); "" without an item. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        // prepared guards the player, so -1 is also returned while Preparing.
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Screens receive the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    /** The item in the player, which stays after a stop; null before the first track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // These defaults apply while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}

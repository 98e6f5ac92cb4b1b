/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or a status
 * name. Each step records a PlaylistStatus in two places: a volatile field used for outgoing
 * broadcasts, and private shared preferences, where the static readStatus, isLoading, isExpanding
 * and isSaving helpers let other components query progress. A loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE later read, so a load or setCurrentPlaylist must come
 * before them. Cancel requests act in onStartCommand on the main thread, before queueing, by
 * flagging the loader or expander that is running on the worker thread.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1625710870_e76b68e5bf_PlaylistManager extends IntentService {

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625710870_e76b68e5bf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last written by setStatus from the shared preferences file; before any
     * write it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            String statusStr = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by every instance and caller; it is set after a successful load or expand and read by
     * EXPAND and SAVE, so those need an earlier load or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * true it stays true for this service instance, so later LOAD requests, and EXPAND requests
     * that find a current playlist, report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus value so broadcasts can include it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader or expander is in use, so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String STATUS_PREFS = "net.mivorio.dev341420.app396730.Audioplayer_1625710870_e76b68e5bf.PlaylistManager";

    private static final String ACTION_PREFIX = "net.mivorio.dev341420.app396730.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.";
    static public String getActionPrefix() { return ACTION_PREFIX; }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_PREFIX = "net.mivorio.dev341420.app396730.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =  EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Public broadcast actions that receivers register for with LocalBroadcastManager; each is
     * sent with CATEGORY_DEFAULT.
     */
    static final public String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final public String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final public String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    static final public String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final public String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public Audioplayer_1625710870_e76b68e5bf_PlaylistManager() {
        super("Audioplayer_1625710870_e76b68e5bf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because IntentService calls onCreate before delivering any intent to
        // onHandleIntent, which sends every broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing while the status is SAVING is left alone, so destroying the
        // service does not interrupt a save; a load or a pending or running expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1 day (24 hours)
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // LOADING is written first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any source takes precedence over the result, even when a
                // playlist was returned.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else
                if (playlist != null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistIntent);
                } else {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING
                    // as set by loadPlaylist.
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist nonExpanded = getCurrentPlaylist();
                String playlistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                if (nonExpanded != null) {
                    playlistId = nonExpanded.id;
                    // The four resource ids default to 0, which names no resource, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename arrives as null, which passes this check, so saving is
                    // still requested and savePlaylist then ends with ERROR_SAVING; only an empty
                    // string skips saving.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, nonExpanded.id);
                        return;
                    } else if (nonExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel that arrives
                            // during expand can reach it; it copies the playlist's id, name,
                            // artist, album, image URL and genre, and builds the tracks from the
                            // four string arrays.
                            expander = new Playlist.PlaylistExpander(nonExpanded.id,
                                    nonExpanded.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = nonExpanded.artist;
                            expander.album = nonExpanded.album;
                            expander.imageUrl = nonExpanded.imageUrl;
                            expander.genre = nonExpanded.genre;
                            expanded = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Checked before the result, so a cancelled expansion is reported even if it
                // produced a playlist; if resources was null, expanded stays null and the last
                // branch reports ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which becomes current just after.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(expanded);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(playlistIntent);
                    // Saving runs on this same worker thread after the broadcast, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist validates its arguments and sets SAVING again; a null current
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Used by SAVE and by expand-then-save; the loader field is replaced by one that holds the
     * playlist, and because the status is SAVING while it writes, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel reaches the loader or expander now running on the worker thread instead of
        // waiting behind it; the intent still goes to super and later reaches onHandleIntent,
        // where CANCEL does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before the load, so the age is measured from when the request started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancellation this returns null and leaves the status as LOADING; on failure
            // the status is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) { // if didn't get cancelled nor did it error
                long age = now - loader.timestamp;
                // if a max age is set, reject a playlist that is older than it
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // createPlaylist can itself mark the loader as failed, so hasFailed is checked
                // again; AudioService is notified with the result either way.
                playlist = loader.createPlaylist(this);
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Keeps the field and the preferences in step: the field feeds the broadcasts, and the
     * preferences feed readStatus in other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus(STATUS_KEY, playlistStatus);
    }

    private static final String STATUS_KEY = "STATUS";

    private void writeStatus(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPref = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(statusKey, playlistStatus.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns; every caller runs on the worker thread.
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when known, so receivers must allow them to be absent.
     */
    private void sendError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Sent only after loader.save returned without an IOException.
     */
    private void sendPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }
}

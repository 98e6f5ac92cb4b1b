package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status
 * goes both to a field and to shared preferences, so other components can poll it through
 * readStatus() without binding to the service.
 */
public class Audioplayer_1625710869_bfb160fbc3_PlaylistManager extends IntentService {

    // Name prefixes
    private static final String PACKAGE_BASE =
            "net.mivorio.dev341420.app396730.Audioplayer_1625710869_bfb160fbc3.";
    /**
     * Extras use this prefix, while actions and broadcasts use PACKAGE_BASE. Senders and receivers
     * must agree on both, so changing either breaks existing intents.
     */
    static final String PROPERTY_BASE = "net.mivorio.dev341420.app396730.PlaylistManager.";
    static final String ACTION_BASE = PACKAGE_BASE + "PlaylistManager.";
    static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    // Actions to service
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // Extras for actions
    private static final String EXTRA_FILENAME = PROPERTY_BASE + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PROPERTY_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = PROPERTY_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PROPERTY_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PROPERTY_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PROPERTY_BASE + "extra.TRACK_TYPES_RES_ID";

    // For return values from broadcasts
    public static final String EXTRA_STATUS = PROPERTY_BASE + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PROPERTY_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PROPERTY_BASE + "extra.MAX_AGE_MILLISECS";

    // Local broadcast support
    private LocalBroadcastManager broadcaster;

    //  Support for status reporting

    private static final String PLAYLIST_MGR_STATE = PACKAGE_BASE + "PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it, while onStartCommand() and onDestroy() read it
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist, and the loader and expander
    private static Playlist currentPlaylist = null;
    /**
     * These fields are replaced for each job and read from the main thread when cancelling.
     * currentPlaylist above is static, so it outlives any single service instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only from onStartCommand(). Load and expand check it after their work rather than during
     * it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1625710869_bfb160fbc3_PlaylistManager() {

        super("Audioplayer_1625710869_bfb160fbc3_PlaylistManager");
    }

    public static String getActionPrefix() {

        return ACTION_BASE;
    }


    /**
     * A max age of 0 accepts a playlist of any age, overriding the one-day default applied in
     * onHandleIntent().
     */
    static Intent createLoadIntent (Context c, String eternalPlaylistFile) {

        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, eternalPlaylistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the passed data source, if it's not (too) stale.
     *
     * If the data source doesn't exist, it's simply not loaded.
     * @param eternalPlaylistFile the name of the playlist file to load
     * @param maxAgeMillis the maximum allowable age of the playlist, in milliseconds to the
     *                     current date/time (0 = all playlists allowed)
     * @return the Playlist data object (or null if not found, cancelled, not fresh enough, or an
     * error occurred)
     */
    private Playlist loadPlaylist (String eternalPlaylistFile, long maxAgeMillis) {

        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();

        try {
            // The clock is read before load(), so time spent reading the header is not counted toward
            // the playlist's age.
            long currentMs = System.currentTimeMillis();
            loader.load(this, eternalPlaylistFile);
            // Returns null; a failure sets ERROR_LOADING, a cancel leaves status LOADING. The caller
            // then reports a cancel or a not-loaded result.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // This is the age in ms. For example, with maxAgeMillis 86400000 and a file modified
            // 90000000 ms ago, the playlist is stale. A negative age (a timestamp in the future)
            // also counts as stale. With maxAgeMillis 0, age is ignored.
            long age = (currentMs - loader.timestamp);
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                // It's too old, signal that we're done
                setStatus(PlaylistStatus.STALE);

            } else {

                // Good as new
                pl = loader.createPlaylist(this);

                // Indicate that we're done
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);

                // Make the playlist available to the audio player
                AudioService.onPlaylistLoaded(pl);
            }

        } catch (FileNotFoundException e) {

            // The playlist file doesn't exist
            // pl stays null. onHandleIntent() then broadcasts NOT_LOADED carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();

            // Indicate that we're done
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * Retrieves the current status of the PlaylistManager
     * @param context the activity or app context
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN when nothing has been stored yet. valueOf() throws IllegalArgumentException if
        // the stored name no longer matches an enum constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_STATE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Broadcasts that the current playlist has been saved
     * @param playlistFile the name (internal path) of the playlist file saved
     */
    private void broadcastSaved(String playlistFile) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so setStatus() must be called before this. A null
     * file or id is simply left out of the intent.
     */
    private void broadcastError(String playlistFile, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String prop, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // setStatus() returns.
                editor.putString(prop, status.name()).commit();
            }
        }
    }

    /**
     * Static, so this is shared by all callers. Load and expand overwrite it on success.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not the field, so they reflect the last written
     * state even when the service isn't running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Grab the local broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If we're not doing a save, and we have a loader, cancel it
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        // If we have an expander, cancel it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A null playlist, or a null or empty file, ends in ERROR_SAVING with an error broadcast. This
     * replaces the loader field with a saving loader.
     */
    private void savePlaylist(Playlist playlist, String file) {

        boolean error = true;

        // Do the save
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, file);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast the result
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(file);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent() works through the
     * queue one intent at a time. Handling cancel here lets it reach a job already running. The
     * intent still goes to super, so CANCEL is queued and later ignored in onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Set the cancel flag
                cancelled = true;

                // If we have a loader, indicate that is has been cancelled
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                // If we have an expander, cancel it
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keep this the only writer of status so the field and the stored preference never diverge.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // The eternal playlist file
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // The maximum age of the playlist (in milliseconds), one day by default
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

                // Go get the playlist
                boolean error = true;
                Playlist playlist = null;
                // Only a null or empty filename counts as an error here. A null result from
                // loadPlaylist() is sorted out by the branches below.
                if (file != null && !"".equals(file)) {
                    playlist = loadPlaylist(file, maxAgeMillis);
                    error = false;
                }

                // If not canceled, broadcast the message
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                } else if (playlist == null) {

                    // Not loaded (e.g. stale or not found), report the status
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist().
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, file);

                    broadcaster.sendBroadcast(intentBroadcast);
                } else {

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist() get
                    // the loaded playlist.
                    Audioplayer_1625710869_bfb160fbc3_PlaylistManager.currentPlaylist = playlist;
                    intentBroadcast.putExtra(EXTRA_FILENAME, file);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(intentBroadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Grab the current playlist
                Playlist eternalPlaylist = Audioplayer_1625710869_bfb160fbc3_PlaylistManager.currentPlaylist;

                if (eternalPlaylist != null) {
                    String eternalPlaylistId = eternalPlaylist.id;

                    // Declare all the required variables
                    Playlist playlist = null;
                    // All four resource ids must be supplied. getStringArray() throws
                    // Resources.NotFoundException for an id that doesn't exist.
                    int filesId = 0;
                    int titlesId = 0;
                    int descriptionsId = 0;
                    int trackTypesId = 0;
                    String updateFile;
                    boolean saveAfterExpanding = false;

                    // Grab the pointers to the playlist arrays
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesId);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesId);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsId);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesId);

                    updateFile = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save after expanding.
                    if (!"".equals(updateFile)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The flag is checked only before expanding. A cancel arriving during
                    // expansion is seen through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast the error
                        broadcastError(null, eternalPlaylist.id);
                        return;
                    } else {

                        // Got all the resources, do the actual expansion
                        if (eternalPlaylist != null) {

                            // Expand the results
                            Resources r = getResources();
                            if (r != null) {

                                // The expander copies the eternal playlist's id, name, source,
                                // version, flags and format, so the expanded playlist keeps its
                                // identity.
                                expander = new Playlist.PlaylistExpander(eternalPlaylist.id, eternalPlaylist.name);
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);

                                expander.sourceUrl = eternalPlaylist.sourceUrl;
                                expander.version = eternalPlaylist.version;
                                expander.flags = eternalPlaylist.flags;
                                expander.dataFormat = eternalPlaylist.dataFormat;

                                // Expand the eternal playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If still not cancelled, broadcast the results
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast the error
                        broadcastError(null, eternalPlaylistId);
                    } else if (playlist != null) {

                        // Commit the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and currentPlaylist is
                        // switched to it just below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify the main app that the expanded playlist is available
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.currentPlaylist = playlist;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentBroadcast);

                        // Finally, just save the file
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. Status then moves on to
                            // SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(playlist, updateFile);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast the error
                        broadcastError(null, eternalPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast the error
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // The save action requires the playlist to save and the save file path
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment. If nothing was loaded or expanded, the
                // playlist is null and the result is ERROR_SAVING.
                Playlist playlist = Audioplayer_1625710869_bfb160fbc3_PlaylistManager.currentPlaylist;
                String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
}

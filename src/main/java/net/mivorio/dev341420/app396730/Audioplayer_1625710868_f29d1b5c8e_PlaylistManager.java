/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in shared preferences, so other components can poll it through the static
 * readStatus helpers without binding to the service. The static current playlist links the
 * actions: a load sets it, an expand reads it and replaces it with the expanded copy, and a save
 * writes it to a file, so expand and save need an earlier successful load. Cancel requests arrive
 * on the main thread in onStartCommand and reach the running job through the shared cancelled flag
 * and the loader and expander fields.
 */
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
 * Service that loads, expands and saves playlists on its own worker thread, keeps the last status in shared
 * preferences and reports the results through local broadcasts.
 */
public class Audioplayer_1625710868_f29d1b5c8e_PlaylistManager extends IntentService {
    /**
     * This prefix builds the action and broadcast names, is also the shared preferences file name,
     * and getPackagePrefix returns it with a trailing dot.
     */
    private static final String PACKAGE_PREFIX = "net.mivorio.dev341420.app396730.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";

    public static final String PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    public static final String ERROR_BROADCAST = PACKAGE_PREFIX + ".broadcast.ERROR";

    /**
     * Extra keys use their own prefix, distinct from the action and broadcast prefix.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev341420.app396730.PlaylistManager";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * The status is kept as the enum's name() under STATUS_KEY in a private preferences file named
     * after the package prefix.
     */
    private static final String STATUS_PREF_KEY = PACKAGE_PREFIX;
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand on the main thread reads and cancels these while
     * onHandleIntent on the worker thread replaces them; savePlaylist also swaps in its own
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; the load and expand branches test it after their work to report
     * a cancelled result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and other classes
     * can reach it between requests.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1625710868_f29d1b5c8e_PlaylistManager() {
        super("Audioplayer_1625710868_f29d1b5c8e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day count as stale; createLoadIntent
            // passes 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel that arrives during loading overrides whatever status loadPlaylist set, so
            // listeners get CANCELLED_LOADING and no playlist.
            if (cancelled
                    || loader != null && loader.isCancelled()
                    || this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees the new one.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            // A null result leaves status at STALE, NOT_FOUND, ERROR_LOADING or LOADING, and its
            // name goes into the broadcast so receivers can tell these apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();
            String playlistId;
            Playlist expandedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // The four array ids default to 0, so callers must supply real string-array resources
            // for getStringArray to resolve.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables the save; with a null filename and the flag set,
            // savePlaylist later reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // A fresh expander is stored in the field before work starts so that a cancel
                    // or onDestroy can stop it mid-expansion.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    String[] trackFilenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // copy stuff from loaded playlist
                    this.expander.source = playlist.source;
                    this.expander.sourceType = playlist.sourceType;
                    this.expander.parentId = playlist.parentId;
                    this.expander.version = playlist.version;
                    // The four arrays are passed in the same order as their ids; the result keeps
                    // the loaded playlist's id and name.
                    expandedPlaylist = expander.expand(trackFilenames, titles, descriptions, trackTypes).build();
                }
            } else {
                expandedPlaylist = null;
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // Order matters: status first, then AudioService, then the current playlist, then
                // the broadcast; a requested save afterwards moves status on to SAVED or
                // ERROR_SAVING with its own broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; no prior load or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            return; // cancelling is handled in onStartCommand(), nothing to do here
        }
    }

    @Override
    public void onDestroy() {
        // If we're not saving, make sure the loading threads know to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A failed
     * read is ERROR_LOADING; a cancelled one leaves the status at LOADING for the caller.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        PlaylistStatus s;
        Playlist playlist = null;
        boolean playlistLoaded = false;
        loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so time spent reading the file does not count
            // towards the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            playlistLoaded = !loader.isCancelled() && !loader.hasFailed();
            long playlistAge = now - loader.timestamp;
            if (playlistLoaded) {
                // Example: maxAge is one day (86,400,000 ms) and the stored timestamp is two days
                // old, so age 172,800,000 exceeds it and STALE is returned; a timestamp in the
                // future gives a negative age and is stale too, while maxAge 0 skips the check.
                if (maxAge > 0 && (playlistAge < 0L || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                // hasFailed is checked again because createPlaylist can fail; the playlist is
                // still returned and AudioService is still told about it.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            s = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            s = PlaylistStatus.ERROR_LOADING;
        }
        // Only reached from a catch, so the returned playlist is null here.
        setStatus(s);
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field; onDestroy leaves it running because status is
            // SAVING during the write.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static Intent createLoadIntent(Context context, String relativePlaylistFn) {
        // An explicit component intent for this service with max age 0, so a saved playlist loads
        // whatever its age.
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, relativePlaylistFn);
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return i;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context whether or
     * not the service is running; a stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences(STATUS_PREF_KEY, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            return PlaylistStatus.valueOf(
                    pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    private void saveStatus(String prefKey, PlaylistStatus s) {
        SharedPreferences pref = getSharedPreferences(STATUS_PREF_KEY, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefKey, s.name());
                // commit writes synchronously on the worker thread, so once setStatus returns,
                // readStatus from another thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before broadcastError, because the error broadcast copies the field's
     * current name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks use the persisted status, so they reflect the last setStatus of any service
     * instance, not just a live one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The trailing dot lets callers append a suffix directly to form a full name.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }
}

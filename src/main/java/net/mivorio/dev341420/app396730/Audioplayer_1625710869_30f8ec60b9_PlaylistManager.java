/*
 * Runs playlist loading, expanding and saving on IntentService's worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each action first sets a
 * PlaylistStatus, which setStatus keeps in a volatile field and also commits to shared
 * preferences, so the static readStatus helpers can report progress to other components. A loaded
 * or expanded playlist becomes the static current playlist, which later expand and save intents
 * work on, so a playlist must be loaded or set before those intents are sent. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the live loader and expander while the
 * worker is still busy.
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

public class Audioplayer_1625710869_30f8ec60b9_PlaylistManager extends IntentService {
    /**Service to load playlist in a separate thread
     * so we don't clog up the main UI thread.
     * **/

    private static Playlist currentPlaylist;
    /**
     * Replaced for each load and save, and volatile because onStartCommand and onDestroy read it
     * on the main thread to cancel work that the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only by the expand path and left set afterwards, so later load intents also consult
     * its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile; the
     * load and expand paths check it to report cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, and
     * onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a load intent whose max age is 0, which turns off the stale check in loadPlaylist, so
     * a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625710869_30f8ec60b9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix comes from a method rather than a static field, so these initializers get the
     * full text whatever their position in the class.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "net.mivorio.dev341420.app396730.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app396730.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app396730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static String getActionPrefix() {
        return "net.mivorio.dev341420.app396730.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.";
    }

    //Preferences stuff:
    private static final String PREF_NAME = "net.mivorio.dev341420.app396730.Audioplayer_1625710869_30f8ec60b9.PlaylistManager";

    /**
     * Single key under which setStatus stores the status name and from which readStatus reads it
     * back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    public Audioplayer_1625710869_30f8ec60b9_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audioplayer_1625710869_30f8ec60b9_PlaylistManager");
    }

    /**
     * Returns null when the read is cancelled or failed, or when the playlist is stale, missing or
     * unreadable. A failed read is ERROR_LOADING; a cancelled one sets no status here, so it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus;
        try {
            // Taken before the read so that the time spent loading does not count toward the
            // playlist's age.
            long startTimeInMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {

                // With the default max age of 86,400,000 ms, a playlist saved 90,000,000 ms before
                // the start has an age above the limit and returns STALE; a max age of 0 skips
                // this check.
                long playlistAgeInMillisecs = startTimeInMillis - loader.timestamp;
                // A saved time in the future or older than the allowed age counts as stale
                if (maxAgeInMillisecs > 0 && (playlistAgeInMillisecs < 0 || playlistAgeInMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.createPlaylist(this);
                // hasFailed is asked again because createPlaylist runs after the first check. The
                // result is returned and passed to AudioService either way.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND instead of ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only through a caught exception, so result is still null here.
        setStatus(newStatus);
        return result;
    }

    /**
     * Reads the status straight from shared preferences, so it works from any component without a
     * running service. With no stored value it gives UNKNOWN, and a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusAsString = prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts both as busy loading and as busy saving, since an expand intent builds a
     * new playlist and can end by saving it.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must set the failure status before calling. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the value is stored before setStatus returns and a
     * readStatus call right after sees it.
     */
    private void saveStatus(String fieldName, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(fieldName, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The playlist lives in a static field, so it outlives this service instance and is what later
     * expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1625710869_30f8ec60b9_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * SAVED is reached only when save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so that a cancel through onStartCommand can reach
            // it; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A busy loader is marked cancelled only when the status is not SAVING, so a save in
        // progress is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        // A pending or running expander is told to cancel, so the worker thread's expand can
        // observe it.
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
                // Set before the filename check, so even a missing filename first records LOADING
                // and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is
                // one day; createLoadIntent passes 0 instead.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the null result, so a load cut short reports
                    // CANCELLED_LOADING rather than sending a not-loaded broadcast. The flag, the
                    // loader and the expander can each signal it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on whatever was last loaded or expanded; with none, the outer
                // else reports ERROR_EXPANDING without an id.
                Playlist existingPlaylist = Audioplayer_1625710869_30f8ec60b9_PlaylistManager.currentPlaylist;
                if (existingPlaylist != null) {
                    String existingPlaylistId = existingPlaylist.id;
                    // A missing extra gives id 0, which names no resource, so callers must supply
                    // all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still lets saving go
                    // ahead, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // Returns before any expander is made, so a cancel that arrived earlier stops
                    // the expand outright.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander receives only id and name in its constructor.
                            // These copies keep the rest of the metadata.
                            expander.description = existingPlaylist.description;
                            expander.image = existingPlaylist.image;
                            expander.creator = existingPlaylist.creator;
                            expander.link = existingPlaylist.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // The expander field is checked here because onStartCommand can cancel it on
                    // the main thread while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // The save runs only after the EXPANDED broadcast. Its status then
                            // replaces EXPANDED with SAVING, followed by SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. If none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audioplayer_1625710869_30f8ec60b9_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because IntentService queues intents, so a cancel
            // left to onHandleIntent would only run after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which ends in onDestroy, where busy work is
                // also cancelled. The cancel intent is still passed to super, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build intents, with createLoadIntent for
 * loads, and start the service. onHandleIntent dispatches on the action and records progress
 * through setStatus, which updates a volatile field and a SharedPreferences copy together, so the
 * static readStatus and is* checks can see it. A loaded or expanded playlist goes into the static
 * currentPlaylist, which expand and save then read, so both need an earlier load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand, which flags the loader and
 * expander that the worker checks after each step.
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

public class Audioplayer_1625710868_47407e7c3b_PlaylistManager extends IntentService {
    
    /**
     * Base for every action and broadcast name of this service; getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager.";

    
    static final String EXTRA_FILENAME = "net.mivorio.dev341420.app396730.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app396730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app396730.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app396730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Carries a PlaylistStatus name, so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "net.mivorio.dev341420.app396730.PlaylistManager.extra.STATUS";
    
    
    
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    static abstract class BroadcastAction {
        static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }


    
    private static final String ACTION_CANCEL_PROCESSING = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "net.mivorio.dev341420.app396730.Audioplayer_1625710868_47407e7c3b.PlaylistManager";
   

    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a saved
     * playlist of any age; an intent without the extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String qualifiedPlaylistPath) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1625710868_47407e7c3b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, qualifiedPlaylistPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * An expand in progress reports true both here and in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Reads the stored status rather than an instance field, so any component with a Context can
     * call it whether or not the service is running; it returns UNKNOWN until a status has been
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    

    /**
     * Set when a load or expand succeeds, read by expand and save, and replaceable through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread in onHandleIntent and cancelled from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only a cancel intent sets this, and nothing resets it on this instance; stopSelf follows at
     * once.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    
    /**
     * The name passed to the superclass becomes the name of IntentService's worker thread.
     */
    public Audioplayer_1625710868_47407e7c3b_PlaylistManager() {
        super("Audioplayer_1625710868_47407e7c3b_PlaylistManager");
    }
    
    
    /**
     * Attaching the current status name lets one ERROR action cover load, expand, save and cancel
     * failures; the path and id extras are added only when known.
     */
    private void sendError(String qualifiedPlaylistPath, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BroadcastAction.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (qualifiedPlaylistPath != null) {
            intent.putExtra(EXTRA_FILENAME, qualifiedPlaylistPath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String qualifiedPlaylistPath) {
        final Intent intent = new Intent();
        intent.setAction(BroadcastAction.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, qualifiedPlaylistPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    
    /**
     * Every status change goes through here, which keeps the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    
    /**
     * A null playlist or an empty path fails at once with ERROR_SAVING, and no write is tried.
     */
    private void savePlaylist(Playlist playlist, String qualifiedPlaylistPath) {
        if (playlist == null || qualifiedPlaylistPath == null || "".equals(qualifiedPlaylistPath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(qualifiedPlaylistPath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field lets onDestroy and a cancel intent reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, qualifiedPlaylistPath);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(qualifiedPlaylistPath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(qualifiedPlaylistPath, null);
        }
    }
    
    
    /**
     * Returns null whenever no usable playlist results, and leaves the reason in status
     * (NOT_FOUND, STALE or ERROR_LOADING) for the PLAYLIST_NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String qualifiedPlaylistPath, long maxUnchangedPlaylistAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the read, so the time spent loading is not counted in the
            // age.
            final long now = java.lang.System.currentTimeMillis();
            loader.load(this, qualifiedPlaylistPath);
            // A cancelled header read returns without changing status; the caller reports the
            // cancel. A failed one is ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {               
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with the one-day default of 86,400,000 ms, a header stamped 25 hours ago
            // gives an age of 90,000,000, so the playlist is STALE; a timestamp later than now
            // gives a negative age, which is STALE too.
            long age = now - loader.timestamp;
            // a max age of zero or less accepts a playlist of any age
            if ((maxUnchangedPlaylistAgeMillis > 0) && ((age < 0) || (age > maxUnchangedPlaylistAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.createPlaylist(this);
            // createPlaylist can mark the loader failed; the playlist is still returned and
            // announced, with ERROR_LOADING recorded as the status.
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller sends its broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops any unfinished load or expand, so the worker does not keep going once the service
        // ends.
        if (status != PlaylistStatus.SAVING) {
            // if saving a playlist, just let it complete
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on one worker thread in arrival order, so a
        // save queued after a load sees the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String qualifiedPlaylistPath = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent has no
                // max-age extra.
                long maxUnchangedPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (qualifiedPlaylistPath == null || "".equals(qualifiedPlaylistPath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(qualifiedPlaylistPath, null);
                    return;
                }
                Playlist playlist = loadPlaylist(qualifiedPlaylistPath, maxUnchangedPlaylistAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as ERROR with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(qualifiedPlaylistPath, null);
                    return;
                } 
                // status still holds the reason that loadPlaylist set.
                if (playlist == null) {
                    final Intent rIntent = new Intent();
                    rIntent.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
                    rIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    rIntent.putExtra(EXTRA_STATUS, status.name());
                    rIntent.putExtra(EXTRA_FILENAME, qualifiedPlaylistPath);
                    broadcastManager.sendBroadcast(rIntent);
                    return;
                }
                final Intent rIntent = new Intent();
                rIntent.setAction(BroadcastAction.PLAYLIST_LOADED);
                rIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so a receiver that calls
                // getCurrentPlaylist gets the new one.
                currentPlaylist = playlist;
                rIntent.putExtra(EXTRA_FILENAME, qualifiedPlaylistPath);
                rIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(rIntent);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
                // here.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Kept so that error broadcasts name the playlist the expand started from.
                String oldPlaylistId = playlist.id;
                // Each resource id extra must name a string array resource; all four arrays go to
                // the expander together.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String qualifiedPlaylistPath = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylistAfterExpanding = false;
                // A null path still reads the flag, and savePlaylist then reports ERROR_SAVING for
                // it.
                if (!"".equals(qualifiedPlaylistPath)) {
                    savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    final Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Playlist-level metadata is copied onto the expander, so the expanded
                            // playlist keeps it.
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Reports CANCELLED_EXPANDING whenever a cancel reached the expander, whatever
                // expand returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent rIntent = new Intent();
                    rIntent.setAction(BroadcastAction.PLAYLIST_EXPANDED);
                    rIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As in the load branch, the static playlist is replaced before the broadcast
                    // goes out.
                    currentPlaylist = expandedPlaylist;
                    rIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(rIntent);
                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, qualifiedPlaylistPath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets this again and overwrites it with ERROR_SAVING when the
                // playlist or path is missing.
                setStatus(PlaylistStatus.SAVING);
                String qualifiedPlaylistPath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, qualifiedPlaylistPath);
            } else if (ACTION_CANCEL_PROCESSING.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during the
     * current job; the cancel intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests act at once instead of waiting in the work queue
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PROCESSING.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}

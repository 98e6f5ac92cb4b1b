/*
 * Keeps an in-memory map of cached audio items for each cache file name, and coordinates the
 * helper services that download files and that save, load and update these maps. Callers bind to
 * it or send it action intents. Download requests go to FileDownloader, and switching or saving
 * the current map starts AudioCacheSaver or AudioCacheLoader. Their results come back as local
 * broadcasts, which the four inner receivers handle. A static registry maps each name to its map,
 * so a map can be handed to the saver by name and read back after the loader finishes. A load that
 * arrives while a save is running is queued until the save ends, and status changes stamp
 * lastUpdateTime so that later saves can tell whether anything changed.
 */
package net.mivorio.dev341420.app396730;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the AudioCacheInterface calls against whichever map is current. Each call delegates
 * to currentCache, and most do nothing or return an empty value once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    private static final int DEFAULT_CAPACITY = 1024; // capacity of new cache maps

    /**
     * Name of the cache file the current map belongs to. It stays empty until setCurrentFile picks
     * one. SAVE_CACHE and LOAD_CACHE fall back to it, and each download is tagged with it so the
     * receivers can tell whether an event belongs to the current map.
     */
    private String currentFileName = "";
    /**
     * Holds at most one name whose load was requested while a save was running; a later request
     * overwrites it. The saver receiver starts this load after SAVED, CANCELLED or ERROR, then
     * clears it.
     */
    private String queuedFileName = "";
    /**
     * Millisecond time of the last item status change or completed load/merge. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Set when the saver reports SAVED for the name being saved, not when the save starts. For
     * example, a change at 1000 followed by a SAVED broadcast at 1200 counts as saved.
     */
    private long lastSaveTime;

    /**
     * Static and created lazily, so every service in the process sees the same maps. Keys are
     * never empty, because registerCache ignores null and empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onCreate registers
     * only those that are null, and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name whose save is in progress, or empty when there is none. saveCache drops a second
     * request for the same name, and startLoader defers any load while this is non-empty.
     */
    private String savingFileName;
    /**
     * Name whose load is in progress, or empty. startLoader ignores a repeat request for the same
     * name, and loader broadcasts are matched against it.
     */
    private String loadingFileName;
    /**
     * Count of downloads that started the foreground notification. Each finished, cancelled or
     * failed pending download decrements it. At zero it is clamped, a save runs if there are
     * changes, and the notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheListener listener;

    /**
     * URIs with a download in progress. The set is null whenever it would be empty, because each
     * removal that empties it drops it, so lookups go through isPending.
     */
    private Set<String> pendingDownloads;

    public AudioCacheService() {
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Counts one download per call. Calling startForeground again with the same notification id
     * replaces the shown notification, so parallel downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for that name, and a second map under the same name replaces
     * the first. Null or empty names change nothing, not even the lazy creation of the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or for a name with no
     * map.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(fileName);
            }
        }
        return cache;
    }

    /**
     * Stores a "notfound_" flag for the name in this service's private preferences. mergeCache
     * reads that flag and skips loading the file. apply writes in the background, so the call
     * returns at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, because the saver receives only the name. A request
     * for the name already being saved is dropped. A request for a different name replaces
     * savingFileName, so the saver receiver then reacts only to broadcasts for the newer name.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(fileName, cache);
                    intent.putExtra("net.mivorio.dev341420.app396730.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // Started as a foreground service, unlike the loader, which uses a plain
                    // startService.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no map registered under fileName, this installs a placeholder, registers it and
     * starts the loader. Otherwise it re-attaches this service's listeners to the registered map.
     * With merge set, the previous current map is merged into either map unless both are the same
     * object. The LOADED handler calls this again with merge true, so entries added to the
     * placeholder while loading are folded into whatever map is registered by then.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            // previous keeps the outgoing map so that, when merging, its entries are copied into
            // the new placeholder before it is registered.
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            if (merge && previous != null) currentCache.mergeFrom(previous);
            // Without this listener, status changes on the placeholder would not stamp
            // lastUpdateTime or be broadcast.
            currentCache.itemListener = cacheItemListener;
            AudioCacheService.registerCache(fileName, currentCache);
            // The load may be deferred, not started, if a save is in progress; see startLoader.
            startLoader(fileName);
        } else {
            // A map registered by the loader or by another service has no link back to this
            // service until these listeners are set. Without them its deletes and status changes
            // would go unreported.
            cache.deleteListener = deleteListener;
            cache.itemListener = cacheItemListener;

            if (merge) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }

        // Updated in both branches, and only after currentCache has been chosen, so the name and
        // the map always change together.
        currentFileName = fileName;
    }

    /**
     * If a different save is in progress, the name is only queued and nothing starts. The saver
     * receiver later calls back in with savingFileName already cleared. After a start, a queued
     * entry for the same name is cleared so it does not run twice.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                if (savingFileName != null && savingFileName.length() > 0) {
                    queuedFileName = fileName; // loaded once the save ends
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev341420.app396730.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    private void saveCurrentCache(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * Saves under currentFileName only when lastUpdateTime is later than lastSaveTime. With an
     * empty currentFileName, saveCache does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCurrentCache(currentFileName);
        }
    }

    /**
     * The set ignores duplicates, so the downloading broadcast can add a URI that download already
     * added.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager, so only
     * receivers in this process get it. It depends on localBroadcastManager, which onCreate
     * assigns.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when the set was dropped for being empty, or when uri is null.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called with the URI and the local path of the file that was removed.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent by download when a URI is already downloaded and its file still exists. No download job
     * is started in that case.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that report none.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries whatever identifier the caller passes: deleteListener and deleteCache pass the
     * URI, not a cache file name.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, lastUpdateTime 5000 and lastSaveTime 4000 gives true. Both start at 0, so a
     * fresh service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that holds this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Declared before currentCache because field initializers run in the order they appear. If it
     * were moved below, the map built for currentCache would receive null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                // The path is formatted into the localized message, and the URI goes out as FILE.
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, msg);
            }
        }
    };

    /**
     * Starts with no item listener, because cacheItemListener is initialized after this field;
     * onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * Each status change stamps lastUpdateTime, which makes hasUnsavedChanges true until the next
     * SAVED arrives. It then broadcasts the enum constant's name with the URI, and passes the
     * change to listener when one is set.
     */
    private AudioCacheListener cacheItemListener = new AudioCacheListener() {
        @Override
        public final void onItemStatusChanged(String uri, CacheItem.CacheItemState status) {
            lastUpdateTime = System.currentTimeMillis();

            // broadcast
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev341420.app396730.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev341420.app396730.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            // also to local listener, if available
            if (listener != null) {
                listener.onItemStatusChanged(uri, status);
            }
        }
    };

    /**
     * Assigned in onCreate. Broadcasting, the listeners and the receivers all depend on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Sets up the notification channel and registers the four local receivers. Each receiver is
     * guarded by a null check, so it is registered once per service instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get NotificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String audioManagerNotificationChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel audioManagerNotificationChannel = new NotificationChannel(
                    "audio_cache", audioManagerNotificationChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // Replaces a null map or the EMPTY_MAP sentinel with a fresh map, so the item listener
        // below is never attached to the shared sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        // Attached here rather than in the field initializer, because cacheItemListener does not
        // exist yet when currentCache is built.
        currentCache.itemListener = cacheItemListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("net.mivorio.dev341420.app396730.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileFilter);
        }

        if (saverReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast.SAVED");
            cacheFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast.CANCELLED");
            cacheFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, cacheFilter);
            // Initialized to empty here, not left null. The receivers compare against it with
            // equals and startLoader checks its length.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }

        // Receives results of AudioCacheUpdater jobs, which FileDownloaderReceiver starts for
        // downloads that belong to another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so no broadcast can change state during
     * teardown. The result of that save therefore never reaches this instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged runs below, so a save of the same name that is still in
            // progress does not cause this final save to be dropped.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentCache is still set; the lines after it clear the map.
        saveIfChanged();

        // The map may still be held in the static registry. Detaching both listeners stops it from
        // calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.itemListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Created once on the "audio_cache" channel. It is ongoing and alerts only once, so repeated
     * progress updates do not sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the text after the last '/' and checks '\' only when there is no '/'. For example,
     * "/a/b/song.mp3" gives "song.mp3", "c:\x\t.ogg" gives "t.ogg", "song.mp3" stays as it is, and
     * null gives "".
     */
    private static String getFileNameFromPath(String path) {
        String fileName = "";
        if (path != null) {
            int slashPos = path.lastIndexOf('/');
            if (slashPos < 0) slashPos = path.lastIndexOf('\\');
            if (slashPos >= 0) {
                fileName = path.substring(slashPos + 1);
            } else {
                fileName = path;
            }
        }
        return fileName;
    }

    /**
     * Handles action intents. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev341420.app396730.AudioCache.action.START")) {
            // do nothing here
        } else if (action.equals("net.mivorio.dev341420.app396730.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
            // A missing or empty name falls back to currentFileName. If both are empty, saveCache
            // or startLoader does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.ONLY_IF_CHANGED", false);
            // For example, with ONLY_IF_CHANGED true and lastUpdateTime not later than
            // lastSaveTime, no save starts; with the flag false, a save is always requested.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCurrentCache(fileName);
            }
        } else if (action.equals("net.mivorio.dev341420.app396730.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("net.mivorio.dev341420.app396730.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("net.mivorio.dev341420.app396730.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", false);
            // The PendingIntent is sent once the file is available, but only when AUTOPLAY is also
            // true.
            PendingIntent finalIntent = intent.getParcelableExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, finalIntent);
        } else if (action.equals("net.mivorio.dev341420.app396730.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
            deleteCache(uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /* Interface Methods */

    @Override
    public final void setCurrentFile(String fileName) {
        // The same name returns at once. If no name has been set before, switchCache merges, so
        // items added before any file was chosen are kept. Otherwise the outgoing map is saved
        // under its old name and the new one is switched in without merging.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // Registers the outgoing map explicitly, because saveCache skips registration when
                // a save of that name is already in progress.
                AudioCacheService.registerCache(currentFileName, currentCache);
                saveCurrentCache(currentFileName);
            }

            switchCache(fileName, false);
        }
    }

    @Override
    public final void mergeCache(String fileName) {
        // Skipped when an earlier load or merge flagged the name as not found, or when it is the
        // current name. Otherwise the loader runs with MERGE_AND_DELETE, and the loader receiver
        // folds the current map into the loaded one, adopts it and deletes the source file.
        if (fileName.length() > 0) {
            boolean notfound = false;

            // do we already know that it can't be loaded (not found)?
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notfound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev341420.app396730.extra.FILENAME", fileName);
                    intent.putExtra("net.mivorio.dev341420.app396730.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string once onDestroy has cleared the map.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final boolean download(String inputUri, boolean overwrite, boolean startWhenDone, PendingIntent finalIntent) {
        // Returns true when the file is already cached, when a download for the URI is already
        // pending, or when a new download was queued. Returns false when offline or when the URI
        // is null or empty.
        boolean success = false;

        // A second request for a pending URI reports success without starting another job or
        // counting another download.
        if (isPending(inputUri)) return true;

        if (currentCache != null && inputUri != null && inputUri.length() > 0) {
            // already downloaded?
            if (!overwrite && currentCache.isDownloaded(inputUri)) {
                String path = currentCache.getPath(inputUri);
                // If the item is marked downloaded but its file is gone, this falls through and
                // downloads it again.
                if (new File(path).exists()) {
                    currentCache.setStatus(inputUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(inputUri, path);
                    // The final intent fires here only when startWhenDone is set, which matches
                    // the AUTOPLAY check in the receiver.
                    if (startWhenDone && finalIntent != null) {
                        try {
                            finalIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                    return true;
                }
            }

            // check connectivity before attempting a download
            if (ConnectivityChecker.isConnected()) {
                // queue download
                currentCache.setStatus(inputUri, CacheItem.CacheItemState.QUEUED);

                // pre-generate file name
                File directory = new File(currentCache.getDirectory());
                // The result is not used; it is false both when the directory already exists and
                // when creation fails.
                directory.mkdirs();

                // The path is stored on the item before it is read back for TO_PATH. This way the
                // map and the downloader agree on where the file goes.
                String path = currentCache.createPath(inputUri);
                currentCache.setPath(inputUri, path);

                // queue download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", inputUri);
                intent.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", currentCache.getPath(inputUri));
                intent.putExtra("net.mivorio.dev341420.app396730.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", startWhenDone); // play when done

                // include current file name, to find cache item instance later
                intent.putExtra("net.mivorio.dev341420.app396730.extra.AUDIO_CACHE_FILENAME", currentFileName);

                // current timestamp
                intent.putExtra("net.mivorio.dev341420.app396730.extra.TIMESTAMP", System.currentTimeMillis());

                // also include callback sender
                if (finalIntent != null)
                    intent.putExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY_INTENT", finalIntent);

                // The downloader is always told not to overwrite, whatever overwrite was passed in
                // here.
                intent.putExtra("net.mivorio.dev341420.app396730.extra.OVERWRITE", false);

                // accept all content-types except html
                ArrayList<String> stopTypes = new ArrayList<>();
                stopTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev341420.app396730.extra.UNACCEPTABLE_MIME_TYPES", stopTypes);

                // queue download
                startService(intent);
                // Counts one active download and shows the shared progress notification for it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Added last, after the job and notification are set up. The DOWNLOADED, CANCELLED
                // and ERROR handlers remove it again.
                addPendingDownload(inputUri);

                success = true;
            } else {
                // currently offline
                success = false;
            }
        }

        return success;
    }

    @Override
    public final void cancelDownload(String inputUri) {
        // Only items in QUEUED or DOWNLOADING state are cancelled. The item's status changes
        // later, when FileDownloader answers with a CANCELLED broadcast.
        if (currentCache != null && inputUri != null && inputUri.length() > 0) {
            CacheItem.CacheItemState status =currentCache.getStatus(inputUri);
            if (status==CacheItem.CacheItemState.QUEUED ||
                    status== CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev341420.app396730.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", inputUri);
                intent.putExtra("net.mivorio.dev341420.app396730.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev341420.app396730.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean downloadFile(String inputUri) {
        // A plain download with no overwrite and no final intent.
        return download(inputUri, false, false, null);
    }

    @Override
    public final boolean deleteCache(String inputUri) {
        // Acts only while connected and only on downloaded items. It returns true before an
        // asynchronous delete has finished, and even when the stored path is empty. The outcome
        // arrives later as DELETED or ERROR.
        if (currentCache != null && inputUri != null && inputUri.length() > 0) {
            // check connectivity first
            if (ConnectivityChecker.isConnected()) {
                // already downloaded?
                if (currentCache.isDownloaded(inputUri)) {
                    // already downloaded;  remove file first
                    final String path = currentCache.getPath(inputUri);

                    // delete file if it still exists
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // delete asynchronously
                            FileDeleteTask tsk = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        // After a successful delete, the item is unpinned and set
                                        // back to READY, as if it had never been downloaded.
                                        currentCache.setPinned(inputUri, false);
                                        currentCache.setStatus(inputUri, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(inputUri, path);
                                    } else {
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(inputUri, msg);
                                    }
                                }
                            });
                            tsk.execute(path);
                        } else {
                            // The file is already gone, so the item is reset directly and no
                            // DELETED broadcast is sent.
                            currentCache.setPinned(inputUri, false);
                            currentCache.setStatus(inputUri, CacheItem.CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    // CacheItem

    @Override
    public final void setItemSize(String uri, int size) {
        // Like the other item accessors below, this delegates to the current map and does nothing
        // after onDestroy. Each status change made through it also reaches cacheItemListener.
        if (currentCache != null) {
            currentCache.setSize(uri, size);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheItemState status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheItemState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(uri, size, status);
        }
    }

    @Override
    public final void setItemPinned(String uri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(uri, pinned);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            // Returns CacheItem.empty() rather than null when there is no map, so callers need not
            // check for null.
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    /**
     * Full path of a cached file, from its file name relative to the cache directory.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    @Override
    public final String getFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    /**
     * Handles every FileDownloader broadcast. An event is handled when it is tagged with the
     * current file name, or when the current map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only inspect notifications regarding files that
            // belong to the current audiocache file

            String fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started under "a" and finishing after a switch to "b" is not
            // current. It is still handled if b's map holds the URI, and a DOWNLOADED event also
            // starts the updater for "a".
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("net.mivorio.dev341420.app396730.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String inputUri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
                if (inputUri != null && inputUri.length() > 0) {

                    if (isCurrent || currentCache.hasItem(inputUri)) {
                        String outputPath = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.TO_PATH");

                        // update download status
                        AudioCacheService.this.currentCache.setStatus(inputUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Only the set changes here; activeDownloads is not incremented. The clamp
                        // at zero below keeps later decrements from going negative.
                        addPendingDownload(inputUri);

                        Intent msg = new Intent();
                        msg.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.DOWNLOADING");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", inputUri);
                        msg.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", outputPath);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String inputUri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
                if (inputUri != null && inputUri.length() > 0) {

                    if (isCurrent || currentCache.hasItem(inputUri)) {
                        String outputPath = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.TO_PATH");

                        // Pinned before the status changes to DOWNLOADED. The status change stamps
                        // lastUpdateTime and broadcasts STATUS_CHANGE.
                        AudioCacheService.this.currentCache.setPinned(inputUri, true);

                        // update download status
                        AudioCacheService.this.currentCache.setStatus(inputUri, CacheItem.CacheItemState.DOWNLOADED);

                        // play now?
                        if (intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", false)) {
                            PendingIntent finalIntent = intent.getParcelableExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY_INTENT");
                            if (finalIntent != null) {
                                try {
                                    finalIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because isPending would
                        // return false afterwards.
                        boolean release = (isCurrent || isPending(inputUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(inputUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(inputUri, outputPath);

                        // When the last active download ends, the counter is reset to 0, pending
                        // changes are saved, and the notification is removed along with foreground
                        // state.
                        if (release) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // clear notification
                            }
                        }
                    }

                    // when download doesn't belong to the current cache, update the saved
                    // cache file instead
                    if (!isCurrent) {
                        String outputPath = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                inputUri != null && !inputUri.isEmpty() &&
                                outputPath != null && !outputPath.isEmpty()) {
                            Intent updateIntent = new Intent("net.mivorio.dev341420.app396730.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the file name, KEY and PATH for the
                            // updater.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("net.mivorio.dev341420.app396730.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("net.mivorio.dev341420.app396730.extra.KEY", inputUri);
                            updateIntent.putExtra("net.mivorio.dev341420.app396730.extra.PATH", outputPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String inputUri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
                if (inputUri != null && inputUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(inputUri)) {
                        long progress = intent.getLongExtra("net.mivorio.dev341420.app396730.extra.PROGRESS_BYTES", 0);
                        // Both values default to 0 when the extra is missing. For example,
                        // 2,500,000 of 10,000,000 bytes shows a quarter-full bar.
                        long max = intent.getLongExtra("net.mivorio.dev341420.app396730.extra.TOTAL_BYTES", 0);
                        Notification notification;

                        String outputPath = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.TO_PATH");
                        String displayName = outputPath != null ? getFileNameFromPath(outputPath) : "";

                        notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) max, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification's
                        // text and bar are updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String inputUri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
                if (inputUri != null && inputUri.length() > 0) {

                    if (isCurrent || currentCache.hasItem(inputUri)) {
                        // Marks the item CANCELLED. The download ends only for current or pending
                        // downloads, so bookkeeping runs only for those.
                        AudioCacheService.this.currentCache.setStatus(inputUri, CacheItem.CacheItemState.CANCELLED);

                        if (isCurrent || isPending(inputUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(inputUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // clear notification
                            }
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.FileDownloader.broadcast.ERROR".equals(action)) {
                String inputUri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");

                if (inputUri != null && inputUri.length() > 0) {
                    if (isCurrent ||
                            currentCache.hasItem(inputUri)) {

                        // track download status
                        AudioCacheService.this.currentCache.setStatus(inputUri, CacheItem.CacheItemState.ERROR);

                        // forward error message, if received
                        String msg = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.ERROR_MESSAGE");
                        // A received message is forwarded in the FILE extra of the ERROR
                        // broadcast. Without one, broadcastError sends an empty FILE.
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev341420.app396730.extra.FILE", msg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(inputUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(inputUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // clear notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of updater jobs started by FileDownloaderReceiver. SAVED may fire the final
     * intent and always broadcasts DOWNLOADED. All three results end the download's bookkeeping
     * when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.PATH");

                    if (intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY", false)) {
                        PendingIntent finalIntent = intent.getParcelableExtra("net.mivorio.dev341420.app396730.extra.AUTOPLAY_INTENT");
                        if (finalIntent != null) {
                            try {
                                finalIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // isPending returning true also means pendingDownloads is non-null here.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // clear notification
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // clear notification
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // clear notification
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to saver broadcasts whose name matches savingFileName. SAVED stamps lastSaveTime
     * and forwards a SAVED broadcast. All three results then clear savingFileName and start any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    // forward broadcast
                    Intent msg = new Intent();
                    msg.setAction("net.mivorio.dev341420.app396730.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("net.mivorio.dev341420.app396730.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(msg);

                    // Cleared before startLoader runs below, because startLoader would queue the
                    // name again while a save is still marked as running.
                    savingFileName = "";

                    // anything queued to load?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        // startLoader already clears a matching queued name after starting. This
                        // also clears the name when the load was skipped because it was already
                        // loading.
                        queuedFileName = "";
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // anything queued to load?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // anything queued to load?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE load folds the current map into the loaded one. A
     * normal load adopts the loaded map only if its name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        boolean merged = false;

                        // Merges only a file other than the current one, and only if the loader
                        // registered a map for it.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap mergeCache = AudioCacheService.getCache(fileName);
                            if (mergeCache != null) {
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.itemListener = cacheItemListener;

                                // Entries of the current map are copied into the loaded map, and
                                // that map then becomes current. The two maps are never merged
                                // into themselves.
                                if (mergeCache != currentCache) {
                                    if (currentCache != null) {
                                        mergeCache.mergeFrom(currentCache);
                                    }
                                }

                                currentCache = mergeCache;

                                // register the merged cache under the current file name
                                AudioCacheService.registerCache(currentFileName, currentCache);

                                // delete if exists
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask tsk = new FileDeleteTask(new AudioCacheService_MergedFileDeleteCallback(AudioCacheService.this, path));
                                    tsk.execute(path);
                                }

                                // mark as not found so it won't load next time
                                markNotFound(AudioCacheService.this, fileName);

                                // remove refs to newly merged cache
                                if (cacheMaps != null) {
                                    // Drops the merged source from the registry; its map now lives
                                    // on under the current name.
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping the time marks the merged result as unsaved, so the next
                            // saveIfChanged writes it out.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a name that is no longer current is ignored here, and
                        // loadingFileName keeps that name.
                        if (fileName.equals(currentFileName)) {
                            // Picks up the map the loader registered under this name and keeps
                            // entries that were added to the placeholder meanwhile.
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // For a merge, only the not-found flag is written, so mergeCache stops retrying. For a
            // normal load of the name in progress, an ERROR broadcast goes out and the load counts
            // as finished.
            if ("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");

                // when merging, only mark as not found
                if (intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");

                // when merging, ignore errors
                if (!intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}

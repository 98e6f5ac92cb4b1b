/*
 * Records that an audio item has finished downloading. A worker-thread handler loads a cache map
 * from a named file, then marks one key's entry with its path, pinned and DOWNLOADED. It saves the
 * map back and reports SAVED, CANCELLED or ERROR as local broadcasts that carry the request's
 * extras. On Android O and later, each non-null start request puts the service in the foreground,
 * and isForeground tells later code to remove it. The volatile task field is shared between the
 * worker and onStartCommand on the main thread, so a CANCEL request can signal the load or save in
 * progress and stop the service.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Cancel signal for the load or save in progress, or null between steps. It is volatile
     * because onHandleIntent writes it on the worker thread while onStartCommand reads it on the
     * main thread.
     */
    private volatile CacheTask task;
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once startForeground has run; each exit path checks it so stopForeground runs only when
     * needed and the notification is removed.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can match the CANCELLED broadcast to the request
     * they sent; a null request gives a broadcast with no extras.
     */
    private void broadcastCancelled(Intent intent) {
        Intent intent_response = new Intent();
        intent_response.setAction("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.CANCELLED");
        intent_response.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intent_response.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(intent_response);
    }

    /**
     * Same shape as broadcastCancelled with the ERROR action; used for missing extras and for an
     * IOException from load or save.
     */
    private void broadcastError(Intent intent) {
        Intent intent_response = new Intent();
        intent_response.setAction("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.ERROR");
        intent_response.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intent_response.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(intent_response);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and both broadcast helpers use it without a null
        // check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and onStartCommand posts to this channel
        // only on the same versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals a load or save still running when the service is torn down, for example after a
        // CANCEL request has called stopSelf.
        if(task != null) {
            task.cancel();
            task = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev341420.app396730.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.AUDIO_CACHE_FILENAME");
                // The three extras are checked in order; the first missing or empty one ends the
                // request with an ERROR broadcast before anything is loaded or saved.
                if (filename == null || filename.length() <= 0){
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String key = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.KEY");
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String path = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                boolean error = false;
                // A new map for each request, so the file written later holds what this load read
                // plus this key's update.
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                // Published before load starts so a CANCEL handled on the main thread can signal
                // it.
                task = new CancelSignal();
                // A FileNotFoundException leaves error false, so the update and save below still
                // run on whatever the map holds; any other IOException ends the request with
                // ERROR.
                try {
                    audioCacheMap.load(this, filename, task);
                    // A signal found cancelled after load returns means CANCELLED is broadcast and
                    // the save is skipped.
                    if (task != null && task.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        error = true;
                    } else
                        task = null;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    error = true;
                    task = null;
                }
                if (!error) {
                    // For key k and path p, the entry ends up with path p, pinned true and status
                    // DOWNLOADED before it is written.
                    audioCacheMap.setPath(key, path);
                    audioCacheMap.setPinned(key, true);
                    audioCacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                    if (filename == null || filename.length() <= 0) {
                        broadcastError(intent);
                        error = true;
                    } else {
                        // A separate signal for the save, so a CANCEL that arrives during writing
                        // is seen by the check after save returns.
                        task = new CancelSignal();
                        try {
                            audioCacheMap.save(this, filename, task);
                            if (task.isCancelled()) {
                                broadcastCancelled(intent);
                                error = true;
                            } else {
                                task = null;
                                // SAVED also carries the request's extras, so a listener can read
                                // back which key and path were stored.
                                Intent intent_response = new Intent();
                                intent_response.setAction("net.mivorio.dev341420.app396730.AudioCacheUpdater.broadcast.SAVED");
                                intent_response.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null)
                                    intent_response.putExtras(intent.getExtras());
                                broadcastManager.sendBroadcast(intent_response);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            broadcastError(intent);
                            error = true;
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app396730.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // Reached after the CANCEL action, unknown actions, a null intent and every non-returning
        // path, so the notification from onStartCommand does not outlive the work.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * The system calls this to perform work for each
     * {@link #startService(Intent)} call.
     *
     * @param intent  The original Intent delivered to {@link
     *                Context#startService(Intent)}.
     * @param flags   Additional data about this start request.  Currently either
     *                0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start.  Use with {@link #stopSelfResult(int)}.
     * @see #onBind
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the notification is shown before
        // the worker starts.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory("service")
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);
                Notification notification = builder.build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            // CANCEL is handled here because the worker may still be busy with an earlier request;
            // task is read once into running so a concurrent reset to null cannot occur between
            // the check and cancel().
            if (action != null && action.equals("net.mivorio.dev341420.app396730.AudioCacheUpdater.action.CANCEL")) {
                CacheTask running = task;
                if (running != null)
                    running.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The intent is still queued, so a CANCEL also reaches onHandleIntent, which takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

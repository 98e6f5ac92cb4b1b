/*
 * Foreground worker that writes a cache map held by AudioCacheService back to its file. On Android
 * O and later each start posts a quiet notification while the request waits and runs, and the
 * notification is removed once that request is handled.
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

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file and replies SAVED,
 * CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The channel created in onCreate and used by the saving notification.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void reply(String result, Intent request) {
        Intent intent = new Intent("net.mivorio.dev341420.app396730.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O; this one is low importance, silent and hidden on the
        // lock screen because it only reports background saving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted as each start arrives, before the request waits in the queue; a null intent posts
        // nothing.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory("service")
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false);
            startForeground(R.id.audio_cache_save_notification, builder.build());
        }
        // Queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (task != null) task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
        // Only a map registered under that name can be saved; with none, the reply is ERROR and
        // the file is left untouched.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            reply("ERROR", intent);
        } else {
            task = new CancelSignal();
            try {
                map.save(this, fileName, task);
                // A cancelled save keeps the previous file and is reported as CANCELLED instead of
                // SAVED.
                reply(task.isCancelled() ? "CANCELLED" : "SAVED", intent);
            } catch (IOException e) {
                e.printStackTrace();
                reply("ERROR", intent);
            }
            task = null;
        }
        // Runs for every request, including the ERROR paths, so the notification never outlives
        // its request.
        stopForeground(true);
    }
}

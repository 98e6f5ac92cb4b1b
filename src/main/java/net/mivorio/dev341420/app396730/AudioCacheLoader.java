/*
 * Worker service that reads a saved cache map on IntentService's background thread and makes it
 * available through AudioCacheService. Each request builds a fresh map, loads it under a new
 * cancel signal, and registers it only when the load ran to the end.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map file, registers the map with AudioCacheService under its file name and
 * replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (FILENAME,
 * MERGE_AND_DELETE). Requests run one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The cancel signal of the request in progress, null between requests; onDestroy uses it to
     * stop a running load.
     */
    private CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void reply(String result, Intent request) {
        Intent intent = new Intent("net.mivorio.dev341420.app396730.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (task != null) task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FILENAME");
        // Default capacity and no delete listener, so entries evicted while loading have their
        // files deleted with no callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        task = new CancelSignal();
        try {
            map.load(this, fileName, task);
            // A cancelled load may have read only some records, so the partial map is dropped
            // instead of registered.
            if (task.isCancelled()) {
                reply("CANCELLED", intent);
            } else {
                AudioCacheService.registerCache(fileName, map);
                reply("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; a missing file is an expected
            // outcome and is not logged.
            reply("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
        task = null;
    }
}

/*
 * Stores the application context once at start-up, before any activity or service is created, in a
 * static field the helpers read.
 */
package net.mivorio.dev341420.app396730;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the helpers that take no Context (ConnectivityChecker,
 * DeviceState, AudioCacheMap).
 */
public class MivorioApplication extends Application {
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}

/*
 * Asks the system ConnectivityManager through MivorioApplication.appContext, so it only works once
 * the Application's onCreate has set that context.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the application context.
 */
public class ConnectivityChecker {
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}

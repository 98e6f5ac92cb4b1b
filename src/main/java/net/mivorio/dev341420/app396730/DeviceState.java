/*
 * Storage counts as available only when external storage is mounted read-write; network
 * availability is whatever ConnectivityChecker reports.
 */
package net.mivorio.dev341420.app396730;

import android.os.Environment;

/**
 * Whether the audio cache's storage and the network can be used now.
 */
public class DeviceState {
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable() {
        return ConnectivityChecker.isConnected();
    }
}

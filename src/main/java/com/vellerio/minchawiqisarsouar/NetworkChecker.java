/*
 * Static queries on the active network and on the external storage state; all network queries read
 * the one shared context.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and external storage can be used. The app gives it its context where it
 * starts, in AudioCacheService.onCreate.
 */
public class NetworkChecker {
    /**
     * Until it is set, every network query returns false.
     */
    static Context context;

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        // This only asks whether a connection is possible; isOnline requires an established
        // connection.
        return network != null && network.isAvailable();
    }

    public static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        // Any connected network other than Wi-Fi, such as mobile data, gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isExternalStorageAvailable() {
        // True only for read-write mounted storage; a read-only mount has its own state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

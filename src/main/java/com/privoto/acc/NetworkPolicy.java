/*
 * Answers whether storage and the network allow cache work, using a ConnectivityManager that init
 * stores in a static field. Until init runs, isAvailable and isPrefetchAllowed report false,
 * because a null manager counts as no network. isWifi reads only the storage state and needs no
 * init.
 */
package com.privoto.acc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the audio cache may use its files, download and delete. init is called by the cache service
 * and the screens.
 */
final class NetworkPolicy
{
    private static ConnectivityManager connectivity;

    static void init(Context context)
    {
        // Taken from the application context, so the static field refers to no screen or service.
        connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Whether the cached files can be used now: the storage that holds them is mounted.
     */
    static boolean isWifi()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Whether queued tracks may download by themselves: only on an unmetered network.
     */
    static boolean isPrefetchAllowed()
    {
        // isAvailable is checked first, and when it is false connectivity is never touched, so a
        // missing init cannot fail here.
        return isAvailable() && !connectivity.isActiveNetworkMetered();
    }

    /**
     * Whether the cache may download and delete now: a network is connected.
     */
    static boolean isAvailable()
    {
        NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

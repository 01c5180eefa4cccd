package com.mivorio.dev137436.app443479;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity service whether the app is online, and whether the
 * network is one that downloads may use: an unmetered one.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isAcceptableNetwork() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}

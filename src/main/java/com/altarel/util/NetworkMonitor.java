package com.altarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altarel.IMP.ui.application.AppState;

/**
 * Answers whether a network is up, and over what, from the ConnectivityManager of the application that
 * AppState holds.
 */
public final class NetworkMonitor {

    private static final NetworkMonitor instance = new NetworkMonitor();

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while a network is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or "NONE".
     */
    public String getBearer() {
        NetworkInfo info = activeNetwork();
        return info == null ? "NONE" : info.getTypeName();
    }
}

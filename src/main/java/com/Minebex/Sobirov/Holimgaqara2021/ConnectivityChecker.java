/*
 * Tracks whether the device has an active, connected network. The state is updated on every
 * broadcast this receiver gets and can be read from any thread through isConnected.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the device's network state through CONNECTIVITY_CHANGE broadcasts. Until the first one
 * arrives the device counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so every broadcast delivered here reads the network
        // state again.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        connected = info != null && info.isConnected();
    }
}

package com.jalreno.carinsurance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from the running application's ConnectivityManager.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    /** True when the active network is connected. */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is connected or connecting. */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo activeNetwork() {
        try {
            // The callers hold no Context: the running application is the process's own.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

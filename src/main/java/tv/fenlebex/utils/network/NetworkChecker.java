/*
 * Reports online when the connectivity service has an active network that is connected or still
 * connecting.
 */
package tv.fenlebex.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkChecker {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null info and so false; a connection still being set up already
        // counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}

/*
 * Reports whether the active network is connected, using ConnectivityManager; a missing service or
 * no active network gives false.
 */
package com.vallalor.tti.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (info != null && info.isConnectedOrConnecting() && info != null && info.isConnected()) {
            // Mobile and wifi networks must be fully CONNECTED; any other connected type, such as
            // ethernet, returns true at once.
            if (info != null && (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI)) {
                return info.getState() == NetworkInfo.State.CONNECTED && info.getState() != NetworkInfo.State.CONNECTING;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}

/*
 * Relays each broadcast it receives as a new broadcast with action nc on the same context,
 * carrying none of the original's extras.
 */
package com.vallalor.tti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    public NetworkReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("nc"));
    }
}

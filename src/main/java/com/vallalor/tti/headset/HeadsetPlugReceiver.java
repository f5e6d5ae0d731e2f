/*
 * Turns the system headset plug broadcast into one of the app's own broadcasts. It reads the plug
 * state, microphone flag and device name from the incoming intent and sends them again under the
 * action com.vallalor.tti.utils.HEADSET, with the extras plugged, micAvailable and name.
 */
package com.vallalor.tti.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
* Receives an event of the headset being plugged in or out and rebroadcasts it within the app.
*/
public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = "New Intent:" + intent;
        if (!intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            return;

        // A missing extra reads as -1, so only an explicit 1 counts as plugged in or as having a
        // microphone.
        boolean plugged = intent.getIntExtra("state", -1) == 1;
        boolean micAvailable = intent.getIntExtra("microphone", -1) == 1;
        String name = intent.getStringExtra("name");

        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("plugged", plugged);
        broadcastIntent.putExtra("micAvailable", micAvailable);
        broadcastIntent.putExtra("name", name);
        broadcastIntent.setAction("com.vallalor.tti.utils.HEADSET");
        context.sendBroadcast(broadcastIntent);
    }
}

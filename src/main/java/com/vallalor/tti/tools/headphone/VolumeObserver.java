/*
 * Watches content changes and, when the music-stream volume differs from the last value seen,
 * posts a Message with what 1 and the new volume in arg1 to the handler given at construction.
 * That same handler also dispatches onChange. A reading equal to the last value sends nothing.
 */
package com.vallalor.tti.tools.headphone;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

public class VolumeObserver extends ContentObserver {

    Context context;
    Handler handler;
    int lastVolume;

    public VolumeObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.handler = handler;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    private void notifyVolume(int volume) {
        Message message = new Message();
        message.arg1 = volume;
        message.what = 1;
        this.handler.sendMessage(message);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Either sign of delta means a change, and both branches store the new value and notify,
        // so 5 to 3 and 3 to 5 each post one message.
        int delta = this.lastVolume - currentVolume;

        if (delta > 0) {
            this.lastVolume = currentVolume;
            notifyVolume(currentVolume);

        } else if (delta < 0) {
            this.lastVolume = currentVolume;
            notifyVolume(currentVolume);
        }

    }
}

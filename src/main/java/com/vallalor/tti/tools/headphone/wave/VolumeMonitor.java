/*
 * Content observer that reads the music-stream volume on each change notification and passes it to
 * an optional VolumeListener through the handler given at construction.
 */
package com.vallalor.tti.tools.headphone.wave;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeMonitor extends ContentObserver {
    Context context;
    int lastVolume;
    VolumeListener listener;

    public VolumeMonitor(Context context, Handler handler) {
        super(handler);
        this.context = context;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);


    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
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

        int delta = this.lastVolume - currentVolume;
        // This call runs on every notification, before the delta check, so the listener also sees
        // repeats of an unchanged volume.
        if (listener != null) {
            listener.onVolumeChanged(currentVolume);
        }

        // Both branches store the new reading; when delta is 0 the stored value already equals it.
        if (delta > 0) {
            this.lastVolume = currentVolume;


        } else if (delta < 0) {
            this.lastVolume = currentVolume;

        }
    }
}

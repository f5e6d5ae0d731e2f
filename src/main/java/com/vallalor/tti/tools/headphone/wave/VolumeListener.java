/*
 * Receives the current music-stream volume each time VolumeMonitor handles a change notification.
 */
package com.vallalor.tti.tools.headphone.wave;

public interface VolumeListener {
    public void onVolumeChanged(int volume);

}

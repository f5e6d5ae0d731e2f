// Stands in for the phone's microphone under Robolectric (through ShadowAudioRecord): it hears a
// 441 Hz square-wave tone whose samples are +-amplitude (1000 is 60 dB, 0 is silence), 44100
// samples to a second of Robolectric's clock, so each read returns the sound of the clock time
// that passed since the one before (at most what the read asks for; nothing, after about 20 ms of
// waiting, while the clock stands still).
package com.vallalor.tti.run;

import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private static final int RATE = 44100;
    private volatile int amplitude;
    private long heard = -1;

    private Microphone(int amplitude) {
        this.amplitude = amplitude;
    }

    /** The phone's microphone from now on hears a tone of this amplitude. */
    public static Microphone hearing(int amplitude) {
        Microphone microphone = new Microphone(amplitude);
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        long now = 0;
        for (int wait = 0; wait < 10; wait++) {
            now = SystemClock.uptimeMillis() * RATE / 1000;
            if (heard < 0) heard = now;
            if (now > heard) break;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        // Blocking is ignored: reads may return fewer samples than asked, unlike AudioRecord's
        // blocking reads.
        int count = (int) Math.min(size, now - heard);
        for (int i = 0; i < count; i++) {
            data[offset + i] = (short) ((heard + i) / 50 % 2 == 0 ? amplitude : -amplitude);
        }
        heard += count;
        return count;
    }
}

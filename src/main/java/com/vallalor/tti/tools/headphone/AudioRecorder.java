/*
 * Captures mono 16-bit PCM from the microphone on a background thread and hands each block of
 * samples to an AudioDataListener. startRecording starts a thread that runs recordLoop. The loop
 * keeps reading while the volatile recording flag is set and its own thread is still recordThread.
 * stopRecording only clears the flag, and the loop then stops and releases the AudioRecord on its
 * own thread.
 */
package com.vallalor.tti.tools.headphone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder {

    /**
     * These are shared by every instance and read only when recordLoop starts, so a change applies
     * only to sessions started afterwards.
     */
    public static int sampleRate = 44100;
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    public interface AudioDataListener {
        public void onAudioData(short[] data, int length);
    }

    private final AudioDataListener listener;
    /**
     * Volatile because start/stopRecording write it while the record thread polls it on each pass
     * of the loop.
     */
    private volatile boolean recording = false;
    private Thread recordThread;

    public AudioRecorder(AudioDataListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Each call starts a new thread. The loop runs until the flag is cleared, a read fails or a
     * later call starts another thread.
     */
    public synchronized void startRecording() {
        recordThread = new Thread(recordLoop);
        recording = true;
        recordThread.start();
    }

    public synchronized void stopRecording() {
        recording = false;
    }

    Runnable recordLoop = new Runnable() {
        @Override
        public void run() {
            AudioRecord audioRecord = null;
            try {
                int minBufferSize = AudioRecord.getMinBufferSize(
                        sampleRate, channelConfig, audioFormat);
                // getMinBufferSize counts bytes, so half of it in shorts fills the same number of
                // bytes; for example, 3584 bytes gives a 1792-sample read buffer.
                int buffSize = minBufferSize / 2;

                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, channelConfig, audioFormat, minBufferSize);


                short[] audioData = new short[buffSize];

                // An uninitialized recorder (no permission, microphone busy) cannot start.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    return;
                }
                audioRecord.startRecording();
                // Checking the thread identity lets a newer startRecording end this loop without
                // clearing the flag that the new session needs.
                while (recording && recordThread == Thread.currentThread()) {
                    int readSize = audioRecord.read(audioData, 0, audioData.length);
                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == AudioRecord.ERROR_BAD_VALUE) {
                        break;
                    }
                    if (listener != null) {
                        // The same array is refilled on the next pass, so the listener must copy
                        // any samples it keeps; readSize, not data.length, gives the valid count.
                        listener.onAudioData(audioData, readSize);
                    }
                }
            } finally {
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                    }
                }
                // Resets the flag even after an error exit, so isRecording() reports false, unless
                // a later session already runs.
                synchronized (AudioRecorder.this) {
                    if (recordThread == Thread.currentThread()) {
                        recording = false;
                    }
                }
            }
        }
    };
}

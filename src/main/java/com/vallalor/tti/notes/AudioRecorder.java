/*
 * Wraps one MediaRecorder and one MediaPlayer for note audio, with the public busy flag set while
 * either is in use. startRecording is paired with stopRecording and play with stopPlaying, since
 * busy is cleared only by those stop calls or a failed start.
 */
package com.vallalor.tti.notes;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private MediaRecorder recorder = null;
    private MediaPlayer player;
    public boolean busy = false;

    /**
     * Opens the file only to read its length. Milliseconds are rounded to whole seconds and capped
     * at 120, so 61,499 ms gives 61 and 150,000 ms gives 120. A file MediaPlayer cannot open gives
     * 0.
     */
    public int getDurationSeconds(Context context, String filePath) {
        int result = 0;
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(filePath));
        if (mediaPlayer != null) {
            result = Math.round(mediaPlayer.getDuration() / 1000.0f);
            mediaPlayer.release();
            if (result > 120) {
                result = 120;
            }
        }
        return result;
    }

    public void play(String filePath) {
        busy = true;
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.start();
        } catch (IOException e) {

        }
    }

    /**
     * Returns false, with nothing recording and busy cleared, when the recorder cannot be prepared.
     */
    public boolean startRecording(String filePath) {
        busy = true;
        File audio = new File(filePath);
        try {
            // A failure to create the file is only logged, and setup goes on.
            audio.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // MediaRecorder needs this order: audio source before output format, then output file and
        // encoder, all before prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            audio.delete();
            busy = false;
            return false;
        }
        recorder.start();
        return true;
    }

    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        busy = false;
    }

    public void stopRecording() {
        // Needs a recorder from a successful startRecording; after a failed start the field is
        // null.
        recorder.stop();
        recorder.release(); // you must call this method when you are done
        recorder = null;
        busy = false;
    }
}

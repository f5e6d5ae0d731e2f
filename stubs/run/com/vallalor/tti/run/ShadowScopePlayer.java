// Stands in for the inspection scope's native player (the FFmpeg-backed library behind the native
// methods of InspectionScopeActivity, which is not part of this project) under Robolectric, as the
// shadow of that activity. setUrl takes the camera's rtsp address. playStreaming, while a scope
// (ScopeServer) is on at that address, draws a frame into the app's bitmap every 40 ms (a colour
// that shifts from frame to frame, with a bar moving along the bottom) and tells the app of each
// new frame through its updateUI, as the native player does, until stopStreaming. startRecording
// writes each frame from then on into the file it is given (as JPEG images one after another, a
// motion-JPEG stream rather than MP4) until stopRecording closes it.
package com.vallalor.tti.run;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.vallalor.tti.tools.inspectionscope.InspectionScopeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(InspectionScopeActivity.class)
public class ShadowScopePlayer extends ShadowActivity {

    private static final Set<ShadowScopePlayer> streaming = ConcurrentHashMap.newKeySet();

    @RealObject
    private InspectionScopeActivity activity;
    private volatile String url;
    private volatile boolean playing;
    private Bitmap frame;
    private OutputStream recording;

    @Implementation
    protected void setUrl(String url) {
        this.url = url;
    }

    /** Blocks, like the native call, for as long as the stream plays. */
    @Implementation
    protected void playStreaming(Bitmap bitmap) {
        if (!("rtsp://" + ScopeServer.address()).equals(url)) return; // no camera answers there
        playing = true;
        streaming.add(this);
        Canvas canvas = new Canvas(bitmap);
        Paint bar = new Paint();
        bar.setColor(Color.WHITE);
        for (int n = 0; playing; n++) {
            synchronized (this) {
                bitmap.eraseColor(Color.HSVToColor(new float[] {(n * 12) % 360, 0.8f, 0.5f}));
                int x = (n * 16) % bitmap.getWidth();
                canvas.drawRect(x, bitmap.getHeight() - 40, x + 40, bitmap.getHeight() - 10, bar);
                frame = bitmap;
                record();
            }
            ReflectionHelpers.callInstanceMethod(activity, "updateUI");
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                break;
            }
        }
        streaming.remove(this);
    }

    @Implementation
    protected void stopStreaming() {
        playing = false;
    }

    @Implementation
    protected synchronized int startRecording(String file) {
        try {
            recording = new FileOutputStream(file);
            record();
            return 0;
        } catch (IOException e) {
            recording = null;
            return -1;
        }
    }

    @Implementation
    protected synchronized void stopRecording() {
        if (recording == null) return;
        try {
            recording.close();
        } catch (IOException ignored) {
        }
        recording = null;
    }

    /** True between startRecording and stopRecording. */
    public synchronized boolean isRecording() {
        return recording != null;
    }

    private void record() {
        if (recording != null && frame != null) frame.compress(Bitmap.CompressFormat.JPEG, 80, recording);
    }

    /** A scope left streaming by a run stops with it. */
    @Resetter
    public static void stopAll() {
        for (ShadowScopePlayer player : streaming) {
            player.playing = false;
            player.stopRecording();
        }
        streaming.clear();
    }
}

// Stands in for a physical headset-jack tool (laser distance measure, laser pointer, laser level,
// IR thermometer, moisture meter, stud finder; the inspection scope and headphones send their
// mode too) plugged into the phone under Robolectric: the wired headset is on and the headset plug
// broadcast is sent; while the phone plays identify_audio the tool sends IDENTIFY frames carrying
// its mode, while an x_*ms_audiofile tone plays it sends READ frames (channel 0, value in bits
// 11-30, status in bits 31-35), and the laser pointer answers any tone with a 2200 Hz tone. The
// sound is encoded in the format WaveformDecoder's header comment defines and reaches the app
// through Robolectric's AudioRecord, paced by Robolectric's clock (half a second of clock gives
// half a second of sound), so the app's own AudioConnection -> WaveformDecoder -> ProtocolDecoder
// path does the decoding. MediaPlayer.create prepares at once under Robolectric; as on a phone,
// the prepared listener the app sets afterwards is then called from the main looper.
package com.vallalor.tti.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToolStandIn {

    private static final int RATE = 44100;
    private static final int BIT = RATE / 200;
    private static final int GAP = RATE / 25;
    // A day: a looping tone never wraps in a run (Robolectric's looping player doubles its queued
    // events at each wrap).
    private static final int TONE_MS = 24 * 60 * 60 * 1000;
    private static volatile ToolStandIn current;

    private final ToolType tool;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Ear> ears = new CopyOnWriteArrayList<>();
    private volatile boolean plugged = true;
    private volatile int value;
    private volatile int status;

    private ToolStandIn(ToolType tool) {
        this.tool = tool;
    }

    /** A tool in the jack; the user has allowed the microphone. */
    public static ToolStandIn plug(ToolType tool) {
        ToolStandIn standIn = new ToolStandIn(tool);
        current = standIn;
        shadowOf(standIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            standIn.players.add(shadow);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shadow.getState() == ShadowMediaPlayer.State.PREPARED) shadow.invokePreparedListener();
            });
        });
        ShadowAudioRecord.setSourceProvider(record -> standIn.earOf(record));
        standIn.jack(true);
        return standIn;
    }

    /** Plugged, but nothing answers. */
    public static ToolStandIn silent() {
        return plug(ToolType.NONE);
    }

    /** The stand-in plugged last (the one StartApp.openTool plugged), or null. */
    public static ToolStandIn current() {
        return current;
    }

    public ToolStandIn value(int raw) {
        value = raw;
        return this;
    }

    public ToolStandIn status(int status) {
        this.status = status;
        return this;
    }

    /** True when the phone has released every player the app made for the tool's tones. */
    public boolean playersReleased() {
        for (ShadowMediaPlayer player : players) {
            if (player.getState() != ShadowMediaPlayer.State.END) return false;
        }
        return true;
    }

    public void unplug() {
        plugged = false;
        jack(false);
    }

    private void jack(boolean in) {
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(in);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0)
                .putExtra("microphone", 1).putExtra("name", "PhoneWorks " + tool));
        ShadowLooper.idleMainLooper();
    }

    /** True when every recording going on has heard the sound up to the clock's present. */
    static boolean caughtUp() {
        ToolStandIn standIn = current;
        if (standIn == null) return true;
        long now = SystemClock.uptimeMillis() * RATE / 1000;
        for (Ear ear : standIn.ears) {
            if (ear.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && ear.pos < now) return false;
        }
        return true;
    }

    private synchronized Ear earOf(AudioRecord record) {
        for (Ear ear : ears) if (ear.record == record) return ear;
        ears.removeIf(ear -> ear.record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING);
        Ear ear = new Ear(record);
        ears.add(ear);
        return ear;
    }

    /** The tone the phone plays now: its raw resource id, or 0. */
    private int tonePlaying() {
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) return player.getSourceResId();
        }
        return 0;
    }

    /** What the tool sends now: the bits of a frame, "tone", or null for silence. */
    private String answer() {
        int tone = tonePlaying();
        if (!plugged || tone == 0 || tool == ToolType.NONE) return null;
        if (tool == ToolType.LASER_POINTER) return "tone";
        if (tone == R.raw.identify_audio) return frame(tool.getDeviceId() << 2, 0, 0);
        if (tone == R.raw.x_100ms_audiofile || tone == R.raw.x_750ms_audiofile || tone == R.raw.x_1100ms_audiofile) {
            return frame(0, value, status);
        }
        return null;
    }

    /** 1010, channel (bits 4-10; the mode is its top 5 bits), value (11-30), status (31-35), 010. */
    private static String frame(int channel, int value, int status) {
        return "1010" + binary(channel, 7) + binary(value, 20) + binary(status, 5) + "010";
    }

    private static String binary(int number, int width) {
        StringBuilder bits = new StringBuilder(Integer.toBinaryString(number & ((1 << width) - 1)));
        while (bits.length() < width) bits.insert(0, '0');
        return bits.toString();
    }

    /** What one recording hears: frames, each followed by GAP samples of silence, or the tone. */
    private final class Ear implements ShadowAudioRecord.AudioRecordSource {
        final AudioRecord record;
        volatile long pos = -1;
        String sending;
        int slot;
        int k;
        double phase;

        Ear(AudioRecord record) {
            this.record = record;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            long now;
            while (true) {
                // A recording stopped, or one left over from an earlier run, hears nothing more.
                if (current != ToolStandIn.this || RuntimeEnvironment.getApplication() != app
                        || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
                now = SystemClock.uptimeMillis() * RATE / 1000;
                if (pos < 0) pos = now;
                if (now > pos) break;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            int count = (int) Math.min(size / 2, now - pos);
            for (int i = 0; i < count; i++) {
                int sample = (int) Math.round(sample(pos + i) * 16000);
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            pos += count;
            return count * 2;
        }

        private double sample(long n) {
            if (k == slot) {
                // A frame is sent whole: what to send next is chosen when the last one ends.
                sending = answer();
                k = 0;
                phase = 0;
                slot = sending == null || sending.equals("tone") ? BIT : sending.length() * BIT + GAP;
            }
            int at = k++;
            if (sending == null) return 0;
            if (sending.equals("tone")) return Math.sin(2 * Math.PI * 2200 * n / RATE);
            if (at >= sending.length() * BIT) return 0;
            phase += 2 * Math.PI * (sending.charAt(at / BIT) == '1' ? 1200 : 600) / RATE;
            return Math.sin(phase);
        }
    }
}

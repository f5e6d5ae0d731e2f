// Stands in for the phone's audio visualizer (android.media.audiofx.Visualizer) and for the media
// player's reading of WAV files under Robolectric. install() lets the media player take 16-bit
// WAV files, their length read from the header. The visualizer, attached to a player's audio
// session, captures at the rate the app asks for, on Robolectric's clock, while it is enabled
// (not after its release):
// its waveform is the 8-bit unsigned sound of the WAV that player plays, from the player's
// position on (silence while it does not play). Capture sizes are 128..1024 and the highest
// capture rate 20 Hz, as on phones; Robolectric's own shadow has neither.
package com.vallalor.tti.run;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

@Implements(Visualizer.class)
public class ShadowWavVisualizer extends ShadowVisualizer {

    private static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int session;
    private int rate;
    private boolean capturing;

    /** The media player from now on plays WAV files. */
    public static void install() {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthOf(path(source)), 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    protected int native_setup(Object visualizer, int session, int[] id, Parcel attribution) {
        this.session = session;
        setSource(new VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                return waveOfSession(waveform);
            }
        });
        return Visualizer.SUCCESS;
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        this.rate = rate;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        int result = super.native_setEnabled(enabled);
        if (enabled && !capturing && rate > 0) {
            capturing = true;
            handler.postDelayed(this::capture, 1000L * 1000 / rate);
        }
        return result;
    }

    @Override
    @Implementation
    protected void native_release() {
        super.native_release();
        super.native_setEnabled(false); // a released visualizer captures no more
    }

    private void capture() {
        if (!native_getEnabled()) {
            capturing = false;
            return;
        }
        triggerDataCapture();
        handler.postDelayed(this::capture, 1000L * 1000 / rate);
    }

    private int waveOfSession(byte[] waveform) {
        Arrays.fill(waveform, (byte) 128);
        // Each started player on the session overwrites the waveform, whereas Visualizer captures
        // their mixed output.
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() != ShadowMediaPlayer.State.STARTED || player.getAudioSessionId() != session) continue;
            String path = path(shadow.getDataSource());
            try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
                int[] format = formatOf(path); // channels, rate, bits, data size
                int frame = format[0] * format[2] / 8;
                byte[] pcm = new byte[frame * waveform.length];
                wav.seek(44 + (long) shadow.getCurrentPositionRaw() * format[1] / 1000 * frame);
                int read = Math.max(wav.read(pcm), 0);
                // the high byte of each 16-bit sample of the first channel, made unsigned
                for (int i = 0; i < read / frame; i++) waveform[i] = (byte) (pcm[i * frame + 1] + 128);
            } catch (IOException e) {
                // unreadable: silence
            }
        }
        return Visualizer.SUCCESS;
    }

    private static String path(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }

    /** Milliseconds of sound in a WAV file. */
    private static int lengthOf(String path) {
        int[] format = formatOf(path);
        return format[1] == 0 ? 0 : (int) (format[3] * 1000L / ((long) format[1] * format[0] * format[2] / 8));
    }

    /** From a WAV file's 44-byte header: channels, sample rate, bits a sample, data size. */
    private static int[] formatOf(String path) {
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            return new int[] {header[22], littleEndian(header, 24), header[34], littleEndian(header, 40)};
        } catch (IOException e) {
            return new int[4];
        }
    }

    private static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }
}

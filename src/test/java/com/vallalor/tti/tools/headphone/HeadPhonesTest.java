/*
 * Runs the headphone tool screen against a microphone set up by Microphone.hearing and checks
 * several things: the meter, the two wave views, volume, equalizer, recording, playback from
 * history, and settings. Each test opens the screen through open(). That method keeps the
 * controller in screen, which lets leave() close it and settings() open the settings screen from
 * it. Recordings are checked two ways: through the database rows read with ToolRun.rows, and
 * through the WAV files in the app's private folder, whose total size recorded() reports. Results
 * that appear later are waited for with ToolRun.await. Waveforms are judged by redOffMiddle, which
 * counts red pixels away from the flat middle line.
 */
package com.vallalor.tti.tools.headphone;

import static com.vallalor.tti.tools.ToolRun.await;
import static com.vallalor.tti.tools.ToolRun.background;
import static com.vallalor.tti.tools.ToolRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.run.Microphone;
import com.vallalor.tti.run.ShadowWavVisualizer;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tools.ToolRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadPhonesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private Microphone microphone;
    private ActivityController<HeadPhoneActivity> screen;

    /** The microphone is allowed and hears an 80 dB tone. */
    @Before
    public void microphone() {
        // RECORD_AUDIO is granted up front so the screen can listen as soon as it opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone = Microphone.hearing(10000);
        HeadPhoneActivity.lastMeterUpdate = 0; // static: kept from an earlier run's clock
        ShadowWavVisualizer.install();
    }

    @After
    public void leave() {
        // Closes the last screen opened with open(); screen stays null when a test opened none.
        if (screen != null) screen.close();
    }

    @Test
    public void monitoringFollowsTheMicrophoneWithVolumeAndEqualizer() throws Exception {
        HeadPhoneActivity activity = open();
        TextView actual = activity.findViewById(R.id.sound_actual_db_values);
        // The meter fills in later, so the test waits for the level of the 10000-amplitude tone.
        await(() -> actual.getText().toString().equals("80.00 dB"));
        // Without a cut-off set in this test, the required value equals the heard one. Compare the
        // cut-off test, where it drops to 0.00 dB.
        assertEquals("80.00 dB", ((TextView) activity.findViewById(R.id.sound_required_db_values)).getText().toString());
        // Both wave views draw red well off their middle line, so both show the live signal.
        assertTrue(redOffMiddle(activity.findViewById(R.id.wave)) > 100);
        assertTrue(redOffMiddle(activity.findViewById(R.id.wave1)) > 100);

        ((SeekBar) activity.findViewById(R.id.seekBar_Headphones)).setProgress(7);
        // The bar's progress becomes the music stream volume unchanged: 7 gives 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.findViewById(R.id.headphone_goto_filter).performClick(); // opens on band 2, "Low"
        SeekBar band = activity.findViewById(R.id.seekbar_range_seekbar);
        // The range of 3000 puts its middle, 1500, at 0 dB.
        assertEquals(3000, band.getMax());
        assertEquals(1500, band.getProgress()); // 0 dB
        // One minus click gives band 1 a level of -100, and two plus clicks on "Mid" give band 3 a
        // level of 200. So each click steps a band by 100 in the Equalizer's millibel units.
        activity.findViewById(R.id.seekbar_range_left_minus).performClick();
        activity.findViewById(R.id.headphone_filter_3).performClick(); // "Mid"
        activity.findViewById(R.id.seekbar_range_right_plus).performClick();
        activity.findViewById(R.id.seekbar_range_right_plus).performClick();
        // The private equalizer field is read to check the levels that the clicks set; it must be
        // enabled for them to take effect.
        Equalizer equalizer = ReflectionHelpers.getField(activity, "equalizer");
        assertTrue(equalizer.getEnabled());
        assertEquals(-100, equalizer.getBandLevel((short) 1));
        assertEquals(200, equalizer.getBandLevel((short) 3));
        // Band 0 was never chosen and stays at 0.
        assertEquals(0, equalizer.getBandLevel((short) 0));
    }

    @Test
    public void soundAtTheCutOffIsMutedAndSilenceShowsTheCutOff() throws Exception {
        ((DataBank) app).setCutOffDb(70);
        // The cut-off is set on the application before the screen opens. A cut-off of 70 dB puts
        // the heard 80 dB above it.
        HeadPhoneActivity activity = open();
        TextView actual = activity.findViewById(R.id.sound_actual_db_values);
        TextView required = activity.findViewById(R.id.sound_required_db_values);
        await(() -> actual.getText().toString().equals("80.00 dB"));
        // Above the cut-off, the required value reads 0.00 dB and the wave view draws nothing off
        // its middle.
        assertEquals("0.00 dB", required.getText().toString());
        assertEquals(0, redOffMiddle(activity.findViewById(R.id.wave)));
        // With silence, the required value falls back to the cut-off itself, 70.00 dB.
        microphone.setAmplitude(0);
        await(() -> required.getText().toString().equals("70.00 dB"));
    }

    @Test
    public void recordingCountsDownTheSetLengthAndIsSaved() throws Exception {
        HeadPhoneActivity activity = open();
        // Progress 0 on the recording bar means 1 s. The bar shows its progress plus one second,
        // as progress 4 shows "5 s" in the settings test.
        ActivityController<HeadPhonesSettingsActivity> settings = settings();
        ((SeekBar) settings.get().findViewById(R.id.recording_seekbar).findViewById(R.id.seekbar_range_seekbar)).setProgress(0);
        ToolRun.back(settings, screen, R.id.settings_back);
        View play = activity.findViewById(R.id.play_sound);
        TextView time = activity.findViewById(R.id.recordTime);
        // The first click starts recording, and play_sound stays selected while it runs.
        play.performClick();
        await(() -> time.getText().toString().equals("1s"));
        await(() -> !play.isSelected() && rows("HeadPhones").size() == 1); // stopped after a second
        // The countdown text clears once recording stops.
        assertEquals("", time.getText().toString());
        ContentValues row = rows("HeadPhones").get(0);
        // A canonical WAV header is 44 bytes, so the file length minus 44 is the sample data.
        long data = new File(row.getAsString("wav_file")).length() - 44;
        assertTrue(data > 0);
        // length holds whole seconds in ms. data / 88200 uses integer division, so 95000 bytes
        // give 1, which becomes 1000 ms.
        assertEquals(data / 88200 * 1000, (long) row.getAsLong("length"));
        try (RandomAccessFile wav = new RandomAccessFile(row.getAsString("wav_file"), "r")) {
            // In the 44-byte header, the data size sits at byte 40 in little-endian order, hence
            // reverseBytes; the first 16-bit sample follows it.
            wav.seek(40);
            assertEquals(data, Integer.reverseBytes(wav.readInt()));
            // The first sample's size matches the microphone amplitude of 10000, whatever its
            // sign.
            assertEquals(10000, Math.abs(Short.reverseBytes(wav.readShort())));
        }
    }

    @Test
    public void whileRecordingHistoryAndSettingsWaitAndLeavingSavesIt() throws Exception {
        HeadPhoneActivity activity = open();
        View play = activity.findViewById(R.id.play_sound);
        TextView actual = activity.findViewById(R.id.sound_actual_db_values);
        play.performClick();
        // Bytes past the header mean samples are being written, and the meter has reached 80.00
        // dB.
        await(() -> recorded() > 44 && actual.getText().toString().equals("80.00 dB"));
        // Both clicks are refused while recording: a toast shows and no screen starts.
        activity.findViewById(R.id.headephones_history).performClick();
        activity.findViewById(R.id.settings).performClick();
        assertEquals(app.getString(R.string.record_in_progress), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Pausing stops the recording, deselects play, and saves one row.
        screen.pause();
        assertFalse(play.isSelected());
        await(() -> rows("HeadPhones").size() == 1);
        microphone.setAmplitude(1000); // 60 dB, which the screen no longer hears
        // A second of looper time plus 200 ms of real time give the meter a chance to update; it
        // must still read the old value.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("80.00 dB", actual.getText().toString());
    }

    @Test
    public void aRecordingPlaysFromHistoryWithWaveformAndVolume() throws Exception {
        HeadPhoneActivity activity = open();
        View play = activity.findViewById(R.id.play_sound);
        // The second click stops recording once more than a second of sound follows the header.
        play.performClick();
        await(() -> recorded() > 44 + 88200); // a second of sound
        play.performClick();
        await(() -> rows("HeadPhones").size() == 1);
        // History opens from the tool screen. Its single row's play button starts the player with
        // the file path in AUDIOFILE.
        Activity history = ToolRun.openFrom(screen, R.id.headephones_history, ToolHistoryActivity.class).get();
        ListView list = history.findViewById(R.id.history_listView);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.play_audio).performClick();
        Intent playing = shadowOf(history).getNextStartedActivity();
        assertEquals(rows("HeadPhones").get(0).getAsString("wav_file"), playing.getStringExtra("AUDIOFILE"));
        // Building the player from the recorded intent gives it the same extra.
        ActivityController<PlayRecordedFileActivity> player = Robolectric.buildActivity(PlayRecordedFileActivity.class, playing).setup();
        View wave = player.get().findViewById(R.id.play_audio_file_wave);
        View button = player.get().findViewById(R.id.play_sound);
        // After 300 ms of playback, the wave shows sound and the button shows the pause icon.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(redOffMiddle(wave) > 100);
        assertEquals(R.drawable.audio_pause, background(button));
        SeekBar volume = player.get().findViewById(R.id.seekBar_audio_player);
        // The player's bar sets the music stream volume directly, as the headphone bar does.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        button.performClick(); // stop
        assertEquals(R.drawable.audio_play, background(button));
        // Stopping hides the wave view.
        assertEquals(View.INVISIBLE, wave.getVisibility());
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        button.performClick(); // and again from the start
        assertEquals(View.VISIBLE, wave.getVisibility());
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(redOffMiddle(wave) > 100); // this playback's sound, not the stopped player's silence
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // to its end
        // Once the file has played out, the button shows play again and the wave is hidden.
        assertEquals(R.drawable.audio_play, background(button));
        assertEquals(View.INVISIBLE, wave.getVisibility());
        player.close();
    }

    @Test
    public void soundAfterSilenceIsDrawnWithThePeakLine() throws Exception {
        // The recording holds a second of silence, then a second at amplitude 10000.
        microphone.setAmplitude(0);
        HeadPhoneActivity activity = open();
        View play = activity.findViewById(R.id.play_sound);
        play.performClick();
        await(() -> recorded() > 44 + 88200); // a second of silence
        microphone.setAmplitude(10000);
        await(() -> recorded() > 44 + 88200 * 2); // then a second of sound
        play.performClick();
        await(() -> rows("HeadPhones").size() == 1);
        ToolRun.openFrom(screen, R.id.headephones_history, ToolHistoryActivity.class);
        Intent playing = new Intent(app, PlayRecordedFileActivity.class).putExtra("AUDIOFILE", rows("HeadPhones").get(0).getAsString("wav_file"));
        ActivityController<PlayRecordedFileActivity> player = Robolectric.buildActivity(PlayRecordedFileActivity.class, playing).setup();
        View wave = player.get().findViewById(R.id.play_audio_file_wave);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, redOffMiddle(wave)); // silence
        // A further second of playback reaches the loud part.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int first = redOffMiddle(wave); // the sound is louder than the silence before: peak line
        int next = redOffMiddle(wave); // the same frame again: plain line
        // Each redOffMiddle call redraws the view without moving the clock, so the two counts
        // differ only by the peak line. That line must more than double the red.
        assertTrue(first > next * 2);
        player.close();
    }

    @Test
    public void headphonesSettingsAreKept() throws Exception {
        HeadPhoneActivity activity = open();
        ActivityController<HeadPhonesSettingsActivity> settings = settings();
        View recording = settings.get().findViewById(R.id.recording_seekbar);
        View amplitude = settings.get().findViewById(R.id.amplitude_seekbar);
        ((SeekBar) recording.findViewById(R.id.seekbar_range_seekbar)).setProgress(4);
        ((SeekBar) amplitude.findViewById(R.id.seekbar_range_seekbar)).setProgress(60);
        // The recording bar adds one (progress 4 shows 5 s), while the amplitude bar shows its
        // progress as is.
        assertEquals("5 s", ((TextView) recording.findViewById(R.id.seekbar_range_selcted_value)).getText().toString());
        assertEquals("60 dB", ((TextView) amplitude.findViewById(R.id.seekbar_range_selcted_value)).getText().toString());
        // The tutorial box switches the headphone tutorial off, as checked below.
        settings.get().findViewById(R.id.headphones_settings_tutorial).performClick();
        settings.get().findViewById(R.id.settings_back).performClick();
        // Only paused here, so the saved values are checked while the settings screen still
        // exists.
        settings.pause();
        screen.restart().resume(); // the screen below comes back before the settings are destroyed
        assertEquals(5, ((DataBank) app).getRecordingSeconds());
        assertEquals(60, ((DataBank) app).getCutOffDb());
        assertFalse(AppSettings.isDeviceTutorial(app, ToolType.HEAD_PHONES));
        settings.stop().destroy();

        settings = settings();
        settings.get().findViewById(R.id.settings_device_mode).performClick();
        ToolRun.choose(0); // basic
        // Basic mode hides the amplitude bar straight away, before leaving settings.
        assertEquals(View.GONE, settings.get().findViewById(R.id.amplitude_seekbar).getVisibility());
        ToolRun.back(settings, screen, R.id.settings_back);
        assertEquals(AppSettings.OperatingMode.BASIC, AppSettings.getModeHP(app));
        // Switching to basic sets the cut-off to 82 dB, replacing the 60 chosen earlier.
        assertEquals(82, ((DataBank) app).getCutOffDb());
        // In basic mode, the tool screen hides its record and history buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.play_sound).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headephones_history).getVisibility());
    }

    private HeadPhoneActivity open() {
        // Keeping the controller in screen is what lets leave() and settings() reach it.
        screen = ToolRun.open(HeadPhoneActivity.class);
        return screen.get();
    }

    private ActivityController<HeadPhonesSettingsActivity> settings() {
        return ToolRun.openFrom(screen, R.id.settings, HeadPhonesSettingsActivity.class);
    }

    /** Red pixels of the view's drawing more than 3 px away from its middle line. */
    private static int redOffMiddle(View view) {
        // The view must have a size, because createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Skipping rows within 3 px of the middle makes a flat line count nothing. For a
            // height of 100, the middle is 50 and rows 47 to 53 are left out.
            if (Math.abs(y - bitmap.getHeight() / 2) <= 3) continue;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts when it is mostly opaque, with red above 180 and green below 80;
                // blue is not checked.
                if (Color.alpha(pixel) > 128 && Color.red(pixel) > 180 && Color.green(pixel) < 80) count++;
            }
        }
        return count;
    }

    /** Bytes in the WAV files recorded. */
    private long recorded() {
        long bytes = 0;
        // Adds up every .wav file in the app's private folder, headers included. A total of 44
        // therefore means one header with no samples yet.
        for (File wav : app.getDir("RYOBIAPP", 0).listFiles((dir, name) -> name.endsWith(".wav"))) bytes += wav.length();
        return bytes;
    }
}

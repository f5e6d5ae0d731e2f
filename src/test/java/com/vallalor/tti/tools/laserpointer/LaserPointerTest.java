/*
 * Robolectric test of the laser pointer screen. It covers settings changes, the shutter with
 * auto-off and its timer slider, the SOS pattern, level mode from the rotation sensor, and the
 * tutorial. The sound is read from the screen's laserSoundPlayer field through the shared playing
 * helper. The assertions use it as a raw resource id while sound plays and as 0 when silent.
 */
package com.vallalor.tti.tools.laserpointer;

import static com.vallalor.tti.tools.ToolScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.View;
import android.widget.SeekBar;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaserPointerTest {

    static int sound(LaserPointerActivity screen) throws Exception {
        return playing(screen, LaserPointerActivity.class, "laserSoundPlayer");
    }

    @Test
    public void shutterAutoOffSosLevelModeAndSettings() throws Exception {
        Sensor sensor = rotationSensor();
        LaserPointerActivity screen = (LaserPointerActivity) StartApp.openTool(ToolType.LASER_POINTER);
        View shutter = screen.findViewById(R.id.laser_pointer_shutter);
        // Here settings open with a plain startActivity. The settings screen is built from that
        // intent, two boxes are toggled, and back saves them, so auto-off is on and the tutorial
        // is off.
        screen.findViewById(R.id.settings).performClick();
        ActivityController<LaserPointerSettingsActivity> settings = Robolectric.buildActivity(
                LaserPointerSettingsActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.lp_settings_auto_off).performClick();
        settings.get().findViewById(R.id.lp_settings_tutorial).performClick();
        settings.get().findViewById(R.id.settings_back).performClick();
        settings.pause().stop().destroy();
        assertTrue(AppSettings.isAutoOff1Min(screen));
        assertFalse(AppSettings.isDeviceTutorial(screen, ToolType.LASER_POINTER));

        // With auto-off on and the slider at 0, the shutter starts the 2200 Hz sound and a
        // one-minute countdown.
        shutter.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.raw.laser_pointer_2200hz_hq_0db_mp3, sound(screen));
        assertEquals("59s", text(screen, R.id.textView_sec)); // the slider at 0: one minute, counting down
        shutter.performClick();
        assertEquals(0, sound(screen));
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(3);
        // With the slider at 3 the beam is still on after 2 s and off by 4 s, with the sound
        // stopped.
        shutter.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shutter.isSelected());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(shutter.isSelected());
        assertEquals(0, sound(screen));

        // SOS: beam and sound follow the pattern in 90 ms steps
        screen.findViewById(R.id.sos).performClick();
        // Samples the beam's alpha 16 times, at 0 ms and then every 90 ms, with 1 for fully on.
        // The expected string is three flashes of two steps each, two steps apart, then six off
        // steps.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            ShadowLooper.idleMainLooper(i == 0 ? 0 : 90, TimeUnit.MILLISECONDS);
            seen.append(screen.findViewById(R.id.laser_light).getAlpha() == 1f ? '1' : '0');
        }
        assertEquals("1100110011000000", seen.toString());
        // A second SOS tap stops the pattern and leaves the shutter off and silent.
        screen.findViewById(R.id.sos).performClick();
        assertFalse(shutter.isSelected());
        assertEquals(0, sound(screen));

        // level mode: degrees from the sensor; blink and beep when level, if set (no screen sets them)
        PreferenceStore.getInstance(screen).putBoolean("LASER_POINTER_BLINK_LEVEL", true);
        // Both flags are written directly to PreferenceStore by key before level mode starts.
        PreferenceStore.getInstance(screen).putBoolean("LASER_POINTER_WHEN_LEVEL", true);
        screen.findViewById(R.id.laser_level).performClick();
        hold(screen, sensor, 0.0262f, 0, 0, 0.9997f); // flat, tipped 3 degrees
        assertEquals("3°", text(screen, R.id.laser_pointer_degrees_text));
        // At 0° the level line blinks and the laser sound plays, because both flags are on.
        hold(screen, sensor, 0, 0, 0, 1);
        assertEquals("0°", text(screen, R.id.laser_pointer_degrees_text));
        assertNotNull(screen.findViewById(R.id.level_line).getAnimation());
        assertEquals(R.raw.laser_pointer_2200hz_hq_0db_mp3, sound(screen));
        View tutorial = screen.findViewById(R.id.rl_potrait_tutorial); // a second later; five taps close it
        // Polls up to three seconds for the tutorial to appear.
        for (int i = 0; i < 300 && tutorial.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // The first tap moves to the horizontal-position page; four more close the tutorial.
        screen.findViewById(R.id.iv_tutorial_done).performClick();
        assertEquals("YOUR CURRENT POSITION HORIZONTAL", text(screen, R.id.tv_tutorial_bottom_text));
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.iv_tutorial_done).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        ToolStandIn.current().unplug();
    }
}

/*
 * Robolectric tests of the laser level screen and its settings. Tilt arrives as rotation vector
 * quaternions (x, y, z, w). They reach the screen's sensor listeners through the hold helper, or
 * directly through the shadow sensor manager. The screen turns them into degrees, the canvas's
 * in-range state, a blink animation and the Level text. ToolStandIn supplies the battery status
 * and the laser tone. Photos are written to the LaserLevel table. Settings return to the tool
 * screen as an activity result, which restarts it in the chosen mode.
 */
package com.vallalor.tti.tools.laserlevel;

import static com.vallalor.tti.tools.ToolScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.custom.VallalorLaserCanvasView;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaserLevelTest {

    @Test
    public void tiltReferenceLineLaserAndPhotoSave() throws Exception {
        Sensor sensor = rotationSensor();
        LaserLevelActivity screen = (LaserLevelActivity) StartApp.openTool(ToolType.LASER_LEVEL);
        // status(0) is what leads to the empty battery image checked after the laser is turned on.
        ToolStandIn tool = ToolStandIn.current().status(0);
        VallalorLaserCanvasView canvas = screen.findViewById(R.id.laser_level_line);
        screen.findViewById(R.id.iv_tutorial_done).performClick();
        screen.findViewById(R.id.iv_tutorial_done).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_landscape_tutorial).getVisibility());

        hold(screen, sensor, 0, 0, 0, 1); // flat: circles, 0 degrees, LEVEL, blinking
        assertTrue(canvas.isInRange);
        // Lying flat, the centre reads 0° and the red text reads Level, while the reference line
        // stays invisible.
        assertEquals("0° Level", text(screen, R.id.degrees_in_center) + " " + text(screen, R.id.degrees_red_color_text));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.laser_level_ref_line).getVisibility());
        assertNotNull(canvas.getAnimation());
        // The sensor service writes each reading into the one event it keeps: level, then an
        // unreliable reading (tipped), which the screen drops.
        ShadowSensorManager sensors = shadowOf(screen.getSystemService(SensorManager.class));
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0, 0, 0, 1})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build();
        sensors.sendSensorEventToListeners(event);
        // Overwrites the values of the same event object in place: 0.0262 is about sin(1.5°), a 3
        // degree tip about x.
        System.arraycopy(new float[]{0.0262f, 0, 0, 0.9997f}, 0, event.values, 0, 4);
        // Every listener is told the sensor is unreliable before the second send, so that reading
        // is expected to be dropped.
        for (SensorEventListener l : sensors.getListeners()) l.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE);
        sensors.sendSensorEventToListeners(event);
        // About 200 ms of sleeps and main looper runs, so any update the reading posted would have
        // shown by the check.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("0°", text(screen, R.id.degrees_in_center));
        // The same tip at normal accuracy is taken: 3° shows and the blink stops.
        hold(screen, sensor, 0.0262f, 0, 0, 0.9997f); // tipped 3 degrees
        assertEquals("3°", text(screen, R.id.degrees_in_center));
        assertNull(canvas.getAnimation());
        hold(screen, sensor, 0.7044f, -0.0616f, 0.0616f, 0.7044f); // upright, rolled 10: the line: 9 degrees against the reference line at 0
        assertFalse(canvas.isInRange);
        assertEquals("9° 0°", text(screen, R.id.degrees_red_color_text) + " " + text(screen, R.id.degrees_positive_text));
        // Nine taps down move the reference line to 9°, so the same roll now reads Level against
        // it.
        for (int i = 0; i < 9; i++) screen.findViewById(R.id.arrow_down).performClick();
        hold(screen, sensor, 0.7044f, -0.0616f, 0.0616f, 0.7044f);
        assertEquals("Level 9°", text(screen, R.id.degrees_red_color_text) + " " + text(screen, R.id.degrees_positive_text));
        View swipeView = screen.findViewById(R.id.swipe_view), angle = screen.findViewById(R.id.degrees_positive_text);
        // A drag from 100 px right of centre to 100 px lower turns the line; the test expects
        // -36°.
        touch(swipeView, MotionEvent.ACTION_DOWN, screen.centerX + 100, screen.centerY, 0); // a drag turns the line
        touch(swipeView, MotionEvent.ACTION_MOVE, screen.centerX + 100, screen.centerY + 100, 20);
        assertEquals("-36°", text(screen, R.id.degrees_positive_text));
        // Four touch events make two quick down/up taps on the angle text.
        for (int i = 0; i < 4; i++) touch(angle, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0);
        assertEquals("0°", text(screen, R.id.degrees_positive_text)); // two quick taps reset it

        // Laser on: after a second of play the 100 ms tone plays and the battery shows empty;
        // laser off, the tone reads 0.
        screen.findViewById(R.id.laser).performClick();
        StartApp.play(1000);
        assertEquals(R.raw.x_100ms_audiofile, tone(screen));
        assertEquals(R.drawable.battery_empty, shadowOf(screen.findViewById(R.id.battery_level).getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.laser).performClick();
        assertEquals(0, tone(screen));

        View photo = screen.findViewById(R.id.laser_level_image_layout); // swipe left saves, swipe down discards
        screen.findViewById(R.id.laser_level_shutter).performClick();
        frames(screen, 1700); // the first photo shows the swipe hints first
        swipe(photo, -200, 0);
        frames(screen, 600);
        assertEquals(View.GONE, photo.getVisibility());
        // The expected row has deviationLevel 9, deviceLevel 0, then any path ending in .jpeg and
        // a semicolon.
        String saved = rows(screen, "SELECT deviationLevel, deviceLevel, path FROM LaserLevel");
        assertTrue(saved, saved.matches("9\\|0\\|.*\\.jpeg;"));
        // A second shot, swiped down, is discarded: the count goes from two back to one and the
        // table is unchanged.
        screen.findViewById(R.id.laser_level_shutter).performClick();
        assertEquals(2, shots(screen));
        swipe(photo, 0, 200);
        assertEquals(1, shots(screen));
        assertEquals(saved, rows(screen, "SELECT deviationLevel, deviceLevel, path FROM LaserLevel"));
        tool.unplug();
    }

    /**
     * Basic chosen here applies only to the laser level: the app-wide mode stays FULL_FEATURE
     * while the four rows hide.
     */
    @Test
    public void settingsHideRowsByTheLaserLevelModeAndBlinkOff() throws Exception {
        Sensor sensor = rotationSensor();
        ActivityController<LaserLevelActivity> tool = Robolectric.buildActivity(LaserLevelActivity.class).setup();
        tool.get().findViewById(R.id.settings).performClick();
        IntentForResult request = shadowOf(tool.get()).getNextStartedActivityForResult();
        tool.pause().stop();
        ActivityController<LaserLevelSettingsActivity> controller =
                Robolectric.buildActivity(LaserLevelSettingsActivity.class, request.intent).setup();
        LaserLevelSettingsActivity s = controller.get();
        // Turns blink-when-level off. This is checked after saving, and again on the restarted
        // screen, where Level shows without animation.
        s.findViewById(R.id.ll_settings_blink).performClick();
        choose(s.findViewById(R.id.settings_device_mode), "Basic");
        assertEquals(AppSettings.OperatingMode.FULL_FEATURE, AppSettings.getMode(s));
        for (int row : new int[]{R.id.ll_settings_saveToCamera_layout, R.id.ll_settings_hideProject_layout,
                R.id.ll_settings_timestamp_layout, R.id.ll_settings_tutorial_layout}) {
            assertEquals(View.GONE, s.findViewById(row).getVisibility());
        }
        s.findViewById(R.id.settings_back).performClick();
        // Up to 300 polls of 10 ms while the settings screen finishes.
        for (int i = 0; i < 300 && !s.isFinishing(); i++) {
            Thread.sleep(10); // a one second progress dialog first
            ShadowLooper.idleMainLooper();
        }
        controller.pause();
        assertFalse(AppSettings.isBlinkWhenLevel(s));
        // The result makes the tool screen start a new copy of itself in basic mode, where the
        // history button is gone.
        shadowOf(tool.get()).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        android.content.Intent again = shadowOf(tool.get()).getNextStartedActivity();
        tool.restart().resume();
        LaserLevelActivity screen = (LaserLevelActivity) StartApp.open(again); // the screen again, in basic mode
        assertEquals(View.GONE, screen.findViewById(R.id.history).getVisibility());
        hold(screen, sensor, 0, 0, 0, 1);
        assertEquals("Level", text(screen, R.id.degrees_red_color_text));
        assertNull(screen.findViewById(R.id.laser_level_line).getAnimation());
    }

    /**
     * The device mode label and the rows follow the app-wide mode changed while this screen was
     * stopped.
     */
    @Test
    public void settingsRowsFollowTheModeChosenOnTheAppSettingsScreen() {
        ActivityController<LaserLevelSettingsActivity> controller = Robolectric.buildActivity(LaserLevelSettingsActivity.class).setup();
        LaserLevelSettingsActivity s = controller.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_settings_timestamp_layout).getVisibility());
        controller.pause().stop();
        SettingsActivity app = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choose(app.findViewById(R.id.settings_mode), "Basic");
        controller.restart().resume();
        assertEquals("Basic", text(s, R.id.settings_device_mode));
        assertEquals(View.GONE, s.findViewById(R.id.ll_settings_timestamp_layout).getVisibility());
    }
}

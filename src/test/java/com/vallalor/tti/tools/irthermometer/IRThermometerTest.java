/*
 * Robolectric tests of the IR thermometer screen and its settings screen, driven through
 * ToolStandIn and the helpers statically imported from ToolScreensTest. Readings reach the screen
 * either through the tool's value while the app plays, or directly through onDataReceived. The
 * tests then check the shown temperature, units, min/max line, alarm colour, animation and saved
 * photo rows. Settings are written through AppSettings, which both screens read. A mode change
 * travels back to the tool screen as an activity result, and the tool screen answers by starting a
 * new copy of itself.
 */
package com.vallalor.tti.tools.irthermometer;

import static com.vallalor.tti.tools.ToolScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.*;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.settings.SettingsActivity;
import com.vallalor.tti.settings.AppSettings.OperatingMode;
import com.vallalor.tti.settings.AppSettings.TemperatureType;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IRThermometerTest {

    /**
     * Robolectric's application for this test, used to write settings before any screen opens.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Covers the whole live path: tutorial, laser readings in both units, min/max tracking, range
     * colours, and saving or discarding a photo.
     */
    @Test
    public void laserReadingsUnitsMinMaxRangeAndPhotoSave() throws Exception {
        AppSettings.setTemperatureRange(app, true); // as the settings screen sets it (next test)
        // With a range of -10 to 20 C, the 25.3 C reading is over the maximum (red) and the later
        // -5 C reading is inside it (yellow).
        AppSettings.setTemperatureRangeMinValue(app, -10);
        AppSettings.setTemperatureRangeMaxValue(app, 20);
        IRThermometerActivity screen = (IRThermometerActivity) StartApp.openTool(ToolType.IR_THERMOMETER);
        // value(253) is read in tenths of a degree, which the 25.3 C and 77.5 F texts below
        // confirm.
        ToolStandIn tool = ToolStandIn.current().value(253);
        // Two taps walk the tutorial: the first shows the calibration page and the second hides
        // the landscape tutorial layout.
        screen.findViewById(R.id.iv_tutorial_done).performClick();
        assertEquals(screen.getString(R.string.colibrate_your_device), text(screen, R.id.tv_tutorial_top_text));
        screen.findViewById(R.id.iv_tutorial_done).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_landscape_tutorial).getVisibility());

        TextView shown = screen.findViewById(R.id.device_temperature);
        // Laser on starts the tone and live readings; the wait ends once the min/max line starts
        // with the first reading, with 3000 as its limit.
        screen.findViewById(R.id.laser).performClick();
        assertEquals("Live Reading", text(screen, R.id.bm_reading_tag));
        StartApp.playUntil(() -> text(screen, R.id.min_max_temperature).startsWith("Min 77.5"), 3000);
        assertEquals(R.raw.x_100ms_audiofile, tone(screen));
        assertEquals("77.5 \u2109", shown.getText().toString()); // 25.3 C, in Fahrenheit here by default
        // Min and max both start at the first reading: 25.3 * 9 / 5 + 32 = 77.54, shown as 77.5.
        assertEquals("Min 77.5 °F Max 77.5 °F", text(screen, R.id.min_max_temperature));
        assertEquals(screen.getColor(R.color.red), shown.getCurrentTextColor()); // over 20 C
        // Out of range, the value also carries an animation; the last test checks that none is set
        // when the alarm does not apply.
        assertNotNull(shown.getAnimation());
        tool.value(0x80000 | 50); // sign bit: -5.0 C
        // -5 C is -5 * 9 / 5 + 32 = 23 F; the maximum keeps 77.5 because min and max are kept
        // across readings.
        StartApp.playUntil(() -> shown.getText().toString().startsWith("23"), 2000);
        assertEquals("Min 23.0 °F Max 77.5 °F", text(screen, R.id.min_max_temperature));
        assertEquals(screen.getColor(R.color.yellow), shown.getCurrentTextColor());
        // The double tap switches to Celsius and stores it as the IR temperature type; the min/max
        // line is redrawn from the same readings, so 77.5 F shows again as 25.3 C.
        doubleTap(shown);
        assertEquals("-5 \u2103", shown.getText().toString());
        assertEquals("Min -5.0 °C Max 25.3 °C", text(screen, R.id.min_max_temperature));
        assertEquals(TemperatureType.CELSIUS, AppSettings.getTemperatureTypeIR(screen));

        View thumbnail = screen.findViewById(R.id.thumbnail); // photo: swipe left saves, swipe down discards
        // The shutter shows the photo as a thumbnail; frames lets the save animation finish before
        // the visibility check.
        screen.findViewById(R.id.shutter).performClick();
        swipe(thumbnail, -200, 0);
        frames(screen, 600);
        assertEquals(View.GONE, thumbnail.getVisibility());
        // The row is compared without its file name: the regex strips the numeric .jpeg name and
        // the trailing semicolon, leaving temperature, unit sign and the app directory.
        String saved = rows(screen, "SELECT temperature, units, path FROM Thermo");
        assertEquals("-5.0|\u2103|" + AppUtilities.getAppDir(screen), saved.replaceAll("/[0-9]*\\.jpeg;$", ""));
        // A second shot raises the count to two; swiping it down discards it, so the count returns
        // to one and the table keeps only the first row.
        screen.findViewById(R.id.shutter).performClick();
        assertEquals(2, shots(screen));
        swipe(thumbnail, 0, 200);
        assertEquals(1, shots(screen));
        assertEquals(saved, rows(screen, "SELECT temperature, units, path FROM Thermo"));
        // Laser off stops the tone, which reads back as 0.
        screen.findViewById(R.id.laser).performClick();
        assertEquals(0, tone(screen));
        tool.unplug();
    }

    /**
     * Drives the settings screen the way the tool screen opens it, for a result, then checks that
     * the result restarts the tool screen in basic mode.
     */
    @Test
    public void settingsUnitsOptionsRangeAndModeRestart() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tool screen asks for settings with startActivityForResult; it is paused and stopped
        // while the settings screen, built from that same intent, is in front.
        ActivityController<IRThermometerActivity> tool = Robolectric.buildActivity(IRThermometerActivity.class).setup();
        tool.get().findViewById(R.id.settings).performClick();
        IntentForResult request = shadowOf(tool.get()).getNextStartedActivityForResult();
        tool.pause().stop();
        ActivityController<IRThermometerSettingsActivity> controller =
                Robolectric.buildActivity(IRThermometerSettingsActivity.class, request.intent).setup();
        IRThermometerSettingsActivity s = controller.get();
        choose(s.findViewById(R.id.ir_settings_temperature), "Celsius");
        // The range controls become visible only once the range checkbox is on.
        s.findViewById(R.id.ir_settings_temperature_range).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.ir_settings_temparature_controler_layout).getVisibility());
        // Each slider layout has a seekbar plus minus and plus buttons. The minimum slider at 50
        // gives -30 + 50 = 20 C, and one minus click on the maximum gives 349 C.
        View min = s.findViewById(R.id.ir_settings_min_temp_seekbar_layout), max = s.findViewById(R.id.ir_settings_max_temp_seekbar_layout);
        ((SeekBar) min.findViewById(R.id.seekbar_range_seekbar)).setProgress(50); // from -30 C
        max.findViewById(R.id.seekbar_range_left_minus).performClick(); // 350 C - 1
        assertEquals("Minimum Range [20 C] Maximum Range [349 C]", text(s, R.id.ir_settings_temp_min) + " " + text(s, R.id.ir_settings_temp_max));
        assertEquals(20 + " " + 349, AppSettings.getTemperatureRangeMinValue(s) + " " + AppSettings.getTemperatureRangeMaxValue(s));
        ((SeekBar) max.findViewById(R.id.seekbar_range_seekbar)).setProgress(40); // under the minimum: refused
        // A maximum of -30 + 40 = 10 C is below the 20 C minimum, so the range message shows and
        // the stored maximum is expected to be 20.
        assertEquals(s.getString(R.string.max_min_temperature_range_), message());
        assertEquals(20, AppSettings.getTemperatureRangeMaxValue(s));
        ((SeekBar) max.findViewById(R.id.seekbar_range_seekbar)).setProgress(70);
        choose(s.findViewById(R.id.ir_settings_temperature), "Fahrenheit"); // from -22 F, stored in C
        // 20 C and 40 C (-30 + 70) show as 68 F and 104 F.
        assertEquals("Minimum Range [68 F] Maximum Range [104 F]", text(s, R.id.ir_settings_temp_min) + " " + text(s, R.id.ir_settings_temp_max));
        min.findViewById(R.id.seekbar_range_right_plus).performClick(); // 69 F
        // The stored minimum stays 20: 69 F is about 20.6 C, and the stored values are whole
        // Celsius degrees.
        assertEquals(20 + " " + 40, AppSettings.getTemperatureRangeMinValue(s) + " " + AppSettings.getTemperatureRangeMaxValue(s));
        assertEquals(TemperatureType.FAHRENHEIT, AppSettings.getTemperatureTypeIR(s));
        // Each of the four checkboxes is clicked once. After saving, the expected values are true
        // for photo album, timestamp and hide-project, and false for the tutorial.
        for (int box : new int[]{R.id.ir_settings_saveToCamera, R.id.ir_settings_hideProject, R.id.ir_settings_timestamp, R.id.ir_settings_tutorial}) {
            s.findViewById(box).performClick();
        }
        choose(s.findViewById(R.id.settings_device_mode), "Basic");
        // Basic mode hides the range layout immediately, before anything is saved.
        assertEquals(View.GONE, s.findViewById(R.id.ir_settings_temperature_range_layout).getVisibility());
        s.findViewById(R.id.settings_back).performClick();
        // Polls up to 300 times at 10 ms each, about three seconds, for the settings screen to
        // finish.
        for (int i = 0; i < 300 && !s.isFinishing(); i++) {
            Thread.sleep(10); // a one second progress dialog first
            ShadowLooper.idleMainLooper();
        }
        controller.pause();
        assertEquals("true true true false", AppSettings.isSaveToPhotoAlbumIR(s) + " " + AppSettings.isTimestampIR(s)
                + " " + AppSettings.isHideProjectNameIR(s) + " " + AppSettings.isDeviceTutorial(s, ToolType.IR_THERMOMETER));
        // The settings result is handed back by hand; the tool screen then starts a new copy of
        // itself, which the test opens from the next started intent.
        shadowOf(tool.get()).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        android.content.Intent again = shadowOf(tool.get()).getNextStartedActivity();
        tool.restart().resume();
        IRThermometerActivity restarted = (IRThermometerActivity) StartApp.open(again); // the screen again, in basic mode
        // In basic mode the notes button is gone and the basic-mode layout shows.
        assertEquals(View.GONE, restarted.findViewById(R.id.notes).getVisibility());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.bm_layout).getVisibility());
    }

    /**
     * The maximum slider at 100 stores -30 + 100 = 70 C, and a second settings screen reads it
     * back in both its label and AppSettings.
     */
    @Test
    public void settingsShowAStoredMaximumOf70C() {
        ActivityController<IRThermometerSettingsActivity> controller = Robolectric.buildActivity(IRThermometerSettingsActivity.class).setup();
        IRThermometerSettingsActivity s = controller.get();
        choose(s.findViewById(R.id.ir_settings_temperature), "Celsius");
        s.findViewById(R.id.ir_settings_temperature_range).performClick();
        View max = s.findViewById(R.id.ir_settings_max_temp_seekbar_layout);
        ((SeekBar) max.findViewById(R.id.seekbar_range_seekbar)).setProgress(100); // from -30 C
        // The first screen is destroyed, so the second instance can get the value only from stored
        // settings.
        controller.pause().stop().destroy();
        IRThermometerSettingsActivity again = Robolectric.buildActivity(IRThermometerSettingsActivity.class).setup().get();
        assertEquals("Maximum Range [70 C]", text(again, R.id.ir_settings_temp_max));
        assertEquals(70, AppSettings.getTemperatureRangeMaxValue(again));
    }

    /**
     * The IR settings rows follow the app-wide mode: changing it on SettingsActivity while the IR
     * settings screen is stopped hides the timestamp row when that screen resumes.
     */
    @Test
    public void settingsRowsFollowTheModeChosenOnTheAppSettingsScreen() {
        ActivityController<IRThermometerSettingsActivity> controller = Robolectric.buildActivity(IRThermometerSettingsActivity.class).setup();
        IRThermometerSettingsActivity s = controller.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.ir_settings_timestamp_layout).getVisibility());
        controller.pause().stop();
        SettingsActivity app = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choose(app.findViewById(R.id.settings_mode), "Basic");
        controller.restart().resume();
        assertEquals(View.GONE, s.findViewById(R.id.ir_settings_timestamp_layout).getVisibility());
    }

    /**
     * With a 20 C maximum, 25.3 C would be over range, yet each pass expects yellow and no
     * animation. The first pass uses basic mode with the range on; the second uses full-feature
     * mode with the range off.
     */
    @Test
    public void noRangeAlarmInBasicModeOrWithTheRangeOff() {
        AppSettings.setTemperatureRange(app, true);
        AppSettings.setTemperatureRangeMaxValue(app, 20);
        AppSettings.setModeIR(app, OperatingMode.BASIC);
        IRThermometerActivity screen = Robolectric.buildActivity(IRThermometerActivity.class).setup().get();
        TextView shown = screen.findViewById(R.id.device_temperature);
        // The frame is passed directly to onDataReceived, so no ToolStandIn or playback takes
        // part.
        DeviceData data = new DeviceData(); // a READ frame of 25.3 C
        data.audioType = ScanMode.READ;
        data.bitPattern = "10100000000" + "00000000000011111101" + "00000010";
        for (boolean basic : new boolean[]{true, false}) {
            AppSettings.setModeIR(app, basic ? OperatingMode.BASIC : OperatingMode.FULL_FEATURE);
            AppSettings.setTemperatureRange(app, basic);
            screen.onDataReceived(data);
            // Runs the UI work the screen posts to the main looper before the text is read.
            ShadowLooper.idleMainLooper();
            assertEquals("77.5 \u2109", shown.getText().toString());
            assertEquals(screen.getColor(R.color.yellow), shown.getCurrentTextColor());
            assertNull(shown.getAnimation());
        }
    }
}

/*
 * Tests the stud finder screen and the ProtocolDecoder routine that turns a packed pair of
 * readings into stud-position codes. The first test opens the tool through StartApp, feeds a
 * reading through ToolStandIn and lets simulated time pass with StartApp.play. It then drives
 * calibration, the adjustments dialog, cancelling and a timeout, reading the tone, button text,
 * drawables and message through the ToolScreensTest helpers. The second test calls computeCodes
 * directly with a threshold array and resets the decoder's static rising and falling flags first,
 * because computeCodes both reads and sets them.
 */
package com.vallalor.tti.tools.stud;

import static com.vallalor.tti.tools.ToolScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.utils.ProtocolDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudTest {

    /**
     * Returns the resource id the ImageView's current drawable was created from, via Robolectric's
     * shadow, so a check can name the stud image shown. The view must be an ImageView that holds a
     * drawable.
     */
    static int shown(StudActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void calibrateReadAdjustCancelAndFail() throws Exception {
        StudActivity screen = (StudActivity) StartApp.openTool(ToolType.STUD_FINDER);
        ToolStandIn.current().value(115); // previous 0, current 115: a stud to the left
        screen.findViewById(R.id.stud_calibrate).performClick();
        // Lets half a second run after the click so the calibration tone has started before it is
        // read.
        StartApp.play(500);
        assertEquals(R.raw.x_100ms_audiofile, tone(screen));
        assertEquals("Calibrating…", text(screen, R.id.stud_calibrate_text));
        StartApp.play(11_000);
        // After the 11 s of calibration, playUntil keeps playing for up to 1000 more until the
        // left image shows near 1, so the check does not depend on exactly when the first reading
        // is drawn.
        StartApp.playUntil(() -> shown(screen, R.id.stud_thin_left) == R.drawable.stud_left_near_1, 1000);
        assertEquals("Calibrate", text(screen, R.id.stud_calibrate_text));
        assertEquals(R.drawable.stud_left_near_1, shown(screen, R.id.stud_thin_left));
        assertEquals(R.drawable.stud_no_stud_grey, shown(screen, R.id.stud_no_stud));
        // An empty message means calibration finished without an error.
        assertEquals("", message());

        // adjustments: the first threshold raised to 120 leaves 115 below every band
        screen.findViewById(R.id.bt_adjustments).performClick();
        EditText first = screen.findViewById(R.id.value_1);
        // The first field starts at 110.0, the same value as t[0] in the decoder test below.
        assertEquals("110.0", first.getText().toString());
        first.setText("120");
        screen.findViewById(R.id.done).performClick();
        StartApp.play(500);
        // With the reading of 115 now under the first threshold of 120, the no-stud icon turns red
        // and the left image switches to its disabled variant.
        assertEquals(R.drawable.stud_no_stud_red, shown(screen, R.id.stud_no_stud));
        assertEquals(R.drawable.stud_left_near_disabled_1, shown(screen, R.id.stud_thin_left));
        // an emptied or non-numeric field keeps its value, the others are taken
        screen.findViewById(R.id.bt_adjustments).performClick();
        EditText second = screen.findViewById(R.id.value_2), third = screen.findViewById(R.id.value_3);
        first.setText("");
        second.setText("abc");
        third.setText("131");
        screen.findViewById(R.id.done).performClick();
        screen.findViewById(R.id.bt_adjustments).performClick();
        // After reopening, the emptied first field and the non-numeric second one both show 120,
        // and the third was taken as 131.
        assertEquals("120.0 120.0 131.0", first.getText() + " " + second.getText() + " " + third.getText());
        // Cancel closes the dialog without applying anything.
        screen.findViewById(R.id.cancel).performClick();

        // a second tap while calibrating cancels it
        screen.findViewById(R.id.stud_calibrate).performClick();
        assertEquals("Calibrating…", text(screen, R.id.stud_calibrate_text));
        screen.findViewById(R.id.stud_calibrate).performClick();
        assertEquals("Calibrate", text(screen, R.id.stud_calibrate_text));
        // A tone id of 0 means no tone is playing after the cancel.
        assertEquals(0, tone(screen));

        ToolStandIn.silent(); // the tool stops answering: no READ in 10 s
        StartApp.play(6000);
        screen.findViewById(R.id.stud_calibrate).performClick();
        // 10.5 s is just past the 10 s window in which a READ must arrive, so calibration reports
        // failure.
        StartApp.play(10_500);
        assertEquals(screen.getString(R.string.calibration_failed), message());
        // Disconnects the tool once the test is done with it.
        ToolStandIn.current().unplug();
    }

    @Test
    public void computeCodesPlacesTheStudByThePreviousAndCurrentValues() {
        // Threshold layout: t[0] to t[3] bound the four distance bands, and t[6] to t[9] are the
        // extra limits used by the close-values cases below.
        float[] t = {110, 120, 130, 140, 25, 1.05f, 1.2f, 400, 150, 400};
        // The arrays are paired by index, and each pair is packed as previous << 10 | current, so
        // each value must fit in 10 bits (0 to 1023). For example, previous 115 with current 0
        // packs to 117760.
        int[] previous = {0, 0, 0, 0, 0, 115, 125, 135, 300, 200}, current = {0, 115, 125, 135, 300, 0, 0, 0, 0, 200};
        String codes = "";
        for (int i = 0; i < previous.length; i++) {
            // Both flags are cleared before every call so one case cannot change how the next is
            // decoded.
            ProtocolDecoder.risingFlag = ProtocolDecoder.fallingFlag = false;
            codes += ProtocolDecoder.computeCodes(previous[i] << 10 | current[i], t);
        }
        // Current alone at 115, 125, 135 and 300 lands in the bands from t[0] up and gives 0, 1, 2
        // and 3. Previous alone at the same values gives the mirror codes 8, 7, 6 and 5, both at
        // zero give no code, and both at 200 give 4.
        assertEquals("[][0][1][2][3][8][7][6][5][4]", codes);
        // close values over thresholds[7]: the current one is scaled by thresholds[6] while the falling flag stays set
        ProtocolDecoder.risingFlag = ProtocolDecoder.fallingFlag = false;
        assertEquals("[3]", ProtocolDecoder.computeCodes(450 << 10 | 450, t).toString());
        assertTrue(ProtocolDecoder.fallingFlag);
        // A second call with the falling flag still set gives the same code.
        assertEquals("[3]", ProtocolDecoder.computeCodes(450 << 10 | 450, t).toString());
        // close values under thresholds[9], the previous one over thresholds[8]: the rising flag
        ProtocolDecoder.risingFlag = ProtocolDecoder.fallingFlag = false;
        assertEquals("[4]", ProtocolDecoder.computeCodes(200 << 10 | 200, t).toString());
        // Only the rising flag is set by this case.
        assertTrue(ProtocolDecoder.risingFlag && !ProtocolDecoder.fallingFlag);
    }
}

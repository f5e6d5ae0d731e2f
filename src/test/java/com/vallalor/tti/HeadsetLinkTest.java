/*
 * Drives the menu and tool screens under Robolectric while ToolStandIn plays a headset tool. The
 * tests check that a plugged tool is identified and opens mode selection, that a silent tool leads
 * through a retry to the earphones hint, that unplugging clears DataBank, and that the battery
 * icon follows the status bits. Time advances through StartApp's play helpers, and dialogs and
 * started activities are read from the shadows.
 */
package com.vallalor.tti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.AudioConnection;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.mode.ModeSelectionActivity;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The headset tool link (issue 3, jobs 1, 2, 3 and 7): a plugged tool identified and read. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetLinkTest {

    /**
     * Reads the newest dialog's message, or an empty string once that dialog is dismissed, so
     * asserting "" means no prompt is left on screen.
     */
    private static String shownMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
    }

    /**
     * Gives the drawable resource the background was built from, or 0 when there is none, so icons
     * are compared by resource id.
     */
    private static int background(ImageView view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void pluggedToolIsIdentifiedOnTheMenuAndOpensItsModeSelection() {
        for (ToolType tool : new ToolType[]{ToolType.LDM, ToolType.LASER_POINTER, ToolType.HEAD_PHONES}) {
            HeadSetActivity menu = (HeadSetActivity) StartApp.start();
            AppSettings.addSkippedProductId(menu, "" + tool.getDeviceId()); // registration was offered before
            ToolStandIn plugged = ToolStandIn.plug(tool);
            assertEquals(menu.getString(R.string.auto_detect_wait_msg), shownMessage());
            assertTrue(menu.isPlayerPlaying());
            // playUntil plays for up to 4000 ms and gives false if no activity started by then,
            // which is the expected outcome for the headphones.
            boolean opened = StartApp.playUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 4000);
            assertEquals(tool, DataBank.getInstance().getDeviceType());
            // Headphones (like the inspection scope) are identified but open nothing; the grid
            // still opens a tapped tool.
            assertEquals(tool.name(), tool != ToolType.HEAD_PHONES, opened);
            if (!opened) {
                GridView grid = menu.findViewById(R.id.gridView);
                // Grid children follow ToolType order, so the ordinal finds the tool's cell; the
                // one-second idle lets the tap's delayed start run.
                grid.performItemClick(grid.getChildAt(tool.ordinal()), tool.ordinal(), 0);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                assertTrue(shadowOf(menu).peekNextStartedActivity() != null);
            }
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(ModeSelectionActivity.class.getName(), next.getComponent().getClassName());
            // Mode selection learns its tool from the device id under "module" in the "bundle"
            // extra.
            assertEquals(tool.getDeviceId(), next.getBundleExtra("bundle").getInt("module"));
            assertEquals("", shownMessage());
            plugged.unplug();
            // After unplugging, ToolStandIn must report its players released before the next tool
            // is plugged.
            assertTrue(plugged.playersReleased());
        }
    }

    @Test
    public void silentToolOffersRetryThenTheEarphonesHint() {
        Activity menu = StartApp.start();
        // 100 ms past the 5000 ms a tool may take to answer, so each play call outlasts one
        // identify wait.
        long timeout = AudioConnection.readTimeoutMs() + 100;
        // The positive button retries and the negative one gives up at once; either way the
        // earphones hint ends the pass.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ToolStandIn silent = ToolStandIn.silent();
            StartApp.play(timeout);
            assertEquals(menu.getString(R.string.unable_to_identify_the_hardware), shownMessage());
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Retry identifies again; a second failure gives the hint.
                assertEquals(menu.getString(R.string.auto_detect_wait_msg), shownMessage());
                StartApp.play(timeout);
            }
            assertEquals(menu.getString(R.string.click_on_earphones), shownMessage());
            silent.unplug();
        }
    }

    @Test
    public void unplugResetsTheBankAndRefreshesTheGrid() {
        HeadSetActivity menu = (HeadSetActivity) StartApp.start();
        AppSettings.addSkippedProductId(menu, "" + ToolType.LDM.getDeviceId());
        ToolStandIn plugged = ToolStandIn.plug(ToolType.LDM);
        StartApp.playUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 4000);
        Activity modes = StartApp.next(menu);
        // Opening and closing mode selection brings the menu back, so the grid can be checked
        // while LDM is identified.
        modes.findViewById(R.id.tutorial_header_menu).performClick();
        StartApp.back(modes);
        GridView grid = menu.findViewById(R.id.gridView);
        assertTrue(grid.getChildAt(ToolType.LDM.ordinal()).isActivated());
        plugged.unplug();
        assertEquals(ToolType.NONE, DataBank.getInstance().getDeviceType());
        assertEquals(ScanMode.IDENTIFY, DataBank.getInstance().getScanMode());
        assertFalse(grid.getChildAt(ToolType.LDM.ordinal()).isActivated());
    }

    @Test
    public void toolScreenBatteryIconFollowsTheStatusBits() {
        // Opens the moisture screen directly; ToolStandIn.current() then sets the value and status
        // the tool answers with.
        HeadSetActivity screen = (HeadSetActivity) StartApp.openTool(ToolType.MOISTURE_METER);
        ImageView battery = screen.findViewById(R.id.battery_level);
        ToolStandIn.current().value(123).status(1);
        // Waits up to 3000 ms for the empty icon, then compares its right padding with 66.66
        // converted through getSizeInPixels.
        assertTrue(StartApp.playUntil(() -> background(battery) == R.drawable.battery_empty, 3000));
        assertEquals(AppUtilities.getSizeInPixels(screen, 66.66f), battery.getPaddingRight());
        // Four readings of an empty battery (status 3) bring the average to the red icon.
        ToolStandIn.current().status(3);
        // The red icon depends on an average of readings, so this allows 8000 ms instead of 3000.
        assertTrue(StartApp.playUntil(() -> background(battery) == R.drawable.battery_empty_red, 8000));
        // Unplugged, the tone stops and the icon shows the red cross.
        assertTrue(screen.isPlayerPlaying());
        ToolStandIn.current().unplug();
        assertFalse(screen.isPlayerPlaying());
        assertTrue(ToolStandIn.current().playersReleased());
        assertEquals(R.drawable.battery_empty_red_cross, background(battery));
    }
}

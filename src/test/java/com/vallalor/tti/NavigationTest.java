/*
 * Walks from the tool menu through mode selection, the tutorial and the laser warning to a tool
 * screen. Each screen is opened directly from an intent shaped as the screen before it would send
 * it. Each tap runs the main looper, and the shadow's started-activity queue shows which screen a
 * tap opened. Chosen modes, the tutorial switch and the user's country are set and read through
 * AppSettings and CountryUtil.
 */
package com.vallalor.tti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.mode.ModeSelectionActivity;
import com.vallalor.tti.mode.WTDActivity;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.settings.AppSettings.OperatingMode;
import com.vallalor.tti.tools.ldm.LDMActivity;
import com.vallalor.tti.tutorial.ProjectOrClipActivity;
import com.vallalor.tti.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Menu -> mode selection -> tutorial -> warning -> tool screen (issue 3, jobs 4, 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Mode selection reads the device id from the "module" entry of a "bundle" extra. With
     * inBundle false, the tutorial and warning screens get that entry as a top-level extra,
     * together with "MODEL NUMBER ES" and a true "warningScreen" flag.
     */
    private static Activity open(Class<?> screen, ToolType tool, boolean inBundle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        Bundle bundle = new Bundle();
        bundle.putInt("module", tool.getDeviceId());
        if (inBundle) intent.putExtra("bundle", bundle);
        else intent.putExtras(bundle).putExtra("MODEL NUMBER ES", tool.getDeviceId()).putExtra("warningScreen", true);
        return StartApp.open(intent);
    }

    /**
     * Idling the main looper after the click lets posted work run, so any screen the click starts
     * is queued before started reads it.
     */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next started activity off the queue, so a second call sees the one after it; null
     * means nothing was started.
     */
    private static String started(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Gives the resource id the image view's drawable was created from.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAToolCellZoomsThenOpensModeSelection() {
        Activity menu = StartApp.start();
        // Treats registration as already offered for LDM, so its tap leads straight on to mode
        // selection.
        AppSettings.addSkippedProductId(menu, "" + ToolType.LDM.getDeviceId());
        GridView grid = menu.findViewById(R.id.gridView);
        // A locked tool with no tool identified, and the laser pointer in a supported country.
        grid.performItemClick(grid.getChildAt(ToolType.MOISTURE_METER.ordinal()), ToolType.MOISTURE_METER.ordinal(), 0);
        ShadowLooper.idleMainLooper();
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.hardware_mismatch), shadowOf(mismatch).getMessage().toString());
        mismatch.dismiss();
        // With the country set, the laser pointer tap must start nothing even after a second of
        // idling.
        CountryUtil.setUserCountryCode(menu, "UK");
        grid.performItemClick(grid.getChildAt(ToolType.LASER_POINTER.ordinal()), ToolType.LASER_POINTER.ordinal(), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(started(menu));
        View cell = grid.getChildAt(ToolType.LDM.ordinal());
        grid.performItemClick(cell, ToolType.LDM.ordinal(), 0);
        // The LDM tap first runs the zoom animation on the cell's image; mode selection starts
        // only after the one-second idle.
        assertTrue(cell.findViewById(R.id.menu_grid_image).getAnimation() != null);
        assertNull(started(menu));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ModeSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ToolType.LDM.getDeviceId(), next.getBundleExtra("bundle").getInt("module"));
    }

    @Test
    public void modeSelectionStoresTheModePerToolAndOpensTheTutorial() {
        Activity ldm = open(ModeSelectionActivity.class, ToolType.LDM, true);
        tap(ldm, R.id.mode_basic);
        assertEquals(TutorialActivity.class.getName(), started(ldm));
        Activity level = open(ModeSelectionActivity.class, ToolType.LASER_LEVEL, true);
        tap(level, R.id.mode_full);
        assertEquals(TutorialActivity.class.getName(), started(level));
        // Each pick starts the tutorial, finishes mode selection and stores the mode for that tool
        // alone: BASIC for LDM, FULL_FEATURE for the laser level.
        assertTrue(ldm.isFinishing() && level.isFinishing());
        assertEquals(OperatingMode.BASIC, AppSettings.getModeLDM(ldm));
        assertEquals(OperatingMode.FULL_FEATURE, AppSettings.getModeLL(ldm));
        // What's the difference: its menu closes it and mode selection.
        Activity ir = open(ModeSelectionActivity.class, ToolType.IR_THERMOMETER, true);
        tap(ir, R.id.mode_wtd);
        // The for-result intent is kept so receiveResult can hand the WTD screen's result back as
        // the answer to that request, which finishes mode selection too.
        Intent wtdIntent = shadowOf(ir).peekNextStartedActivityForResult().intent;
        Activity wtd = StartApp.next(ir);
        assertTrue(wtd instanceof WTDActivity);
        tap(wtd, R.id.tutorial_header_menu);
        assertTrue(wtd.isFinishing());
        shadowOf(ir).receiveResult(wtdIntent, Activity.RESULT_OK, shadowOf(wtd).getResultIntent());
        assertTrue(ir.isFinishing());
        // The header menu closes; nothing chosen, nothing stored.
        Activity again = open(ModeSelectionActivity.class, ToolType.IR_THERMOMETER, true);
        tap(again, R.id.tutorial_header_menu);
        assertTrue(again.isFinishing());
        assertNull(started(again));
        // A tool already accessed skips the choice; laser pointer and stud finder never ask, and
        // each keeps its own mode.
        AppSettings.setModeLP(ldm, OperatingMode.BASIC);
        // LDM was accessed by the first pick above, so none of the three shows the choice; each
        // finishes and starts the tutorial.
        for (ToolType tool : new ToolType[]{ToolType.LDM, ToolType.LASER_POINTER, ToolType.STUD_FINDER}) {
            Activity skipped = open(ModeSelectionActivity.class, tool, true);
            assertTrue(tool.name(), skipped.isFinishing());
            assertEquals(TutorialActivity.class.getName(), started(skipped));
        }
        // The laser pointer keeps the BASIC set by hand, and the stud finder reads FULL_FEATURE
        // without being set here.
        assertEquals(OperatingMode.BASIC, AppSettings.getModeLP(ldm));
        assertEquals(OperatingMode.FULL_FEATURE, AppSettings.getModeST(ldm));
        // Leaving through the header menu did not mark the thermometer as accessed.
        assertFalse(AppSettings.INSTANCE.getModulesAccessed(ldm).contains("" + ToolType.IR_THERMOMETER.getDeviceId()));
    }

    @Test
    public void tutorialPagesAndFinalOptions() {
        Activity tutorial = open(TutorialActivity.class, ToolType.LDM, false);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        // The LDM tutorial has ten pages; on the first, skip shows and next is hidden, so that
        // page's own tutorial_gs_next button moves on.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_skip).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_next).getVisibility());
        pager.findViewById(R.id.tutorial_gs_next).performClick();
        tap(tutorial, R.id.tutorial_next);
        tap(tutorial, R.id.tutorial_previous);
        // Next and then previous land back on page 1, where skip is gone.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_skip).getVisibility());
        // Eight more taps reach the last page, index 9, where next turns into the close icon.
        for (int page = 1; page < 9; page++) tap(tutorial, R.id.tutorial_next);
        assertEquals(9, pager.getCurrentItem());
        assertEquals(R.drawable.tutorial_close, image(tutorial.findViewById(R.id.tutorial_next)));
        int[][] walkthroughs = {{R.id.tutorial_final_option_project, R.layout.activity_tutorial_create_project},
                {R.id.tutorial_final_option_sharing, R.layout.activity_tutorial_sharing_project},
                {R.id.tutorial_final_option_clip, R.layout.activity_tutorial_attach_clip},
                {R.id.tutorial_final_option_notes, R.layout.activity_tutorial_notes}};
        // Each final option starts ProjectOrClipActivity for a result, with the walkthrough's
        // layout in the "layoutId" extra.
        for (int[] option : walkthroughs) {
            tap(tutorial, option[0]);
            Intent walkthrough = shadowOf(tutorial).getNextStartedActivityForResult().intent;
            assertEquals(ProjectOrClipActivity.class.getName(), walkthrough.getComponent().getClassName());
            assertEquals(option[1], walkthrough.getIntExtra("layoutId", 0));
        }
        tap(tutorial, R.id.tutorial_final_option_feedback);
        assertEquals(tutorial.getString(R.string.feedback_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Next on the last page finishes the tutorial and starts the warning with the tool's
        // device id under "MODEL NUMBER ES".
        tap(tutorial, R.id.tutorial_next);
        assertTrue(tutorial.isFinishing());
        Intent warning = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ToolType.LDM.getDeviceId(), warning.getIntExtra("MODEL NUMBER ES", 0));
        // The stud finder tutorial has five pages.
        assertEquals(5, ((ViewPager) open(TutorialActivity.class, ToolType.STUD_FINDER, false)
                .findViewById(R.id.tutorial_pager)).getAdapter().getCount());
    }

    @Test
    public void skippedOrDisabledTutorialLeadsThroughTheWarningToTheToolScreen() {
        Activity stud = open(TutorialActivity.class, ToolType.STUD_FINDER, false);
        // Skip opens the warning screen straight away.
        tap(stud, R.id.tutorial_skip);
        assertEquals(LaserWarningActivity.class.getName(), started(stud));
        Activity ldm = open(TutorialActivity.class, ToolType.LDM, false);
        // Disabling stores the tutorial as off for LDM before moving on to its warning.
        tap(ldm, R.id.tutorial_disable);
        assertFalse(AppSettings.isDeviceTutorial(ldm, ToolType.LDM));
        Activity warning = StartApp.next(ldm);
        assertEquals(R.drawable.device_warning_ldm, image(warning.findViewById(R.id.iv_warning_image)));
        // OK on the warning finishes it and opens the tool's own screen.
        tap(warning, R.id.lw_ok);
        assertTrue(warning.isFinishing());
        assertTrue(StartApp.next(warning) instanceof LDMActivity);
        // Setting BASIC for the thermometer gives the loop its second case, beside LDM, whose
        // tutorial was just disabled.
        AppSettings.setModeIR(ldm, OperatingMode.BASIC);
        // With the tutorial off, or in BASIC mode, the tutorial goes straight on to the warning.
        for (ToolType tool : new ToolType[]{ToolType.LDM, ToolType.IR_THERMOMETER}) {
            Activity skipped = open(TutorialActivity.class, tool, false);
            assertTrue(skipped.isFinishing());
            assertEquals(LaserWarningActivity.class.getName(), started(skipped));
        }
        // A UK user gets a country-specific thermometer warning image.
        CountryUtil.setUserCountryCode(ldm, "UK");
        Activity supported = open(LaserWarningActivity.class, ToolType.IR_THERMOMETER, false);
        assertEquals(R.drawable.device_warning_ir_thermometer_gb, image(supported.findViewById(R.id.iv_warning_image)));
    }
}

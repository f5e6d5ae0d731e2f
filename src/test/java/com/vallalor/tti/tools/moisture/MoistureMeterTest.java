/*
 * Robolectric tests that drive the moisture meter screen through a simulated tool and check what
 * it shows and stores. Each test calls open() first, which marks the tool's registration as
 * skipped, opens the screen and keeps the simulated tool; unplug() runs after every test to
 * disconnect it. read() sends a raw value and lets the clock run until the percentage text
 * matches. Other helpers inspect the drop image, screenshot files, database rows and gallery
 * inserts, and the tests let the clock run through StartApp because files and rows are written off
 * the main thread.
 */
package com.vallalor.tti.tools.moisture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tools.ToolScreensTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoistureMeterTest {

    /**
     * Set by open(); every test calls open() before touching it.
     */
    private MoistureActivity meter;
    /**
     * Null until open() runs, which is why unplug() checks it.
     */
    private ToolStandIn tool;

    /** The moisture meter plugged and identified from the menu, on its screen. */
    private void open() {
        // The user skipped the tool's registration on an earlier visit.
        AppSettings.addSkippedProductId(RuntimeEnvironment.getApplication(), "" + ToolType.MOISTURE_METER.getDeviceId());
        // The cast holds only because openTool returns the screen for the moisture meter tool
        // type.
        meter = (MoistureActivity) StartApp.openTool(ToolType.MOISTURE_METER);
        tool = ToolStandIn.current();
    }

    @After
    public void unplug() {
        if (tool != null) tool.unplug();
    }

    /** The tool sends {@code raw}; returns the percentage the screen shows once it arrived. */
    private String read(int raw, String expected) {
        // The tool is fed ten times the raw value, so read(20, ...) sends 200.
        tool.value(raw * 10);
        TextView shown = meter.findViewById(R.id.humidity_percentage);
        // The boolean from playUntil is ignored; the text is returned either way, so on a timeout
        // the caller's assertEquals reports the value actually shown.
        StartApp.playUntil(() -> shown.getText().toString().equals(expected), 3000);
        return shown.getText().toString();
    }

    private int dropLevel() {
        Drawable drop = ((ImageView) meter.findViewById(R.id.moisture_drop)).getDrawable();
        // Layer 1 of the drop's LayerDrawable is the level image; the test compares the resource
        // id it was created from.
        return shadowOf(((LayerDrawable) drop).getDrawable(1)).getCreatedFromResId();
    }

    /** Lets the clock run until {@code done} holds (files and rows are written off the main thread). */
    private static void until(BooleanSupplier done) {
        // Waits at most 10000 ms of simulated time and fails the test if the condition never
        // holds.
        assertTrue(StartApp.playUntil(done, 10000));
    }

    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at (100, 300), passes its midpoint at t+10 and ends at t+20; for
        // example (0, -300) ends at (100, 0), an upward swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 300 + dy, 0));
    }

    private Cursor moistureRows() {
        // The database file is opened directly and read-only, and callers close the cursor with
        // try-with-resources.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(meter.getDatabasePath("TTIDatabase").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Column order matters to callers: 0 is the name, 1 the humidity text, 2 the image path, 3
        // the project.
        return db.rawQuery("SELECT wood_name, wood_humidity, path, projectId FROM Moisture", null);
    }

    @Test
    public void liveReadingShowsThePercentageOfTheChosenMaterialWithDropAndBattery() {
        open();
        assertTrue("reading tone plays on resume", meter.isPlayerPlaying());
        // Status 0 gives the plain empty battery, in contrast to status 3 in the thresholds test.
        tool.status(0);
        // Oak (the default material) reads from column 1; raw 20 is row 7.
        assertEquals("18.7%", read(20, "18.7%"));
        assertEquals("Oak", ((TextView) meter.findViewById(R.id.meterial)).getText().toString());
        assertEquals(R.drawable.mm_drop_yellow, dropLevel());
        ImageView battery = meter.findViewById(R.id.battery_level);
        assertEquals(R.drawable.battery_empty, shadowOf(battery.getBackground()).getCreatedFromResId());
    }

    @Test
    public void materialRowOpensTheListAndTheReadingUsesTheChosenMaterialsColumn() {
        open();
        meter.findViewById(R.id.meterial).performClick();
        MaterialActivity list = (MaterialActivity) StartApp.next(meter);
        ListView rows = list.findViewById(R.id.meterial_list_view);
        // The material list has 14 entries, and position 9 is Walnut.
        assertEquals(14, rows.getAdapter().getCount());
        rows.performItemClick(null, 9, 9); // Walnut
        assertEquals(9, AppSettings.getMoistureMaterialIndex(list));
        list.findViewById(R.id.back_button).performClick();
        // Returning to the meter resumes it, which refreshes the material label and restarts the
        // tone.
        StartApp.back(list);

        assertEquals("Walnut", ((TextView) meter.findViewById(R.id.meterial)).getText().toString());
        // Walnut reads from column 2, and the reading tone started again by itself on resume.
        assertEquals("36.8%", read(20, "36.8%"));
    }

    @Test
    public void shutterCapturesThenSwipeUpSavesAndSwipeRightDiscards() {
        // The permission and the save-to-album setting are put in place before open(), so they are
        // set when the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.setSaveToPhotoAlbumMM(RuntimeEnvironment.getApplication(), true);
        open();
        // Waits for a reading so that the capture has a value to show.
        read(20, "18.7%");

        meter.findViewById(R.id.shutter).performClick();
        View thumbnail = meter.findViewById(R.id.thumbnail_layout);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals("Oak", ((TextView) meter.findViewById(R.id.meterail_name_moisture)).getText().toString());
        assertEquals("18.7%", ((TextView) meter.findViewById(R.id.meterial_image_text_info)).getText().toString());
        // The screenshot is written and the first-capture hint plays, then the thumbnail takes swipes.
        until(() -> shots().length == 1 && thumbnail.isEnabled());
        File[] shots = shots();
        assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));

        swipe(thumbnail, 0, -300);
        // An upward swipe saves: the thumbnail hides, one image goes to the gallery and one row is
        // written.
        until(() -> thumbnail.getVisibility() == View.GONE && galleryInserts() == 1);
        try (Cursor row = moistureRows()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Oak", row.getString(0));
            assertEquals("18.7%", row.getString(1));
            // The row stores a .jpeg path, and the screenshot's name is that path with ".jpeg"
            // replaced by "-screenshot.png".
            assertEquals(shots[0].getPath(), row.getString(2).replace(".jpeg", "-screenshot.png"));
        }

        meter.findViewById(R.id.shutter).performClick();
        until(() -> shots().length == 2);
        // A rightward swipe discards: the second screenshot is deleted and no second row is added.
        swipe(thumbnail, 300, 0);
        until(() -> thumbnail.getVisibility() == View.GONE);
        assertEquals(1, shots().length);
        try (Cursor rows = moistureRows()) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void notesHistoryAndSettingsOpenFromTheScreen() {
        open();
        meter.findViewById(R.id.notes).performClick();
        // The projectId extra is read before StartApp.next consumes the intent; -1 means it was
        // absent.
        int project = shadowOf(meter).peekNextStartedActivity().getIntExtra("projectId", -1);
        Activity notes = StartApp.next(meter);
        assertTrue(notes instanceof NotesActivity);
        assertEquals("Default Project", ((TextView) notes.findViewById(R.id.iv_project_name)).getText().toString());
        notes.finish();
        StartApp.back(notes);

        DatabaseManager db = new DatabaseManager(meter, "TTIDatabase", 3, DatabaseSchema.createStatements);
        int[] stored = {0};
        // One row goes to the current project and one to the next id, so the history can show it
        // filters by project.
        for (int id : new int[]{project, project + 1}) {
            ContentValues row = new ContentValues();
            row.put("wood_name", "Oak");
            row.put("wood_humidity", id + ".0%");
            row.put("projectId", id);
            row.put("timestamp", System.currentTimeMillis());
            // The insert finishes asynchronously; the callback counts completions so the test
            // waits for both rows.
            db.insert("Moisture", row, (rows, status) -> stored[0]++);
        }
        until(() -> stored[0] == 2);
        meter.findViewById(R.id.history).performClick();
        Activity history = StartApp.next(meter);
        assertTrue(history instanceof ToolHistoryActivity);
        TextView header = history.findViewById(R.id.top_bar_header_text_view);
        ListView records = history.findViewById(R.id.history_listView);
        until(() -> header.getText().length() > 0 && records.getAdapter().getCount() > 0);
        assertEquals("Default Project", header.getText().toString());
        // Only the current project's row is listed.
        assertEquals(1, records.getAdapter().getCount());
        history.finish();
        StartApp.back(history);

        meter.findViewById(R.id.settings).performClick();
        Activity settings = StartApp.next(meter);
        assertTrue(settings instanceof MoistureMeterSettingsActivity);
        CheckBox hideProject = settings.findViewById(R.id.mm_settings_hideProject);
        CheckBox timestamp = settings.findViewById(R.id.mm_settings_timestamp);
        // The timestamp option starts checked; both clicks flip the stored settings.
        assertTrue(timestamp.isChecked());
        hideProject.performClick();
        timestamp.performClick();
        settings.findViewById(R.id.settings_back).performClick();
        StartApp.back(settings);
        assertTrue(AppSettings.isHideProjectNameMM(meter));
        assertFalse(AppSettings.isTimestampMM(meter));
        // Hiding the project name hides the switcher as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, meter.findViewById(R.id.project_switcher).getVisibility());

        // A changed mode restarts the screen: a fresh one opens and this one closes.
        meter.findViewById(R.id.settings).performClick();
        Activity modes = StartApp.next(meter);
        ToolScreensTest.choose(modes.findViewById(R.id.settings_device_mode), "Basic");
        modes.findViewById(R.id.settings_back).performClick();
        until(modes::isFinishing);
        StartApp.back(modes);
        // The settings result is handed to the meter by hand, which then starts a fresh
        // MoistureActivity and finishes itself.
        shadowOf(meter).receiveResult(modes.getIntent(), shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        assertEquals(MoistureActivity.class.getName(), shadowOf(meter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(meter.isFinishing());
    }

    @Test
    public void tableRowsClampOddReadingsAndColourThresholds() {
        open();
        // Column 1 (Oak): below 6 clamps to row 0, above 44 to row 19; odd readings sit halfway
        // to the row below; rows 0-6 are green, 7-9 yellow, 10-19 red.
        assertEquals("17.6%", read(19, "17.6%"));
        assertEquals(R.drawable.mm_drop_yellow, dropLevel());
        // 3 is below 6, so it clamps to row 0, showing 0.0% with a green drop.
        assertEquals("0.0%", read(3, "0.0%"));
        assertEquals(R.drawable.mm_drop_green, dropLevel());
        assertEquals("19.4%", read(22, "19.4%"));
        assertEquals("22.4%", read(26, "22.4%"));
        assertEquals(R.drawable.mm_drop_red, dropLevel());
        // 60 is above 44, so it clamps to row 19.
        assertEquals("33.0%", read(60, "33.0%"));
        // A tool whose battery reports level 3 shows the empty red battery.
        tool.status(3);
        // Gives the status 1500 ms of simulated time to reach the screen.
        StartApp.play(1500);
        ImageView battery = meter.findViewById(R.id.battery_level);
        assertEquals(R.drawable.battery_empty_red, shadowOf(battery.getBackground()).getCreatedFromResId());
    }

    private int galleryInserts() {
        // Counts only inserts into the external images collection; the save swipe expects exactly
        // one.
        return (int) shadowOf(meter.getContentResolver()).getInsertStatements().stream()
                .filter(insert -> insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count();
    }

    /** The screenshots the screen keeps in the app directory. */
    private File[] shots() {
        // Lists only names ending in "-screenshot.png" in the private app directory, so other
        // files there are not counted.
        return meter.getDir("RYOBIAPP", Activity.MODE_PRIVATE).listFiles((dir, name) -> name.endsWith("-screenshot.png"));
    }
}

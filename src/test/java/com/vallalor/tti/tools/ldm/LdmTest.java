/*
 * Robolectric tests of the LDM screens. They cover live readings from ToolStandIn, shape
 * measurements that combine readings, photos saved with their reading, the drawing screen that
 * labels lines over a photo, the level display from the rotation sensor, and notes and settings.
 * The helpers here drive touches, yes/no result screens, context menus and alert dialogs. await
 * polls the main looper while database and file work finishes. A Measurement holds its readings as
 * children of a shape; the drawing screen receives one through its intent together with the photo
 * path, and measurementRules checks the arithmetic directly.
 */
package com.vallalor.tti.tools.ldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.custom.VallalorLaserCanvasView;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tools.ldm.Measurement.ShapeType;
import com.vallalor.tti.tools.ldm.drawing.LDMDrawingActivity;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LdmTest {

    /** Lets background work (database, file saving, coroutines) finish, up to three seconds. */
    static boolean await(BooleanSupplier done) throws Exception {
        // Each pass sleeps 10 ms of real time for other threads and advances the main looper 10 ms
        // so posted work runs. The final check reports whether the condition held, for the caller
        // to assert.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    static void tap(View view, float x, float y) {
        // Both events share one down time, and the up comes 50 ms later; the looper then advances
        // 100 ms so the screen's touch handling runs.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Opens the yes/no screen `from` started for a result, taps yes or no and hands the answer back. */
    static String answer(Activity from, boolean yes) {
        // The dialog is its own activity, started for a result; its result code and intent are
        // passed back to from by hand, because Robolectric does not deliver results on its own.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        Activity dialog = StartApp.open(asked.intent);
        String message = ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
        dialog.findViewById(yes ? R.id.dialog_yes : R.id.dialog_no).performClick();
        shadowOf(from).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return message;
    }

    static List<String> labels(ViewGroup canvas) {
        // Collects the value text of each child that has one, in child order; children without a
        // drawing_widget_value view are skipped, so an empty list means no labelled lines.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            TextView value = canvas.getChildAt(i).findViewById(R.id.drawing_widget_value);
            if (value != null) texts.add(value.getText().toString());
        }
        return texts;
    }

    @Test
    public void drawingLabelsLinesDeletesThemAndSavesOverThePhoto() throws Exception {
        // What LDMActivity hands on for a square of 3.048 m by 1.524 m photographed at 1000.jpeg.
        File dir = AppUtilities.getAppDir(RuntimeEnvironment.getApplication());
        // A 40 x 30 all-blue picture is written, PNG-encoded, under the no-result path LDMActivity
        // derives from 1000.jpeg; any blue in the saved picture comes from it.
        String path = dir + "/1000.jpeg";
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(LDMActivity.Companion.buildNoResultPath(path))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 3.048 m and 1.524 m are exactly 10 ft and 5 ft, hence the labels 10'0" and 5'0".
        Measurement square = new Measurement(ShapeType.SQUARE);
        for (float side : new float[]{3.048f, 1.524f}) {
            Measurement child = new Measurement(ShapeType.SQUARE);
            child.setValue(side);
            square.addChild(child);
            SystemClock.sleep(5);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LDMDrawingActivity.class)
                .putExtra("project_name", "Kitchen").putExtra("path", path).putExtra("value", square);
        Activity drawing = StartApp.open(intent);
        ViewGroup canvas = drawing.findViewById(R.id.drawing_canvas);
        TextView instruction = drawing.findViewById(R.id.drawing_instruction);
        assertEquals("Draw the line for Length", instruction.getText().toString());

        // Each pair of taps draws one line: (40,100) to (200,100) answers Length, then (60,150) to
        // (60,300) answers Width.
        tap(canvas, 40, 100);
        tap(canvas, 200, 100);
        tap(canvas, 60, 150);
        tap(canvas, 60, 300);
        assertEquals(List.of("10'0\"", "5'0\""), labels(canvas));
        assertEquals("Touch and hold a line to delete it", instruction.getText().toString());

        // The colour applies to the drawn lines; the label of canvas child 1 is checked for white.
        click(drawing, R.id.drawing_color_white);
        assertEquals(Color.WHITE, ((TextView) canvas.getChildAt(1).findViewById(R.id.drawing_widget_value)).getCurrentTextColor());

        // Child 2 is the Width line; deleting it leaves the Length label, and the instruction asks
        // for Width again.
        canvas.getChildAt(2).performLongClick();
        assertEquals("Delete the line for Width?", answer(drawing, true));
        assertEquals(List.of("10'0\""), labels(canvas));
        assertEquals("Draw the line for Width", instruction.getText().toString());

        drawing.findViewById(R.id.drawing_control_delete).performClick();
        assertEquals("Delete all lines?", answer(drawing, true));
        assertEquals(List.of(), labels(canvas));

        // With the first line deleted, Delete all still clears the second.
        tap(canvas, 40, 100);
        tap(canvas, 200, 100);
        tap(canvas, 60, 150);
        tap(canvas, 60, 300);
        // Child 1 is the Length line again; deleting it leaves only the 5'0" Width label.
        canvas.getChildAt(1).performLongClick();
        assertEquals("Delete the line for Length?", answer(drawing, true));
        assertEquals(List.of("5'0\""), labels(canvas));
        drawing.findViewById(R.id.drawing_control_delete).performClick();
        assertEquals("Delete all lines?", answer(drawing, true));
        assertEquals(List.of(), labels(canvas));

        tap(canvas, 40, 100);
        tap(canvas, 200, 100);
        // Save writes the picture to the screenshot path and finishes the screen; await waits for
        // that finish.
        drawing.findViewById(R.id.drawing_control_save).performClick();
        File saved = new File(AppUtilities.toScreenshotPath(path));
        assertTrue(await(drawing::isFinishing));
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertTrue(has(result, Color.BLUE) && has(result, Color.WHITE));   // the photo under a white line
    }

    /**
     * Scans every pixel for an exact ARGB match and returns true at the first one.
     */
    static boolean has(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) == color) return true;
        }
        return false;
    }

    /** Plugs the LDM on the menu (registration skipped earlier) and follows the screens to the tool screen. */
    static LDMActivity openLdm() {
        AppSettings.addSkippedProductId(RuntimeEnvironment.getApplication(), ToolType.LDM.getDeviceId() + "");
        return (LDMActivity) StartApp.openTool(ToolType.LDM);
    }

    /**
     * Set by levelFollowsTheRotationSensor before its screen opens and read by tilt; null until
     * then.
     */
    static Sensor rotation;

    /**
     * The phone's rotation vector sensor reports a tilt. As the phone's sensor manager does (it
     * starts each listener at accuracy 0 and calls onAccuracyChanged before the first event whose
     * accuracy differs), the accuracy is reported first; Robolectric's sendSensorEventToListeners
     * alone does not report it.
     */
    static void tilt(Activity screen, float... q) throws Exception {
        SensorManager sensors = screen.getSystemService(SensorManager.class);
        // Reports high accuracy to every registered listener before the event, so a listener that
        // checks accuracy accepts it.
        for (SensorEventListener l : shadowOf(sensors).getListeners()) l.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(q)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // About 200 ms of sleeps and looper runs for the updates the screen posts.
        for (int k = 0; k < 20; k++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        View root = screen.getWindow().getDecorView();
        // Draws the whole window into an offscreen bitmap so every view's draw code runs with the
        // new angle, as a device frame would.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Returns an empty string for any view that is not VISIBLE, so an expected "" means hidden
        // or empty.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    @Test
    public void levelFollowsTheRotationSensor() throws Exception {
        // The sensor is created and added to the application's sensor manager before the activity
        // is built, so it is present when the screen starts.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(rotation);
        Activity screen = Robolectric.buildActivity(LDMActivity.class).setup().get();
        VallalorLaserCanvasView level = screen.findViewById(R.id.ldm_level_line);

        // 0.01745 is about sin(1°), half of a 2 degree turn about x; 0.02618 is about sin(1.5°),
        // for 3 degrees.
        tilt(screen, 0.01745f, 0, 0, 0.99985f);    // lying flat, tilted 2 degrees
        tilt(screen, 0.02618f, 0, 0, 0.99966f);    // then 3 degrees
        // Lying flat, the angle shows in the circle, and the side text is hidden.
        assertTrue(level.isInRange);
        assertEquals("3°", text(screen, R.id.tv_circle_current_angle));
        assertEquals("", text(screen, R.id.tv_current_angle));

        tilt(screen, 0.66446f, -0.24184f, 0.24184f, 0.66446f);    // held upright, rolled 40 degrees
        tilt(screen, 0.65328f, -0.2706f, 0.2706f, 0.65328f);    // then 45
        // Upright, the circle text hides and the side text shows 44° against a 0° reference.
        assertFalse(level.isInRange);
        assertEquals("44°", text(screen, R.id.tv_current_angle));
        assertEquals("0°", text(screen, R.id.tv_reference_angle));
        assertEquals("", text(screen, R.id.tv_circle_current_angle));
    }

    static String live(Activity screen) {
        return ((TextView) screen.findViewById(R.id.live_reading)).getText().toString();
    }

    /** The tool measures `raw` mm; once the screen shows it, the shutter takes the reading. */
    static void read(Activity screen, int raw, String shown) {
        // The assert's message argument is evaluated before playUntil runs, so on failure it shows
        // the live text from before the wait.
        ToolStandIn.current().value(raw);
        assertTrue(live(screen), StartApp.playUntil(() -> live(screen).equals(shown), 3000));
        screen.findViewById(R.id.camera_shutter).performClick();
        ShadowLooper.idleMainLooper();
    }

    static List<String> messages() {
        // Messages of the alert dialogs still showing, in the order Robolectric recorded them;
        // dismissed dialogs are left out.
        List<String> shown = new ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) shown.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return shown;
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Fails on a disabled or hidden view, so a test cannot click a control the user could not
        // reach; then runs the main looper once.
        assertTrue(view.isEnabled() && view.isShown());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void laserShowsTheLiveDistanceAndADoubleTapSwitchesUnits() throws Exception {
        LDMActivity screen = openLdm();
        // 610 mm is 0.61 m, about 2.001 ft, shown as 2'0".
        ToolStandIn tool = ToolStandIn.current().value(610);
        click(screen, R.id.laser);
        assertTrue(screen.isPlayerPlaying());
        assertTrue(StartApp.playUntil(() -> live(screen).equals("2'0\""), 3000));   // 0.61 m
        TextView reading = screen.findViewById(R.id.live_reading);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 150 ms apart make a double tap on the reading, which switches to
        // metric and stores that for the LDM.
        for (int i = 0; i < 2; i++) {
            reading.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
            reading.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals(AppSettings.UnitOfMeasure.METRIC, AppSettings.getUnitOfMeasureLDM(screen));
        assertEquals("0.61 m", live(screen));
        // 1234 mm shows as 1.23 m, with two decimals.
        tool.value(1234);
        assertTrue(StartApp.playUntil(() -> live(screen).equals("1.23 m"), 3000));

        click(screen, R.id.laser);   // laser off: the tool is quiet before it is unplugged
        StartApp.play(1000);
        tool.unplug();
        // Unplugging turns the laser button off; tapping it again brings up the plug-in alert,
        // which is dismissed with its positive button.
        assertFalse(screen.findViewById(R.id.laser).isSelected());
        click(screen, R.id.laser);
        assertEquals(List.of("Please plug in the Laser Distance Measure."), messages());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Plugging a different tool brings the mismatch alert within two seconds of play.
        ToolStandIn.plug(ToolType.LASER_LEVEL);
        StartApp.play(2000);
        assertEquals(List.of("The connected tool does not match this screen."), messages());
        ToolStandIn.current().unplug();
    }

    @Test
    public void shapesStepThroughTheirReadingsAndCombine() throws Exception {
        AppSettings.setUnitOfMeasureLDM(RuntimeEnvironment.getApplication(), AppSettings.UnitOfMeasure.METRIC);
        LDMActivity screen = openLdm();
        TextView part = screen.findViewById(R.id.live_reading_next_line);
        ListView list = screen.findViewById(R.id.lv_readings);
        // A square takes two readings. After the first, the live line asks for Width; after the
        // second, it shows the area 2 x 3 = 6.
        click(screen, R.id.distance_measures_square);
        click(screen, R.id.laser);
        read(screen, 2000, "2.0 m");
        assertEquals("Width", live(screen));
        read(screen, 3000, "3.0 m");
        assertEquals("6.0 m²", live(screen));
        assertEquals("Area", part.getText().toString());

        // Plus starts a second square, 1 x 2 = 2 m², which adds to the total; the list then holds
        // both shapes.
        click(screen, R.id.distance_measures_plus);
        click(screen, R.id.laser);
        read(screen, 1000, "1.0 m");
        read(screen, 2000, "2.0 m");
        assertEquals("8.0 m²", live(screen));   // 6 m² + 2 m²
        assertEquals(2, list.getAdapter().getCount());

        // Switching to a triangle asks to clear the earlier readings; yes empties the list.
        click(screen, R.id.distance_measures_triangle);
        assertEquals(List.of("Clear the previous measurements?"), messages());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        click(screen, R.id.laser);
        // Triangle readings are taken base first, then hypotenuse, so 5 m followed by 4 m gives
        // Error.
        read(screen, 5000, "5.0 m");
        assertEquals("Hypotenuse", live(screen));
        read(screen, 4000, "4.0 m");
        assertEquals("Error", live(screen));   // the base is longer than the hypotenuse

        // Trash empties the list and resets the live reading to 0.0 m.
        click(screen, R.id.distance_measures_trash);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0.0 m", live(screen));
        ToolStandIn.current().unplug();
    }

    static String[] jpegs(File dir) {
        // Names in dir ending in .jpeg; File.list returns null if the directory cannot be read.
        return dir.list((d, name) -> name.endsWith(".jpeg"));
    }

    @Test
    public void photoIsSavedWithItsReadingOrDiscarded() throws Exception {
        AppSettings.setUnitOfMeasureLDM(RuntimeEnvironment.getApplication(), AppSettings.UnitOfMeasure.METRIC);
        LDMActivity screen = openLdm();
        click(screen, R.id.laser);
        read(screen, 2500, "2.5 m");
        // Camera permission is granted before the toggle, which is then expected to be selected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        click(screen, R.id.camera_toggle);
        assertTrue(screen.findViewById(R.id.camera_toggle).isSelected());
        File dir = AppUtilities.getAppDir(screen);
        // The shutter writes a jpeg plus two files derived from its path, the screenshot and the
        // no-result copy; await waits until both have content.
        click(screen, R.id.camera_shutter);
        String photo = new File(dir, jpegs(dir)[0]).getPath();
        File shot = new File(AppUtilities.toScreenshotPath(photo)), raw = new File(LDMActivity.Companion.buildNoResultPath(photo));
        assertTrue(await(() -> shot.length() > 0 && raw.length() > 0));

        // A left swipe on the thumbnail saves the reading. The row is then read from TTIDatabase
        // directly, joined to its project.
        swipe(screen.findViewById(R.id.thumbnail), -150, 0);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                screen.getDatabasePath("TTIDatabase").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        String row = "SELECT d.path, d.value, d.units, p.project_name FROM Distance d JOIN Projects p ON d.projectId = p.projectId";
        // Waits for exactly one Distance row before reading it.
        assertTrue(await(() -> android.database.DatabaseUtils.queryNumEntries(db, "Distance") == 1));
        try (android.database.Cursor c = db.rawQuery(row, null)) {
            c.moveToFirst();
            assertEquals(List.of(photo, "2.5", "LINE", "Default Project"), List.of(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        db.close();
        // After saving, the screen asks whether to draw; yes starts LDMDrawingActivity with the
        // photo path and a Measurement whose first child holds 2.5.
        assertEquals("Draw the measurement on the photo?", answer(screen, true));
        Intent draw = shadowOf(screen).getNextStartedActivity();
        assertEquals(LDMDrawingActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals(photo, draw.getStringExtra("path"));
        assertEquals(2.5f, ((Measurement) draw.getSerializableExtra("value")).getChildren().get(0).getValue(), 0);
        click(screen, R.id.iv_history);
        Activity history = StartApp.open(shadowOf(screen).getNextStartedActivity());
        ListView records = history.findViewById(R.id.history_listView);
        // The history screen loads its list in the background, so the count is awaited.
        assertTrue(await(() -> records.getAdapter().getCount() == 1));
        assertTrue(StartApp.visibleTexts(history).contains("LDM Readings"));

        // The clock moves on a second before the second shot; the loop below takes the second file
        // as the name the first path does not end with.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(screen, R.id.camera_shutter);
        String second = null;
        for (String name : jpegs(dir)) if (!photo.endsWith(name)) second = new File(dir, name).getPath();
        File secondShot = new File(AppUtilities.toScreenshotPath(second));
        assertTrue(await(() -> secondShot.length() > 0));
        // A down swipe discards the shot, deleting both the jpeg and its screenshot.
        swipe(screen.findViewById(R.id.thumbnail), 0, 150);
        assertFalse(new File(second).exists());
        assertFalse(secondShot.exists());
        ToolStandIn.current().unplug();
    }

    static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Starts from the view's centre. Three moves follow at a quarter, half and three quarters
        // of (dx, dy), 10 ms apart, then the up lands at the full offset at 40 ms; with dx = -150
        // the moves land at -37.5, -75 and -112.5 px.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view that opens a context menu and picks the item titled `item`. */
    static void choose(Activity screen, int id, String item) {
        // Items are matched by their toString text, and every match is clicked; if nothing
        // matches, the menu is left as it was.
        click(screen, id);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) list.performItemClick(list.getChildAt(i), i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notesAndSettingsOpenFromTheScreen() throws Exception {
        LDMActivity screen = openLdm();
        // Notes open in a separate screen, which names the default project.
        click(screen, R.id.iv_notes);
        Activity notes = StartApp.open(shadowOf(screen).getNextStartedActivity());
        assertEquals("Default Project", text(notes, R.id.iv_project_name));

        click(screen, R.id.settings);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<LDMSettingsActivity> controller =
                Robolectric.buildActivity(LDMSettingsActivity.class, asked.intent).setup();
        LDMSettingsActivity settings = controller.get();
        // Sets metric units, clicks the timestamp and hide-project boxes once each, and chooses
        // basic mode; the timestamp row hides at once. After saving, the timestamp is expected off
        // and the project name hidden.
        choose(settings, R.id.ldm_settings_unitsOfMeasure, "Metric");
        click(settings, R.id.ldm_settings_timestamp);
        click(settings, R.id.ldm_settings_hideProject);
        choose(settings, R.id.settings_device_mode, "Basic");
        assertEquals(View.GONE, settings.findViewById(R.id.ldm_settings_timestamp_layout).getVisibility());
        click(settings, R.id.settings_back);
        assertTrue(await(settings::isFinishing));
        controller.pause().stop().destroy();
        assertEquals(AppSettings.UnitOfMeasure.METRIC, AppSettings.getUnitOfMeasureLDM(screen));
        assertTrue(!AppSettings.isTimestampLDM(screen) && AppSettings.isHideProjectNameLDM(screen));
        assertEquals(AppSettings.OperatingMode.BASIC, AppSettings.getModeLDM(screen));

        // Passing the result back makes the tool screen start a new LDMActivity and finish itself.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Activity restarted = StartApp.open(shadowOf(screen).getNextStartedActivity());
        assertTrue(restarted instanceof LDMActivity);
        assertTrue(screen.isFinishing());   // the restarted screen takes this one's place
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.bm_layout).getVisibility());
        // camera_shutter is read as a TextView; the empty string means it is not visible.
        assertEquals("", text(restarted, R.id.camera_shutter));   // basic mode hides the shutter
        click(restarted, R.id.laser);
        // In basic mode, turning the laser on shows the calculating text in the reading tag.
        assertEquals(restarted.getString(R.string.calculating), text(restarted, R.id.bm_reading_tag));
        ToolStandIn.current().unplug();
    }

    @Test
    public void measurementRules() {
        // Only create() runs; the screen is never started or resumed.
        Robolectric.buildActivity(LDMActivity.class).create();
        Measurement square = shape(ShapeType.SQUARE, 2f, 3f);
        // measure(true) gives metres and measure(false) gives feet; 6.56 x 9.84 = 64.55.
        assertEquals(6f, square.measure(true), 0);
        assertEquals("Area", square.getLabel());
        assertEquals(64.55f, square.measure(false), 0);   // 6.56 ft x 9.84 ft
        // A cube's three sides give 2 x 3 x 1 = 6 and the label Volume.
        Measurement cube = shape(ShapeType.CUBE, 2f, 3f, 1f);
        assertEquals(6f, cube.measure(true), 0);
        assertEquals("Volume", cube.getLabel());
        // Base 3 and hypotenuse 5 give sqrt(25 - 9) = 4; swapped, the result is Float.MAX_VALUE
        // and the shape is marked reversed.
        Measurement triangle = shape(ShapeType.TRIANGLE, 3f, 5f);   // base, then hypotenuse
        assertEquals(4f, triangle.measure(true), 0);
        assertFalse(triangle.isReversed());
        Measurement reversed = shape(ShapeType.TRIANGLE, 5f, 3f);
        assertEquals(Float.MAX_VALUE, reversed.measure(true), 0);
        assertTrue(reversed.isReversed());
        // A line's two readings give their difference, 5 - 2 = 3; made additive, it gives their
        // sum instead, here in feet.
        Measurement line = shape(ShapeType.LINE, 2f, 5f);
        assertEquals(3f, line.measure(true), 0);
        line.setAdditive(true);
        assertEquals(22.96f, line.measure(false), 0);   // 16.40 ft + 6.56 ft
        assertTrue(line.isValid());
        // Validity needs the full count of readings: two for a line, three for a cube.
        assertFalse(shape(ShapeType.LINE, 2f).isValid());   // a line's result takes two readings
        assertTrue(shape(ShapeType.CUBE, 1f, 1f, 1f).isValid());
        assertFalse(shape(ShapeType.CUBE, 1f, 1f).isValid());
        // 1 m is 3.28 ft, and 5.5 ft is formatted as 5 feet 6 inches.
        assertEquals(3.28, AppUtilities.metersToFeet(1), 0);
        assertEquals("5'6\"", AppUtilities.formatFeetInches(RuntimeEnvironment.getApplication(), 5.5f).toString());
    }

    static Measurement shape(ShapeType type, float... sides) {
        // Builds a shape with one child reading of the same type per side, added in order.
        Measurement shape = new Measurement(type);
        for (float side : sides) {
            Measurement child = new Measurement(type);
            child.setValue(side);
            shape.addChild(child);
        }
        return shape;
    }
}

/*
 * Drives the tool screens as a user would and supplies static helpers that the other tool tests
 * call. The helpers read text and looping sounds, answer dialogs, send touches, swipes and double
 * taps, and let frames run. The single test clicks the settings, notes and history buttons on
 * several screens and checks which screen each one starts. Some helpers wait on work done off the
 * main thread: rows, shots and hold mix real sleeps with idling the main looper, so that results
 * posted back to that looper get handled. hold reaches only the listeners already registered with
 * the sensor manager, for example on a sensor added by rotationSensor.
 */
package com.vallalor.tti.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.HeadSetActivity;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.tools.irthermometer.*;
import com.vallalor.tti.tools.laserlevel.*;
import com.vallalor.tti.tools.laserpointer.*;
import com.vallalor.tti.tools.stud.*;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Notes, history and settings from the tool screens; and what the tool-screen tests do as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolScreensTest {

    @Test
    public void notesHistoryAndSettingsOpenFromTheToolScreens() {
        // Each row holds three things: the screen to open, the id of the button on it, and the
        // screen class that the click must start. The loop casts the entries back in that order,
        // so a row in another order fails with a ClassCastException.
        Object[][] links = {{StudActivity.class, R.id.settings, StudSettingsActivity.class},
                {IRThermometerActivity.class, R.id.settings, IRThermometerSettingsActivity.class},
                {IRThermometerActivity.class, R.id.notes, NotesActivity.class},
                {IRThermometerActivity.class, R.id.history, ToolHistoryActivity.class},
                {LaserLevelActivity.class, R.id.settings, LaserLevelSettingsActivity.class},
                {LaserLevelActivity.class, R.id.notes, NotesActivity.class},
                {LaserLevelActivity.class, R.id.history, ToolHistoryActivity.class},
                {LaserPointerActivity.class, R.id.settings, LaserPointerSettingsActivity.class}};
        for (Object[] link : links) {
            // setup() takes the screen through create, start and resume, so its buttons exist and
            // respond before the click.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) link[0]).setup().get();
            screen.findViewById((Integer) link[1]).performClick();
            // Robolectric only records the intent that a click starts. The latest recorded intent
            // is handed to StartApp.open, and the screen it returns is what gets checked.
            Activity opened = StartApp.open(shadowOf(screen).getNextStartedActivity());
            assertEquals(link[2], opened.getClass());
            // The opened screen must still be running, not already closing itself.
            assertEquals(false, opened.isFinishing());
        }
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the id is absent.
     */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The raw resource the (looping) player in that field plays, or 0. */
    public static int playing(Activity screen, Class<?> owner, String field) throws Exception {
        // getDeclaredField sees only fields declared on owner itself, including private ones,
        // which is why the declaring class is passed in.
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(screen);
        // A player that plays once without looping, a paused one, and a null field all give 0, so
        // a test can assert 0 for "no looping sound".
        return player != null && player.isPlaying() && player.isLooping() ? shadowOf(player).getSourceResId() : 0;
    }

    public static int tone(HeadSetActivity screen) throws Exception {
        // The headset screen keeps its tone player in a field named mediaPlayer.
        return playing(screen, HeadSetActivity.class, "mediaPlayer");
    }

    public static String message() { // of the dialog on screen
        // getLatestDialog can return a dialog that was already dismissed, so isShowing is checked
        // too; the cast throws if that dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives "" rather than null when nothing is showing, so tests can compare against ""
        // directly.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    public static void choose(View view, String title) {
        // The click must open an AlertDialog with a list, or the cast below throws.
        view.performClick();
        // Idling lets the dialog show and fill its ListView before the items are read.
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item whose text equals title gets clicked, so duplicates are each clicked. An
        // unmatched title clicks nothing and leaves the dialog open.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) shadowOf(items).performItemClick(i);
        }
        // Runs whatever the item click posted, such as the dismissal.
        ShadowLooper.idleMainLooper();
    }

    public static void touch(View view, int action, float x, float y, long ms) {
        // The down time is the current clock and the event time is ms later. The clock itself does
        // not move, so timing exists only in the events.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, action, x, y, 0));
    }

    public static void swipe(View view, float dx, float dy) {
        // The gesture starts at (300, 300), reaches the halfway point at 20 ms and lifts at 40 ms.
        // For dx = -300, x goes 300, 150, 0.
        touch(view, MotionEvent.ACTION_DOWN, 300, 300, 0);
        touch(view, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 20);
        touch(view, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 40);
    }

    public static void doubleTap(View view) {
        // Taps are pressed at 0 and 120 ms and lifted at 50 and 170 ms, all at (5, 5).
        for (long at : new long[]{0, 120}) {
            touch(view, MotionEvent.ACTION_DOWN, 5, 5, at);
            touch(view, MotionEvent.ACTION_UP, 5, 5, at + 50);
        }
    }

    /** Lets ms pass while the screen draws its frames, so its animations run. */
    public static void frames(Activity screen, long ms) {
        // The window must already have a size, because Bitmap.createBitmap throws for a width or
        // height of 0.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Time advances in 50 ms steps, so ms is rounded up: ms = 120 runs steps at 0, 50 and 100,
        // meaning 150 ms and three drawings.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
        }
    }

    /** Rows as "a|b|c;", once the app's database thread wrote them. */
    public static String rows(Activity screen, String query) throws Exception {
        StringBuilder out = new StringBuilder();
        // Polls up to 300 times, 10 ms apart (about 3 s), and stops at the first poll that finds a
        // row. If none ever appears, it returns "".
        for (int wait = 0; wait < 300 && out.length() == 0; wait++) {
            Thread.sleep(10);
            // Reopening the database on every poll lets each poll see rows that another thread has
            // committed since the last one.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath("TTIDatabase").getPath(), null, 0);
                 Cursor c = db.rawQuery(query, null)) {
                while (c.moveToNext()) {
                    // Rows (1, a) and (2, b) give "1|a;2|b;". A null column is appended as the
                    // text null.
                    for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
                    out.append(';');
                }
            }
        }
        return out.toString();
    }

    /** Screen pictures in the app's folder, once a pool thread wrote them. */
    public static int shots(Activity screen) throws Exception {
        // Waits a fixed 100 rounds of a 10 ms sleep plus idling, about 1 s. Pictures written later
        // than that are not counted.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return AppUtilities.getAppDir(screen).listFiles((d, n) -> n.endsWith("-screenshot.png")).length;
    }

    public static Sensor rotationSensor() {
        // The sensor is added to Robolectric's SensorManager so that a screen asking for a
        // rotation vector sensor gets one.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /**
     * Holds the phone at rotation quaternion (x, y, z, w). As a phone's sensor service, it reports the
     * accuracy before the first reading; readings (two, a hair apart) come while the screen redraws.
     */
    public static void hold(Activity screen, Sensor sensor, float x, float y, float z, float w) throws Exception {
        ShadowSensorManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // Every registered listener hears the accuracy before any reading arrives.
        for (SensorEventListener l : manager.getListeners()) l.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // The second reading moves x by 0.003 so that it differs from the first.
        for (float nudge : new float[]{0, 0.003f}) {
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x + nudge, y, z, w})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
            // 40 rounds of 5 ms give the off-thread work about 200 ms to post its result.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(5); // the angles are worked out off the main thread
                ShadowLooper.idleMainLooper();
            }
            // Lets the screen draw the new angles before the next reading.
            frames(screen, 50);
        }
    }
}

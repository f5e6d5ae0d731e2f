package com.vallalor.tti.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.vallalor.tti.run.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the inspection scope and headphones tests share. */
public final class ToolRun {

    /** Starts the app to its menu (its first start makes the default project) and opens the screen from there. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Activity menu = StartApp.start();
        // The intent comes from the menu screen, so the screen opens as if started from the menu.
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(screen, new Intent(menu, screen)).setup();
    }

    /** Taps a button that opens another screen; this one goes to the background. */
    public static <T extends Activity> ActivityController<T> openFrom(ActivityController<?> screen, int button, Class<T> next) {
        screen.get().findViewById(button).performClick();
        // This is the intent the click asked for. Nothing is started until the next line builds
        // the screen from it.
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        // The screen below is paused and stopped before the next one is built, as when a new
        // screen covers it.
        screen.pause().stop();
        return Robolectric.buildActivity(next, intent).setup();
    }

    /** The settings' back button, back to the screen below. */
    public static void back(ActivityController<?> settings, ActivityController<?> screen, int button) {
        settings.get().findViewById(button).performClick();
        assertTrue(settings.get().isFinishing());
        // Here the settings are destroyed before the screen below restarts.
        settings.pause().stop().destroy();
        screen.restart().resume();
    }

    /** Picks an item of the context menu that was just opened. */
    public static void choose(int item) {
        // Idling first lets the menu dialog be shown, so that it is the latest dialog.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** Runs the main looper, 10 ms of clock a step, until the condition holds (at most about 8 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms of looper clock (5 s) and 10 ms of real sleep. The sleep
        // lets the app's own threads get on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The drawable resource the view's background came from, or 0. */
    public static int background(View view) {
        // A missing background reads as 0, so callers compare with a resource id without a null
        // check.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The rows of a table of the app's database. */
    public static List<ContentValues> rows(String table) {
        List<ContentValues> rows = new ArrayList<>();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("TTIDatabase").getPath();
        // The database is opened read-only, so reading never writes to it. Both handles close at
        // the end of the block. The table name is pasted into the SQL, so only pass table names.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}

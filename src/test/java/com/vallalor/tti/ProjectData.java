package com.vallalor.tti;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallalor.tti.database.DatabaseHelper;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Test helpers for the project screens: the app's database, its worker thread, and touches. */
public final class ProjectData {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase db() {
        return new DatabaseHelper(context(), "TTIDatabase", 3, DatabaseSchema.createStatements).getWritableDatabase();
    }

    /** Inserts a row; values are column, value pairs. Returns the row id. */
    public static long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        try (SQLiteDatabase db = db()) {
            return db.insertOrThrow(table, null, values);
        }
    }

    /** The values of one column, in the order of the query. */
    public static List<String> column(String sql) {
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** The texts of the visible text views below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the item of the dialog shown last. */
    public static void pickInDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Waits (bounded) for the database manager's queued work, then runs what it posted back. */
    public static void drain(DatabaseManager manager) {
        try {
            Field field = DatabaseManager.class.getDeclaredField("executor");
            field.setAccessible(true);
            ExecutorService executor = (ExecutorService) field.get(manager);
            for (int i = 0; i < 5; i++) {
                executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the app's clock (timestamps, timers, delayed messages). */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger tap on the view (a row is tapped through its list); a tap is confirmed once the double-tap time has passed. */
    public static void tap(View view) {
        touch(view, view.getWidth() / 2f, view.getWidth() / 2f);
        later(400);
    }

    /** A quick fling across the view (a row through its list), from right to left or back. */
    public static void swipe(View view, boolean left) {
        float near = 5f, far = view.getWidth() - 5f;
        touch(view, left ? far : near, left ? near : far);
        later(1000);
    }

    private static void touch(View view, float fromX, float toX) {
        View target = view.getParent() instanceof AdapterView ? (View) view.getParent() : view;
        float dx = target == view ? 0 : view.getLeft(), y = (target == view ? 0 : view.getTop()) + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dx + fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, dx + fromX + (toX - fromX) * i / 4, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_UP, dx + toX, y, 0));
    }

    /** Writes a small picture file (PNG data, whatever the name says). */
    public static void picture(String path, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ProjectData() {
    }
}

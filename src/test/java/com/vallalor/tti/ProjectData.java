package com.vallalor.tti;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.database.sqlite.*;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.database.DatabaseHelper;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;
import java.lang.reflect.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

/** Helpers for the project screens' tests: the app's database and its worker thread, touches, texts. */
public final class ProjectData {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        // Each call opens a new helper on the app's database, schema version 3, and returns a new
        // connection. Callers must close it.
        return new DatabaseHelper(context(), "TTIDatabase", 3, DatabaseSchema.createStatements).getWritableDatabase();
    }

    /** Inserts a row of column, value pairs; returns its id. */
    public static long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // The arguments alternate column and value. Every value is stored as its String.valueOf
        // text. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        try (SQLiteDatabase db = db()) {
            // On a constraint failure this throws instead of returning -1, so a bad fixture fails
            // the test at once.
            return db.insertOrThrow(table, null, values);
        }
    }

    public static List<String> column(String sql) {
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** The texts of the visible text views below the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Views that are invisible or gone contribute nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty text views are skipped, and texts are trimmed.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString().trim());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The next activity the screen started; sent() unwraps a chooser. */
    public static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    public static Intent sent(Activity screen) {
        // This returns the intent wrapped in the chooser under EXTRA_INTENT.
        return started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps an item of the dialog shown last. */
    public static void pickInDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is either an AlertDialog with its own list or a dialog laid out with
        // project_list.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : dialog.findViewById(R.id.project_list);
        // getChildAt counts only the rows laid out on screen, so the position must be visible.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Waits (bounded) for the work queued on the database manager's thread, then runs what it posted back. */
    public static void drain(DatabaseManager manager) {
        try {
            // The private field is reached by its name, "executor". Renaming the field breaks
            // every test that drains.
            Field field = DatabaseManager.class.getDeclaredField("executor");
            field.setAccessible(true);
            // Each empty task waits behind the work already queued, and idle() then runs what that
            // work posted back. Five rounds cover chains where a posted callback queues more work.
            // A 5 s wait that runs out becomes an AssertionError.
            for (int i = 0; i < 5; i++) {
                ((ExecutorService) field.get(manager)).submit(() -> { }).get(5, TimeUnit.SECONDS);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the app's clock. */
    public static void later(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger tap on the view (on a row, through its list). */
    public static void tap(View view) {
        // The gesture starts and ends at the same x, so it has no sideways movement. The 400 ms
        // that follow let any delayed click handling run.
        touch(view, view.getWidth() / 2f, view.getWidth() / 2f);
        later(400);
    }

    /** A quick fling across the view (a row, through its list), leftwards or rightwards. */
    public static void swipe(View view, boolean left) {
        // The fling runs from 5 px inside one edge to 5 px inside the other.
        float near = 5f, far = view.getWidth() - 5f;
        touch(view, left ? far : near, left ? near : far);
        later(1000);
    }

    private static void touch(View view, float fromX, float toX) {
        // A row inside an AdapterView gets its events through the list, offset by the row's
        // position in it.
        View target = view.getParent() instanceof AdapterView ? (View) view.getParent() : view;
        float dx = target == view ? 0 : view.getLeft(), y = (target == view ? 0 : view.getTop()) + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dx + fromX, y, 0));
        // Four moves 5 ms apart, then the up at 25 ms. For a 300 px row swiped leftwards, x goes
        // 295, 222.5, 150, 77.5, 5.
        for (int i = 1; i <= 4; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, dx + fromX + (toX - fromX) * i / 4, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_UP, dx + toX, y, 0));
    }

    /** Writes a small picture (PNG data, whatever the name says). */
    public static void picture(String path, int color) throws Exception {
        // The picture is a 40x30 bitmap filled with one colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ProjectData() {
    }
}

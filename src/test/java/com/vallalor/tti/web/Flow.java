package com.vallalor.tti.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallalor.tti.run.ApiServer;
import com.vallalor.tti.settings.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Steps shared by the web tests: the API stand-in, taps, typing, lists, results and waiting. */
final class Flow {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the API stand-in and points the app's "apiBaseUrl" setting at it. */
    static ApiServer api() throws Exception {
        ApiServer api = new ApiServer();
        // apply() updates the in-memory preferences at once, so the app sees the URL before it
        // reaches disk.
        AppSettings.getPrefs(app()).edit().putString("apiBaseUrl", api.url()).apply();
        return api;
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screen the app started last (Robolectric keeps one list for the whole app). */
    static Intent next() {
        // Takes the intent off Robolectric's queue, so each call consumes one; returns null when
        // no screen was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the screen the app started last, checking its class. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent next = next();
        // Throws a NullPointerException if nothing was started.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next).get();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work posted by the click, so its effects are visible to the next line.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the row of a list view whose text is the given one. */
    static void pick(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i).toString())) {
                // A null convertView makes the adapter build a fresh row; the position also serves
                // as the row id.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** Clicks a row of the dialog on screen (context menus and item dialogs). */
    static void pick(String text) {
        // The latest dialog must be an AlertDialog, or the cast throws.
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), text);
    }

    /** Hands the result a finished child screen set back to the screen that started it. */
    static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        // Only a finishing child has its final result set.
        assertTrue(child.isFinishing());
        // The child's own intent lets the parent match the result to its request.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void offline() {
        // A null active network makes the app see no connection.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the stand-in's replies have done their work, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        // Checks once more after the loop, so a condition met on the last pass still succeeds.
        assertTrue("timed out", done.getAsBoolean());
    }
}

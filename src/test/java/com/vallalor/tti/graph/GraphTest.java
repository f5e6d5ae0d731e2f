/*
 * Robolectric tests of the graph screen reached from the moisture meter screen, and of the share
 * screen it opens. openGraph opens the meter and taps its graph button, then reads the project id
 * from the intent that tap queued. It stores one Moisture row per requested age in that project,
 * plus one row in the next project id, and waits for every insert callback before building the
 * graph activity from the queued intent. bars waits for the horizontal list's adapter to reach a
 * count. The tests then drive the start-date picker, a screen recreation, and the share screen's
 * mail and social buttons. After each test, unplug unplugs whatever ToolStandIn is current.
 */
package com.vallalor.tti.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.run.ToolStandIn;
import com.vallalor.tti.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Native graphics make views render into real bitmaps, so the PNG page written at share time can
 * be decoded at the end of the share test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. The 1000L makes this long, so the day-count product in
     * openGraph is long too; in int, 25 days or more would pass the int range.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @After
    public void unplug() {
        // ToolStandIn.current() may be null when a test plugged nothing, hence the check before
        // unplugging.
        if (ToolStandIn.current() != null) ToolStandIn.current().unplug();
    }

    /**
     * Opens the plugged moisture meter's screen, stores readings of its project taken
     * {@code daysAgo} (and one of another project) and taps the graph button.
     */
    /** Picks the day thirty days ago in the open date picker and taps OK. */
    private static Calendar pickThirtyDaysAgo(DatePickerDialog picker) {
        // The local date minus 30 days; for example, 15 March in a non-leap year gives 13
        // February.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -30);
        // Calendar.MONTH is zero-based, and updateDate takes a zero-based month too, so it passes
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Returns the chosen day so callers can compare it with the start-date label, formatted
        // the same way.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return day;
    }

    /**
     * Each argument is the age in days of one reading of the meter's project; the extra row of
     * another project is written after them.
     */
    private static GraphActivity openGraph(long... daysAgo) {
        AppSettings.addSkippedProductId(RuntimeEnvironment.getApplication(), "" + ToolType.MOISTURE_METER.getDeviceId());
        Activity meter = StartApp.openTool(ToolType.MOISTURE_METER);
        meter.findViewById(R.id.graph).performClick();
        // peek leaves the intent queued, so StartApp.next can still start the graph screen from
        // it; -1 comes back only if the "projectName" int extra is absent.
        int project = shadowOf(meter).peekNextStartedActivity().getIntExtra("projectName", -1);
        DatabaseManager db = new DatabaseManager(meter, "TTIDatabase", 3, DatabaseSchema.createStatements);
        long now = Calendar.getInstance().getTimeInMillis();
        // A one-element array, because the insert lambda cannot assign a captured local; each
        // callback bumps it.
        int[] stored = {0};
        // Runs daysAgo.length + 1 times; the last pass, i == daysAgo.length, writes the other
        // project's row.
        for (int i = 0; i <= daysAgo.length; i++) {
            ContentValues row = new ContentValues();
            row.put("wood_name", "Oak");
            // Reading i shows as (10 + i) + ".5%": index 0 gives "10.5%" and index 1 gives
            // "11.5%". The other project's row is "50.0%".
            row.put("wood_humidity", i < daysAgo.length ? (10 + i) + ".5%" : "50.0%");
            row.put("projectId", i < daysAgo.length ? project : project + 1);
            // For openGraph(2, 20) this gives rows at now − 2 days ("10.5%") and now − 20 days
            // ("11.5%"), plus project + 1 at now − 1 day ("50.0%"). Only the project's own rows
            // may become bars.
            row.put("timestamp", now - (i < daysAgo.length ? daysAgo[i] : 1) * DAY);
            // The callback counts every completed insert whatever its status, so the wait below
            // only shows the writes finished, not that they succeeded.
            db.insert("Moisture", row, (rows, status) -> stored[0]++);
        }
        // Needs daysAgo.length + 1 callbacks, one per loop pass, before the graph screen starts
        // and queries.
        until(() -> stored[0] == daysAgo.length + 1);
        return (GraphActivity) StartApp.next(meter);
    }

    /** Lets the clock run until {@code done} holds (rows and images are written off the main thread). */
    private static void until(BooleanSupplier done) {
        // assertTrue fails the test if StartApp.playUntil reports the condition never held within
        // its bound of 10000.
        assertTrue(StartApp.playUntil(done, 10000));
    }

    /** Waits for the bars (the list gets its adapter after the first layout) and counts them. */
    private static int bars(Activity screen, int expected) {
        AdapterView<?> list = screen.findViewById(R.id.graph_h_listview);
        // The wait's result is ignored: the count is returned anyway, so a wrong count fails in
        // the caller's assertEquals. An adapter still missing makes the next line throw
        // NullPointerException.
        StartApp.playUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected, 10000);
        return list.getAdapter().getCount();
    }

    @Test
    public void graphShowsTheProjectsLastTenDaysAsBarsAndTheDatePickerWidensTheRange() {
        // Of the readings 2 and 20 days old, only the 2-day one ("10.5%") falls in the first
        // range: one bar. Moving the start back 30 days adds the 20-day one ("11.5%"): two bars.
        // The other project's row never counts.
        GraphActivity graph = openGraph(2, 20);
        assertEquals("Default Project", ((TextView) graph.findViewById(R.id.graph_project_name)).getText().toString());
        assertEquals(1, bars(graph, 1));
        assertTrue(StartApp.visibleTexts(graph).contains("10.5%"));

        graph.findViewById(R.id.graph_date_start).performClick();
        // Runs the posted work so the picker is showing before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = pickThirtyDaysAgo(picker);
        assertEquals(2, bars(graph, 2));
        // Formats with the screen's own dateFormat, so the check does not depend on the date
        // pattern.
        assertEquals(graph.dateFormat.format(start.getTime()), ((TextView) graph.findViewById(R.id.graph_date_start)).getText().toString());
        assertTrue(StartApp.visibleTexts(graph).contains("11.5%"));
    }

    @Test
    public void thePickerOpenWhenThePhoneTurnsComesBackAndSetsTheStartDate() {
        GraphActivity graph = openGraph(2, 20);
        assertEquals(1, bars(graph, 1));
        graph.findViewById(R.id.graph_date_start).performClick();
        ShadowLooper.idleMainLooper();
        // After recreation, the old graph instance is gone; the restored picker belongs to the new
        // one, which getOwnerActivity returns below.
        graph.recreate(); // the phone turns: the screen and its picker are made anew
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        GraphActivity turned = (GraphActivity) picker.getOwnerActivity();
        Calendar start = pickThirtyDaysAgo(picker);
        // Bars and label are read from the new instance, showing the restored picker's OK reached
        // the screen that replaced the first.
        assertEquals(2, bars(turned, 2));
        assertEquals(turned.dateFormat.format(start.getTime()), ((TextView) turned.findViewById(R.id.graph_date_start)).getText().toString());
    }

    @Test
    public void mailExportOfARangeWithoutReadingsClosesItsProgressDialog() {
        GraphActivity graph = openGraph(2);
        assertEquals(1, bars(graph, 1));
        // With the start set to today, the range holds no reading, because the only one is 2 days
        // old.
        graph.findViewById(R.id.graph_date_start).performClick(); // the range becomes today only
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE); // OK, as its button does
        // Tapped before the idle that would deliver the new range's bars, so the share screen gets
        // the empty range.
        graph.findViewById(R.id.iv_share).performClick(); // before the graph's bars of the new range come
        GraphShareActivity share = (GraphShareActivity) StartApp.next(graph);
        assertEquals(0, bars(share, 0));
        share.findViewById(R.id.gshare_mail).performClick();
        ShadowLooper.idleMainLooper();
        // The progress dialog the mail tap showed is closed again, and no mail intent is started
        // for zero bars.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void shareRendersTheBarsIntoPngPagesForMailAndFacebook() {
        // Readings 1 and 3 days old both fall in the default range, giving two bars, rendered
        // below into a single PNG page.
        GraphActivity graph = openGraph(1, 3);
        assertEquals(2, bars(graph, 2));
        graph.findViewById(R.id.iv_share).performClick();
        GraphShareActivity share = (GraphShareActivity) StartApp.next(graph);
        assertEquals(2, bars(share, 2));

        // Without the Facebook app the user is told to install it.
        share.findViewById(R.id.gshare_facebook).performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(share.getString(R.string.install_facebook), ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.gshare_mail).performClick();
        until(() -> shadowOf(share).peekNextStartedActivity() != null);
        // The started intent is a chooser; the send intent itself rides in its EXTRA_INTENT.
        Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(share.getString(R.string.vallalor_phone_works) + "- Default Project", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> pages = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File[] files = new File(share.getFilesDir(), "Graph").listFiles();
        assertEquals(1, pages.size());
        assertEquals(1, files.length);
        // Each page is offered through a content URI under the app's authority, mapped to
        // files/Graph in the app's files folder.
        assertEquals("content://com.obrenia.phoneworks/files/Graph/" + files[0].getName(), pages.get(0).toString());
        assertNotNull(BitmapFactory.decodeFile(files[0].getPath()));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        // Registering the package makes the package manager report the social app as installed, so
        // the second tap shares instead of toasting.
        shadowOf(share.getPackageManager()).installPackage(facebook);
        share.findViewById(R.id.gshare_facebook).performClick();
        until(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent post = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals(1, post.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}

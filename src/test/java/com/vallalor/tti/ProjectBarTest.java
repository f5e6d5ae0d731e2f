/*
 * Robolectric tests of the project bar on the moisture tool screen: tapping the bar opens a
 * context menu whose items add, rename or pick a project. After each step the test compares the
 * bar text and the Projects table. Work the screen queues on its database thread is drained before
 * every assertion, so results posted back have reached the views. A second test puts a directory
 * at the database path, so opening the database fails.
 */
package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.*;

import android.view.inputmethod.*;
import android.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.tools.moisture.MoistureActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectBarTest {

    /** Taps the project bar, picks a context menu item and, with a name, types it and presses Done. */
    static void menu(ProjectActivity screen, int item, String name) {
        // Runs the main-looper work that falls due within the next second, before the tap.
        later(1000);
        screen.findViewById(R.id.project_tv).performClick();
        idle();
        pickInDialog(item);
        // Drains so that database work started by the chosen item has posted back before the field
        // is used.
        drain(screen.mDBAdapter);
        if (name == null) return;
        EditText field = screen.findViewById(R.id.project_et);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        drain(screen.mDBAdapter);
    }

    @Test
    public void projectBarAddsRenamesAndPicksProjects() {
        drain(Robolectric.buildActivity(MenuActivity.class).setup().get().mDBAdapter);
        ProjectActivity screen = Robolectric.buildActivity(MoistureActivity.class).setup().get();
        drain(screen.mDBAdapter);
        TextView bar = screen.findViewById(R.id.project_tv);
        assertEquals("Default Project", bar.getText().toString());

        menu(screen, 0, "Kitchen");
        assertEquals("Kitchen", bar.getText().toString());
        // Item 1 renames the current project, so Kitchen becomes Garage and the table holds
        // Default Project, then Garage, by id.
        menu(screen, 1, "Garage");
        assertEquals("Garage", bar.getText().toString());
        assertEquals(List.of("Default Project", "Garage"), column("SELECT project_name FROM Projects ORDER BY projectId"));

        menu(screen, 2, null);
        // Picks row 1 of the project list; picking stamps accessedTimestamp, so Default Project
        // sorts first by that column.
        pickInDialog(1);
        drain(screen.mDBAdapter);
        assertEquals("Default Project", bar.getText().toString());
        assertEquals("Default Project", column("SELECT project_name FROM Projects ORDER BY accessedTimestamp DESC").get(0));

        menu(screen, 0, "Garage");
        assertEquals(screen.getString(R.string.project_exist), ((EditText) screen.findViewById(R.id.project_et)).getError().toString());
        assertEquals(List.of("2"), column("SELECT COUNT(*) FROM Projects"));
    }

    @Test
    public void aDatabaseThatCannotBeOpenedStillAnswersTheBar() {
        // With a directory at the database path, opening fails, yet the screen must still answer
        // with a toast.
        context().getDatabasePath("TTIDatabase").mkdirs();
        ProjectActivity screen = Robolectric.buildActivity(MoistureActivity.class).setup().get();
        drain(screen.mDBAdapter);
        assertEquals(screen.getString(R.string.no_records_found), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        menu(screen, 0, "Kitchen");
        assertEquals(screen.getString(R.string.no_records_found), ShadowToast.getTextOfLatestToast());
    }
}

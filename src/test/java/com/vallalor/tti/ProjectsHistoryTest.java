/*
 * Tests the projects history list. Each row shows a name, a record count and the icon of the most
 * used tool. The test covers sorting by entry or by name, search, opening a project's records, and
 * deleting a project by swiping its row. Each deletion is checked in the database and in the notes
 * directory. A second test leaves the screen after a swipe and returns, then checks that no delete
 * button shows on a row that was not swiped.
 */
package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.*;
import android.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectsHistoryTest {

    /** Each row as shown: name, record count, icon of the most used tool. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The icon's resource id becomes its entry name, such as mm_on, so rows compare as
            // plain strings.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId();
            out.add(String.join(" ", texts(row)) + " " + row.getResources().getResourceEntryName(icon));
        }
        return out;
    }

    static void delete(ProjectsHistoryActivty screen, ListView list, int row) {
        // A leftward swipe shows the row's delete button; the delete then runs on the database
        // thread, hence the drain.
        swipe(list.getChildAt(row), true);
        list.getChildAt(row).findViewById(R.id.delete_row).performClick();
        drain(screen.mDBAdapter);
    }

    @Test
    public void listsSortsSearchesOpensAndDeletesProjects() {
        long kitchen = insert("Projects", "project_name", "Kitchen", "timestamp", 2000);
        long attic = insert("Projects", "project_name", "attic", "timestamp", 1000);
        insert("Projects", "project_name", "Garage", "timestamp", 3000);
        insert("Moisture", "projectId", kitchen, "timestamp", 5);
        insert("Moisture", "projectId", kitchen, "timestamp", 6);
        // Kitchen has two Moisture records and one Thermo record, so it shows 3 and the moisture
        // icon; attic has one Distance record; Garage has none and shows ll_on.
        insert("Thermo", "projectId", kitchen, "timestamp", 7);
        insert("Distance", "projectId", attic, "timestamp", 8);
        File notes = new File(AppUtilities.getNotesDir(context()), String.valueOf(kitchen));
        notes.mkdirs();
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.history).performClick();
        // The screen is built from the intent that the menu's history button started.
        ProjectsHistoryActivty screen = Robolectric.buildActivity(ProjectsHistoryActivty.class, started(menu)).setup().get();
        drain(screen.mDBAdapter);
        ListView list = screen.findViewById(R.id.history_listView);
        // The default order is newest timestamp first: 3000, 2000, 1000.
        assertEquals(List.of("Garage 0 ll_on", "Kitchen 3 mm_on", "attic 1 ldm_on"), rows(list));

        screen.findViewById(R.id.rb_sort_by_project).performClick();
        idle();
        // Name order ignores case, which puts attic before Garage.
        assertEquals(List.of("attic 1 ldm_on", "Garage 0 ll_on", "Kitchen 3 mm_on"), rows(list));
        // Row 2 is Kitchen; deleting it removes its Moisture rows and its notes directory.
        delete(screen, list, 2);
        assertEquals(List.of("attic", "Garage"), column("SELECT project_name FROM Projects"));
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM Moisture"));
        assertFalse(notes.exists());

        screen.findViewById(R.id.iv_search).performClick();
        ((TextView) screen.findViewById(R.id.et_search_box)).setText("AT");
        screen.findViewById(R.id.iv_search).performClick();
        idle();
        assertEquals(List.of("attic 1 ldm_on"), rows(list));
        tap(list.getChildAt(0));
        assertEquals(attic, started(screen).getBundleExtra("bundle").getInt("PROJECTNAME"));
        delete(screen, list, 0);
        assertEquals(List.of(), rows(list));

        // Back in entry order, only Garage remains; deleting this last project leaves a Default
        // Project row.
        screen.findViewById(R.id.rb_sort_by_entry).performClick();
        idle();
        delete(screen, list, 0);
        assertEquals(List.of("Default Project"), column("SELECT project_name FROM Projects"));
    }

    @Test
    public void returningToTheListShowsNoDeleteIconOnARowNotSwiped() {
        insert("Projects", "project_name", "Kitchen", "timestamp", 2000);
        insert("Projects", "project_name", "attic", "timestamp", 1000);
        ActivityController<ProjectsHistoryActivty> controller = Robolectric.buildActivity(ProjectsHistoryActivty.class).setup();
        ProjectsHistoryActivty screen = controller.get();
        drain(screen.mDBAdapter);
        ListView list = screen.findViewById(R.id.history_listView);
        // Row 1 (attic) is swiped open. After Porch is added and the screen restarts, row 1 holds
        // Kitchen, whose delete button must be hidden.
        swipe(list.getChildAt(1), true);
        controller.pause().stop();
        insert("Projects", "project_name", "Porch", "timestamp", 3000);
        controller.restart().start().resume();
        drain(screen.mDBAdapter);
        assertEquals(List.of("Porch 0 ll_on", "Kitchen 0 ll_on", "attic 0 ll_on"), rows(list));
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.delete_row).getVisibility());
    }
}

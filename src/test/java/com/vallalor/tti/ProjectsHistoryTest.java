package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.utils.AppUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsHistoryTest {

    /** The rows the list shows: name, record count and the icon of the most used tool. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId();
            out.add(((TextView) row.findViewById(R.id.Existing_projectName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.projects_count)).getText() + " "
                    + row.getResources().getResourceEntryName(icon));
        }
        return out;
    }

    @Test
    public void listsSortsSearchesDeletesAndOpensProjects() {
        long kitchen = insert("Projects", "project_name", "Kitchen", "timestamp", 2000);
        long attic = insert("Projects", "project_name", "attic", "timestamp", 1000);
        insert("Moisture", "projectId", kitchen, "timestamp", 5);
        insert("Moisture", "projectId", kitchen, "timestamp", 6);
        insert("Thermo", "projectId", kitchen, "timestamp", 7);
        insert("Distance", "projectId", attic, "timestamp", 8);
        File notes = new File(AppUtilities.getNotesDir(context()), String.valueOf(kitchen));
        notes.mkdirs();

        Activity menu = StartApp.start();
        menu.findViewById(R.id.history).performClick();
        ProjectsHistoryActivty screen = (ProjectsHistoryActivty) StartApp.open(shadowOf(menu).getNextStartedActivity());
        drain(screen.mDBAdapter);
        ListView list = screen.findViewById(R.id.history_listView);
        assertEquals(List.of("Kitchen 3 mm_on", "attic 1 ldm_on"), rows(list));

        screen.findViewById(R.id.rb_sort_by_project).performClick();
        idle();
        assertEquals(List.of("attic 1 ldm_on", "Kitchen 3 mm_on"), rows(list));
        swipe(list.getChildAt(1), true);
        list.getChildAt(1).findViewById(R.id.delete_row).performClick();
        drain(screen.mDBAdapter);
        assertEquals(List.of("attic"), column("SELECT project_name FROM Projects"));
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM Moisture"));
        assertFalse(notes.exists());

        screen.findViewById(R.id.iv_search).performClick();
        ((TextView) screen.findViewById(R.id.et_search_box)).setText("AT");
        screen.findViewById(R.id.iv_search).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        tap(list.getChildAt(0));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ToolHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(attic, next.getBundleExtra("bundle").getInt("PROJECTNAME"));

        swipe(list.getChildAt(0), true);
        list.getChildAt(0).findViewById(R.id.delete_row).performClick();
        drain(screen.mDBAdapter);
        idle();
        assertEquals(0, list.getChildCount());
        assertEquals(List.of(screen.getString(R.string.default_project_name)), column("SELECT project_name FROM Projects"));
    }
}

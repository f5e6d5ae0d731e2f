package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.tools.moisture.MoistureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectBarTest {

    static void menuThenType(ProjectActivity screen, int item, String name) {
        later(1000);
        screen.findViewById(R.id.project_tv).performClick();
        idle();
        pickInDialog(item);
        EditText field = screen.findViewById(R.id.project_et);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        drain(screen.mDBAdapter);
    }

    @Test
    public void projectBarAddsRenamesAndPicksProjects() {
        ProjectActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        drain(menu.mDBAdapter);
        ProjectActivity screen = Robolectric.buildActivity(MoistureActivity.class).setup().get();
        drain(screen.mDBAdapter);
        TextView bar = screen.findViewById(R.id.project_tv);
        assertEquals("Default Project", bar.getText().toString());

        menuThenType(screen, 0, "Kitchen");
        assertEquals("Kitchen", bar.getText().toString());
        menuThenType(screen, 1, "Garage");
        assertEquals("Garage", bar.getText().toString());
        assertEquals(List.of("Default Project", "Garage"), column("SELECT project_name FROM Projects ORDER BY projectId"));

        later(1000);
        bar.performClick();
        idle();
        pickInDialog(2);
        drain(screen.mDBAdapter);
        pickInDialog(1);
        assertEquals("Default Project", bar.getText().toString());
        drain(screen.mDBAdapter);
        assertEquals("Default Project", column("SELECT project_name FROM Projects ORDER BY accessedTimestamp DESC").get(0));

        menuThenType(screen, 0, "Garage");
        assertEquals(screen.getString(R.string.project_exist), ((EditText) screen.findViewById(R.id.project_et)).getError().toString());
        assertEquals(List.of("2"), column("SELECT COUNT(*) FROM Projects"));
    }
}

/*
 * Checks project rules across several screens: opening a projects-list row through an
 * accessibility click, an empty project's records and preview, the history button hidden in basic
 * mode, and a version 1 database read after upgrading to version 3. Rows are written straight into
 * the database through ProjectData before each screen is built.
 */
package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.sqlite.*;
import android.view.*;
import android.view.accessibility.*;
import android.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.history.PreviewImageActivity;
import com.vallalor.tti.settings.AppSettings;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectRulesTest {

    @Test
    public void aProjectRowClickedThroughAccessibilityOpensItsRecords() {
        insert("Projects", "project_name", "Kitchen", "timestamp", 2000);
        // The timestamps put Kitchen (2000) above attic (1000), so list row 1 is attic.
        long attic = insert("Projects", "project_name", "attic", "timestamp", 1000);
        AccessibilityManager a11y = (AccessibilityManager) context().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With accessibility reported on, the row is clicked through performAccessibilityAction
        // instead of a touch.
        shadowOf(a11y).setEnabled(true);
        ProjectsHistoryActivty screen = Robolectric.buildActivity(ProjectsHistoryActivty.class).setup().get();
        drain(screen.mDBAdapter);
        ListView list = screen.findViewById(R.id.history_listView);
        assertTrue(list.getChildAt(1).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        // The started screen gets the project id as the int PROJECTNAME inside a bundle extra.
        assertEquals(attic, started(screen).getBundleExtra("bundle").getInt("PROJECTNAME"));
    }

    @Test
    public void emptyProjectHasNothingToDeleteOrPreviewAndHistoryNeedsFullFeatureMode() {
        ToolHistoryActivity records = ToolHistoryTest.open(insert("Projects", "project_name", "Empty", "timestamp", 1));
        assertEquals(View.VISIBLE, records.findViewById(R.id.no_records_text).getVisibility());
        // With no records, delete answers with a toast and the delete bar stays hidden.
        records.findViewById(R.id.iv_delete).performClick();
        assertEquals(records.getString(R.string.no_items_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, records.findViewById(R.id.rl_delete_bar).getVisibility());
        // Position 0 of an empty project has no record, so the preview finishes at once.
        Intent preview = new Intent(context(), PreviewImageActivity.class).putExtra("position", 0);
        assertTrue(Robolectric.buildActivity(PreviewImageActivity.class, preview).setup().get().isFinishing());

        // Basic mode hides the menu's history button.
        AppSettings.setMode(context(), AppSettings.OperatingMode.BASIC);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.history).getVisibility());
    }

    @Test
    public void aVersionOneDatabaseUpgradedToThreeShowsItsRecords() {
        File file = context().getDatabasePath("TTIDatabase");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            for (String sql : DatabaseSchema.createStatements) {
                // Dropping the accessedTimestamp and length columns from the current create
                // statements gives the version 1 schema, so the upgrade has to add them back.
                db.execSQL(sql.replace("accessedTimestamp LONG DEFAULT 0,", "").replace("length INTEGER DEFAULT 0, ", ""));
            }
            db.setVersion(1);
            db.execSQL("INSERT INTO Projects(project_name, timestamp) VALUES('Kitchen', 1)");
            db.execSQL("INSERT INTO HeadPhones(projectId, timestamp, wav_file) VALUES(1, 600, 'h.wav')");
            db.execSQL("INSERT INTO Scope(projectId, timestamp, path) VALUES(1, 400, 's.mp4')");
        }
        ToolHistoryActivity records = ToolHistoryTest.open(1);
        // Rows are newest first: HeadPhones at 600, then Scope at 400; with no stored length, both
        // show 00:00.
        assertEquals(List.of("00:00", "Video 00:00"), ToolHistoryTest.rows(records.findViewById(R.id.history_listView)));
    }
}

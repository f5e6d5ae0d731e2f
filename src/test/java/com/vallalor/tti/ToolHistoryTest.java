/*
 * Tests one project's tool history screen: the record list, filtering by tool, deleting records
 * together with their files, opening notes, playing and previewing a filtered row, and leaving
 * before the load finishes. ProjectRulesTest also uses projectWithRecords and open. open passes
 * the project id as PROJECTNAME in a bundle and drains the screen's database work.
 */
package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.tools.headphone.PlayRecordedFileActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;

import java.io.File;
import java.util.*;

/**
 * A 1000dp tall screen lets all six records be laid out as list children, which is what rows
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ToolHistoryTest {

    /** A project with one record of each tool that keeps history, each with its file. */
    public static long projectWithRecords() throws Exception {
        long id = insert("Projects", "project_name", "Kitchen", "timestamp", 1);
        String dir = context().getFilesDir() + "/";
        // Timestamps 100 to 600 fix the list order, newest first, so HeadPhones leads and Moisture
        // comes last.
        insert("Moisture", "projectId", id, "timestamp", 100, "wood_name", "Oak", "wood_humidity", "12.5%", "path", dir + "m.jpeg");
        insert("Thermo", "projectId", id, "timestamp", 200, "temperature", "21.5", "units", "°C", "path", dir + "t.jpeg");
        insert("Distance", "projectId", id, "timestamp", 300, "value", "3.2", "units", "m", "path", dir + "d.jpeg");
        insert("Scope", "projectId", id, "timestamp", 400, "path", dir + "s.mp4", "length", 5000);
        insert("LaserLevel", "projectId", id, "timestamp", 500, "deviationLevel", 2, "deviceLevel", 3, "path", dir + "l.jpeg");
        insert("HeadPhones", "projectId", id, "timestamp", 600, "wav_file", dir + "h.wav", "length", 7000);
        // Empty files stand for each record's media; t-screenshot.png sits beside the Thermo image
        // so the test can check that deleting that record removes both.
        for (String f : new String[]{"m.jpeg", "t.jpeg", "t-screenshot.png", "d.jpeg", "s.mp4", "l.jpeg", "h.wav"}) {
            new File(dir + f).createNewFile();
        }
        return id;
    }

    public static ToolHistoryActivity open(long projectId) {
        Bundle bundle = new Bundle();
        // The screen reads the id as an int.
        bundle.putInt("PROJECTNAME", (int) projectId);
        ToolHistoryActivity screen = Robolectric.buildActivity(ToolHistoryActivity.class,
                new Intent(context(), ToolHistoryActivity.class).putExtra("bundle", bundle)).setup().get();
        drain(screen.mDBAdapter);
        return screen;
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", texts(list.getChildAt(i))));
        return out;
    }

    @Test
    public void listsFiltersDeletesRecordsAndOpensNotes() throws Exception {
        long id = projectWithRecords();
        ToolHistoryActivity screen = open(id);
        ListView list = screen.findViewById(R.id.history_listView);
        // Lengths are milliseconds shown as mm:ss: 7000 gives 00:07 for the recording and 5000
        // gives 00:05 for the video.
        assertEquals(List.of("00:07", "Laser Level Horizontal 2°, Vertical 3°", "Video 00:05", "LDM Readings",
                "Temperature 21.5°C", "Oak 12.5%"), rows(list));

        screen.findViewById(R.id.cb_type_moister).performClick();
        // Ticking moisture and IR thermometer narrows the list to those two types.
        screen.findViewById(R.id.cb_type_ir_thermometer).performClick();
        idle();
        assertEquals(List.of("Temperature 21.5°C", "Oak 12.5%"), rows(list));

        screen.findViewById(R.id.iv_delete).performClick();
        idle();
        // Delete mode shows a delete_row on each row; row 0, the Thermo record, is marked, and
        // tv_delete confirms.
        list.getChildAt(0).findViewById(R.id.delete_row).performClick();
        screen.findViewById(R.id.tv_delete).performClick();
        drain(screen.mDBAdapter);
        assertEquals(List.of("Oak 12.5%"), rows(list));
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM Thermo"));
        assertFalse(new File(context().getFilesDir(), "t.jpeg").exists() || new File(context().getFilesDir(), "t-screenshot.png").exists());
        // No Thermo records remain, so the Thermo filter box is disabled.
        assertFalse(screen.findViewById(R.id.cb_type_ir_thermometer).isEnabled());

        screen.findViewById(R.id.iv_notes).performClick();
        Intent notes = started(screen);
        // The notes screen gets the project's id and name as extras.
        assertEquals(NotesActivity.class.getName() + " " + id + " Kitchen", notes.getComponent().getClassName() + " "
                + notes.getIntExtra("projectId", 0) + " " + notes.getStringExtra("project_name"));
    }

    @Test
    public void filteredRowPlaysAndPreviewsItsOwnRecord() throws Exception {
        long id = insert("Projects", "project_name", "Kitchen", "timestamp", 1);
        String wav = context().getFilesDir() + "/h.wav";
        insert("Scope", "projectId", id, "timestamp", 700, "path", context().getFilesDir() + "/s.mp4", "length", 5000);
        // Scope at 700 is newer than HeadPhones at 600, so the video is row 0 before filtering;
        // after the headphones filter, row 0 must act on the recording.
        insert("HeadPhones", "projectId", id, "timestamp", 600, "wav_file", wav, "length", 7000);
        ToolHistoryActivity screen = open(id);
        ListView list = screen.findViewById(R.id.history_listView);
        screen.findViewById(R.id.cb_type_headphones).performClick();
        idle();
        list.getChildAt(0).findViewById(R.id.play_audio).performClick();
        Intent play = started(screen);
        assertEquals(PlayRecordedFileActivity.class.getName() + " " + wav,
                play.getComponent().getClassName() + " " + play.getStringExtra("AUDIOFILE"));
        // An item click on the recording opens a preview with the wav path as imagePath.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(wav, started(screen).getStringExtra("imagePath"));
    }

    @Test
    public void leavingBeforeTheRecordsLoadDoesNotCrash() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("PROJECTNAME", (int) projectWithRecords());
        ActivityController<ToolHistoryActivity> controller = Robolectric.buildActivity(ToolHistoryActivity.class,
                new Intent(context(), ToolHistoryActivity.class).putExtra("bundle", bundle)).create().start().resume();
        controller.pause().stop().destroy();
        // Runs the queued load, and whatever it posts back, against the destroyed screen; the test
        // passes if nothing throws.
        drain(controller.get().mDBAdapter);
    }
}

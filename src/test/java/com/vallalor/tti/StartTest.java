/*
 * Launches the app through StartApp and expects to land on MenuActivity, whose grid holds eight
 * entries and shows the label of every ToolType.
 */
package com.vallalor.tti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.run.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAnimatesThenOpensTheMenuOfEightTools() {
        Activity screen = StartApp.start();
        assertTrue(screen instanceof MenuActivity);
        GridView grid = screen.findViewById(R.id.gridView);
        assertEquals(8, grid.getAdapter().getCount());
        List<String> texts = StartApp.visibleTexts(screen);
        // The tool's name is the failure message, so a missing label is named.
        for (ToolType tool : ToolType.listAll()) {
            assertTrue(tool.name(), texts.contains(screen.getString(tool.getLabelRes())));
        }
    }
}

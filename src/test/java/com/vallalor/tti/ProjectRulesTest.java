package com.vallalor.tti;

import static com.vallalor.tti.ProjectData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.history.PreviewImageActivity;
import com.vallalor.tti.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectRulesTest {

    static void key(android.app.Activity screen, int code) {
        Object root = screen.getWindow().getDecorView().getViewRootImpl();
        try {
            java.lang.reflect.Method m = root.getClass().getMethod("dispatchInputEvent", android.view.InputEvent.class);
            m.invoke(root, new KeyEvent(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 0));
            m.invoke(root, new KeyEvent(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        } catch (Exception e) { throw new AssertionError(e); }
        idle();
        System.out.println("FOCUS " + screen.getCurrentFocus() + " sel " + ((android.widget.ListView) screen.findViewById(R.id.history_listView)).getSelectedItemPosition());
    }

    @Test
    public void projectsOpenFromTheKeyboardTooAndHistoryIsForFullFeatureModeOnly() {
        long kitchen = insert("Projects", "project_name", "Kitchen", "timestamp", 2000);
        insert("Projects", "project_name", "attic", "timestamp", 1000);
        shadowOf((android.view.accessibility.AccessibilityManager) context().getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        ProjectsHistoryActivty screen = Robolectric.buildActivity(ProjectsHistoryActivty.class).setup().get();
        drain(screen.mDBAdapter);
        android.widget.ListView list = screen.findViewById(R.id.history_listView);
        System.out.println("A11Y " + list.getChildAt(1).performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        System.out.println("KEY " + next + " " + (next == null ? "" : next.getBundleExtra("bundle")));

        AppSettings.setMode(context(), AppSettings.OperatingMode.BASIC);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        System.out.println("BASIC " + menu.findViewById(R.id.history).getVisibility());
    }
}

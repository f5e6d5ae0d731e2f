// The start command (README): runs the app from its launcher activity under Robolectric, as a
// phone would, lets the splash animation finish and follows each screen it opens; on the screen
// reached it prints the visible texts and writes a PNG (target/screens/NAME.png). With -Dtool=LDM
// (a ToolType name) it plugs that tool's stand-in (ToolStandIn) on the menu and goes on through
// identification, mode selection, tutorial and warning to the tool screen. With
// -Dtool=INSPECTION_SCOPE the scope (ScopeServer) is on and the phone on its Wi-Fi; with
// -Dtool=HEAD_PHONES the microphone (Microphone) is allowed and hears a tone.
package com.vallalor.tti.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.LaserWarningActivity;
import com.vallalor.tti.SplashActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.mode.ModeSelectionActivity;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    private static final Deque<Activity> below = new ArrayDeque<>();

    /** Starts the launcher activity and follows the screens it opens; returns the last one. */
    public static Activity start() {
        // The screens of an earlier start in this test close, as on a phone, which runs one app at
        // a time.
        controllers.forEach((activity, controller) -> {
            if (activity.getApplication() == RuntimeEnvironment.getApplication()) controller.close();
        });
        controllers.clear();
        below.clear();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        controllers.put(splash.get(), splash);
        Activity activity = splash.get();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Activity next = next(activity);
            if (next == null) break;
            activity = next;
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the screen that {@code from} started (or null if none), as a phone would: {@code from}
     * is paused, the new screen starts, then {@code from} is stopped, and destroyed if it finished.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<? extends Activity> controller = controllers.remove(from);
        if (controller != null) controller.pause();
        Activity next = open(intent);
        if (controller != null) {
            controller.stop();
            if (from.isFinishing()) controller.destroy();
            else controllers.put(from, controller);
        }
        if (!from.isFinishing()) below.push(from);
        return next;
    }

    /** Closes {@code finished} (after back, or a tap that finished it) and returns to the screen below. */
    public static Activity back(Activity finished) {
        ActivityController<? extends Activity> controller = controllers.remove(finished);
        if (controller != null) controller.pause().stop().destroy();
        Activity previous = below.pop();
        controllers.get(previous).restart().resume();
        ShadowLooper.idleMainLooper();
        return previous;
    }

    /**
     * Lets {@code ms} of Robolectric's clock pass in 50 ms steps; after each step a plugged
     * ToolStandIn has sent what it sends in that time and the app has decoded it.
     */
    public static void play(long ms) {
        playUntil(() -> false, ms);
    }

    /** Like play, but stops as soon as {@code done} holds; returns whether it does. */
    public static boolean playUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            long end = System.currentTimeMillis() + 2000;
            while (!ToolStandIn.caughtUp() && System.currentTimeMillis() < end) pause(1);
            pause(15); // the decoding of what was heard runs off the main thread
            ShadowLooper.idleMainLooper();
        }
        return done.getAsBoolean();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the app, plugs the tool's stand-in on the menu and lets identification run (the
     * headphones and the inspection scope, which the menu does not open on identification, are not
     * plugged but tapped in the grid), then follows mode
     * selection (Full feature on a first visit), the tutorial (Skip) and the warning (OK) to the
     * tool screen, which it returns. The tool's product registration counts as skipped. Call
     * ToolStandIn.current().unplug() when done.
     */
    public static Activity openTool(ToolType tool) {
        Activity menu = start();
        // The user has dealt with the product registration the menu offers first for a new tool.
        AppSettings.addSkippedProductId(menu, "" + tool.getDeviceId());
        boolean identified = tool != ToolType.HEAD_PHONES && tool != ToolType.INSPECTION_SCOPE;
        if (identified) ToolStandIn.plug(tool);
        if (!identified || !playUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 4000)) {
            GridView grid = menu.findViewById(R.id.gridView);
            View cell = grid.getChildAt(tool.ordinal());
            grid.performItemClick(cell, tool.ordinal(), grid.getItemIdAtPosition(tool.ordinal()));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        Activity screen = next(menu);
        while (screen instanceof ModeSelectionActivity || screen instanceof TutorialActivity
                || screen instanceof LaserWarningActivity) {
            if (!screen.isFinishing()) {
                int tap = screen instanceof ModeSelectionActivity ? R.id.mode_full
                        : screen instanceof TutorialActivity ? R.id.tutorial_skip : R.id.lw_ok;
                screen.findViewById(tap).performClick();
                ShadowLooper.idleMainLooper();
            }
            screen = next(screen);
        }
        return screen;
    }

    /** The texts of the visible TextViews (buttons included) below the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void run() throws Exception {
        ApiServer api = new ApiServer(); // the web API stand-in, which the app's apiBaseUrl setting points at
        AppSettings.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("apiBaseUrl", api.url()).apply();
        String tool = System.getProperty("tool", "");
        ScopeServer scope = tool.equals("INSPECTION_SCOPE") ? ScopeServer.start(50) : null;
        if (scope != null) scope.join();
        if (tool.equals("HEAD_PHONES")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Microphone.hearing(6000); // 75.56 dB
        }
        Activity screen = tool.isEmpty() ? start() : openTool(ToolType.valueOf(tool));
        play(2000); // the screen shows what its stand-in gives
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) System.out.println("  " + text);
        System.out.println("Picture: " + screenshot(screen).getAbsolutePath());
        api.close();
        if (scope != null) scope.close();
    }
}

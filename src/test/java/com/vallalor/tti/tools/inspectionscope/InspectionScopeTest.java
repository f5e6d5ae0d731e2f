/*
 * Runs the inspection scope screen against a ScopeServer started before each test. It checks live
 * frames, network checks, the battery icon, LED levels, photos, videos, password reset and
 * settings. The server collects what the screen sends in ledLevels and passwords, and its battery
 * field sets the level it reports, so tests set that field or compare those lists. open() keeps
 * the controller in screen, which leave() closes before closing the server. Photos and videos are
 * checked through ToolRun.rows, through files in the app's private folder, and through pixel
 * counts from changed(). tap and swipe supply the touches on the LED slider and the preview.
 */
package com.vallalor.tti.tools.inspectionscope;

import static com.vallalor.tti.tools.ToolRun.await;
import static com.vallalor.tti.tools.ToolRun.background;
import static com.vallalor.tti.tools.ToolRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.run.ScopeServer;
import com.vallalor.tti.run.ShadowScopePlayer;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tools.ToolRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspectionScopeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScopeServer scope;
    private ActivityController<InspectionScopeActivity> screen;

    /** The phone is on the scope's Wi-Fi: the scope, at 127.0.0.1, is its gateway and the app's address. */
    @Before
    public void scopeOnWifi() throws IOException {
        scope = ScopeServer.start(50);
        scope.join();
    }

    @After
    public void leave() throws IOException {
        if (screen != null) screen.close();
        scope.close();
    }

    @Test
    public void liveViewShowsTheScopesFrames() throws Exception {
        ImageView view = open().findViewById(R.id.ip_camera);
        // Waits until the first frame appears as a BitmapDrawable.
        await(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The same Bitmap object is read again later, so this passes only if later frames are
        // written into it and the pixel at (360, 100) changes.
        int first = frame.getPixel(360, 100);
        await(() -> frame.getPixel(360, 100) != first);
    }

    @Test
    public void withoutNetworkOrWithAnotherGatewayTheScopeIsNotReached() throws Exception {
        // With no active network, the screen shows the check-network toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        assertEquals(app.getString(R.string.please_check_network_connection), ShadowToast.getTextOfLatestToast());
        screen.close();
        ScopeServer.wifi(0x0100000a); // gateway 10.0.0.1
        ImageView view = open().findViewById(R.id.ip_camera);
        assertEquals(app.getString(R.string.unable_to_connect_camera), ShadowToast.getTextOfLatestToast());
        // A second later, still no frame has been shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(view.getDrawable());
    }

    @Test
    public void batteryIconShowsTheScopesLevel() throws Exception {
        // The icon's right padding shrinks as the reported level rises: 15 gives 20, 30 gives 13
        // and 50 gives 6. A level of 5 switches to the red empty icon.
        scope.battery = 30;
        ImageView battery = open().findViewById(R.id.battery_level);
        await(() -> background(battery) == R.drawable.battery_empty && battery.getPaddingRight() == 13); // 2/3
        scope.battery = 50;
        screen.pause().stop().restart().resume(); // each visit asks at once, then every 5 s
        await(() -> battery.getPaddingRight() == 6); // full
        scope.battery = 15;
        screen.pause().stop().restart().resume();
        await(() -> battery.getPaddingRight() == 20); // 1/3
        scope.battery = 5;
        screen.pause().stop().restart().resume();
        await(() -> background(battery) == R.drawable.battery_empty_red);
    }

    @Test
    public void ledButtonAndSliderSendTheirLevels() throws Exception {
        InspectionScopeActivity activity = open();
        View button = activity.findViewById(R.id.led_on_off_button);
        View slider = activity.findViewById(R.id.led_tourch);
        // The button turns the LED on at level 1.
        button.performClick();
        await(() -> scope.ledLevels.equals(List.of(1)));
        tap(slider, 20); // top third of the 150 px LED graphic: brightest
        await(() -> scope.ledLevels.equals(List.of(1, 3)));
        // y = 75, in the middle of the graphic, sends 2. In the next test, 120 sends 1 and 160,
        // below the graphic, sends 0.
        tap(slider, 75);
        await(() -> scope.ledLevels.equals(List.of(1, 3, 2)));
        // Pressing the button again sends 0.
        button.performClick();
        await(() -> scope.ledLevels.equals(List.of(1, 3, 2, 0)));
    }

    @Test
    public void ledSliderBottomIsDimmestBelowIsOffAndAnOffButtonStopsIt() throws Exception {
        InspectionScopeActivity activity = open();
        View button = activity.findViewById(R.id.led_on_off_button);
        View slider = activity.findViewById(R.id.led_tourch);
        // A tap near the bottom turns the LED on at 1 and lights the button. A tap below the
        // graphic sends 0 and dims it.
        tap(slider, 120);
        await(() -> scope.ledLevels.equals(List.of(1)) && background(button) == R.drawable.ledpoweron);
        tap(slider, 160);
        await(() -> scope.ledLevels.equals(List.of(1, 0)) && background(button) == R.drawable.ledpoweroff);
        // The button then turns the LED on at 1 and off again.
        button.performClick();
        await(() -> scope.ledLevels.size() == 3);
        button.performClick();
        await(() -> scope.ledLevels.equals(List.of(1, 0, 1, 0)));
        tap(slider, 20); // not answered
        screen.close(); // leaving sends 0
        // Cleared so that leave() does not close the screen a second time.
        screen = null;
        await(() -> scope.ledLevels.size() == 5);
        // Exactly five levels: the tap while off sent nothing, and closing sent the final 0.
        assertEquals(List.of(1, 0, 1, 0, 0), scope.ledLevels);
    }

    @Test
    public void photoIsTakenSavedWithWatermarkOrDiscarded() throws Exception {
        InspectionScopeActivity activity = open();
        ImageView preview = activity.findViewById(R.id.thumbnail);
        // The shutter is used only once a live frame and a project name are both there.
        await(() -> ((ImageView) activity.findViewById(R.id.ip_camera)).getDrawable() != null
                && ((TextView) activity.findViewById(R.id.project_tv)).length() > 0);
        activity.findViewById(R.id.scope_shutter).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Copied before the swipe, so the comparison uses the picture as taken.
        Bitmap taken = ((BitmapDrawable) preview.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // A swipe to the left saves the photo.
        swipe(preview, -300, 0);
        await(() -> rows("Scope").size() == 1);
        ContentValues row = rows("Scope").get(0);
        // Photos are saved with a length of 0.
        assertEquals(0, (int) row.getAsInteger("length"));
        Bitmap saved = BitmapFactory.decodeFile(row.getAsString("path"));
        assertTrue(changed(taken, saved, 0, 0, 128, 32) > 300); // the logo
        assertTrue(changed(taken, saved, 560, 12, 720, 21) > 20); // the timestamp
        assertTrue(changed(taken, saved, 560, 22, 720, 33) > 20); // the project name
        // From y = 40 down, the saved picture must match the taken one, so the watermark stays in
        // the top strip.
        assertEquals(0, changed(taken, saved, 0, 40, 720, 480));
        // The preview hides and becomes enabled again, ready for the next shot.
        await(() -> preview.getVisibility() == View.GONE && preview.isEnabled());

        activity.findViewById(R.id.scope_shutter).performClick();
        // A downward swipe discards the second photo, so no row is added.
        swipe(preview, 0, 300);
        await(() -> preview.getVisibility() == View.GONE);
        assertEquals(1, rows("Scope").size());
    }

    @Test
    public void videoRecordsForThirtySecondsThenIsSavedOrDeleted() throws Exception {
        InspectionScopeActivity activity = open();
        // The shadow reports whether the screen's player is recording.
        ShadowScopePlayer player = Shadow.extract(activity);
        Button shutter = activity.findViewById(R.id.scope_shutter);
        ImageView preview = activity.findViewById(R.id.thumbnail);
        startVideo(activity);
        // The camera button is disabled while recording and enabled again once it stops.
        assertFalse(activity.findViewById(R.id.inspection_camera).isEnabled());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the countdown runs out and stops it
        await(() -> !player.isRecording() && preview.getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.inspection_camera).isEnabled());
        swipe(preview, -300, 0);
        await(() -> rows("Scope").size() == 1);
        ContentValues row = rows("Scope").get(0);
        assertTrue(row.getAsString("path").endsWith(".mp4") && new File(row.getAsString("path")).length() > 0);
        long length = row.getAsLong("length");
        // Length is in ms and must cover the 30 s countdown with under a second extra.
        assertTrue(String.valueOf(length), length >= 30000 && length < 31000);
        await(() -> preview.getVisibility() == View.GONE && preview.isEnabled());

        // The second video is stopped by hand after 2 s. Its file exists before the swipe, so the
        // downward swipe deletes it (2 files become 1) and adds no row.
        shutter.performClick();
        await(player::isRecording);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shutter.performClick();
        await(() -> !player.isRecording() && videos().length == 2);
        swipe(preview, 0, 300);
        await(() -> videos().length == 1);
        assertEquals(1, rows("Scope").size());

        // Stopped at once, before the countdown shows: it stays stopped.
        shutter.performClick();
        shutter.performClick();
        await(() -> videos().length == 2 && !player.isRecording());
        // Even after 31 s it has not restarted, and the shutter shows neither selection nor
        // countdown text.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(player.isRecording());
        assertFalse(shutter.isSelected());
        assertEquals("", shutter.getText().toString());
    }

    @Test
    public void whileRecordingBackAndOtherButtonsWaitAndLeavingStopsIt() throws Exception {
        InspectionScopeActivity activity = open();
        startVideo(activity);
        // Back is refused while recording: a toast shows and the screen keeps running.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.record_in_progress), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The history button starts no screen either.
        activity.findViewById(R.id.history).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Pausing stops the recording and shows its preview.
        screen.pause();
        ShadowScopePlayer player = Shadow.extract(activity);
        await(() -> !player.isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thumbnail).getVisibility());
    }

    @Test
    public void resetPasswordNeedsEightCharactersThenReachesTheScope() throws Exception {
        open().findViewById(R.id.reset_pwd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // "päss wö" is 7 characters counting the space, so it is refused and the dialog stays
        // open. "päss wör" is 8, and it reaches the scope exactly as typed, non-ASCII letters
        // included.
        field.setText("päss wö");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error is set on the text field itself.
        assertEquals(app.getString(R.string.enter_minimum_8_charecters), String.valueOf(field.getError()));
        assertTrue(dialog.isShowing());
        field.setText("päss wör");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        await(() -> scope.passwords.equals(List.of("päss wör")));
    }

    @Test
    public void scopeSettingsAreKeptAndTheScreenFollowsThem() throws Exception {
        InspectionScopeActivity activity = open();
        // Storage write permission is granted before the settings screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<InspectionScopeSettingsActivity> settings = settings();
        // Each box is clicked once, which toggles it. Save-to-album and hide-project end up on;
        // timestamp and tutorial end up off.
        for (int box : new int[] {R.id.is_settings_saveToCamera, R.id.is_settings_hideProject, R.id.is_settings_timestamp, R.id.is_settings_tutorial}) {
            settings.get().findViewById(box).performClick();
        }
        ToolRun.back(settings, screen, R.id.settings_back);
        assertTrue(AppSettings.isSaveToPhotoAlbumIS(app) && AppSettings.isHideProjectNameIS(app));
        assertFalse(AppSettings.isTimestampIS(app) || AppSettings.isDeviceTutorial(app, ToolType.INSPECTION_SCOPE));
        // Hiding the project name also hides the project switcher on the tool screen.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.project_switcher).getVisibility());

        settings = settings();
        settings.get().findViewById(R.id.settings_device_mode).performClick();
        ToolRun.choose(0); // basic
        // Basic mode hides the timestamp option in settings straight away.
        assertEquals(View.GONE, settings.get().findViewById(R.id.is_settings_timestamp_layout).getVisibility());
        ToolRun.back(settings, screen, R.id.settings_back);
        assertEquals(AppSettings.OperatingMode.BASIC, AppSettings.getModeIS(app));
        // In basic mode, the tool screen hides its shutter and history.
        assertEquals(View.GONE, activity.findViewById(R.id.shutter_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.history).getVisibility());
    }

    private InspectionScopeActivity open() {
        screen = ToolRun.open(InspectionScopeActivity.class);
        return screen.get();
    }

    private ActivityController<InspectionScopeSettingsActivity> settings() {
        // This screen's settings button has its own id, settngs_inspection_scope.
        return ToolRun.openFrom(screen, R.id.settngs_inspection_scope, InspectionScopeSettingsActivity.class);
    }

    private static void startVideo(InspectionScopeActivity activity) throws InterruptedException {
        // Video starts only once a live frame is shown.
        await(() -> ((ImageView) activity.findViewById(R.id.ip_camera)).getDrawable() != null);
        activity.findViewById(R.id.inspection_video).performClick();
        Button shutter = activity.findViewById(R.id.scope_shutter);
        shutter.performClick();
        // The shutter's text is the countdown, which starts at 30 once recording runs.
        await(() -> shutter.getText().toString().equals("30"));
    }

    private File[] videos() {
        // Lists the .mp4 files in the app's private folder.
        return app.getDir("RYOBIAPP", Context.MODE_PRIVATE).listFiles((dir, name) -> name.endsWith(".mp4"));
    }

    private static void tap(View view, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends down and up at x = 10 and the given y, 50 ms apart in event time, without moving
        // the clock.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static void swipe(View view, int dx, int dy) {
        // The same gesture as ToolScreensTest.swipe, but the halfway point is computed in floats,
        // so an odd offset keeps its half pixel.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2f, 300 + dy / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    /** Pixels in the rectangle whose colour moved by more than 80 on some channel. */
    private static int changed(Bitmap before, Bitmap after, int left, int top, int right, int bottom) {
        // Both bitmaps must cover the rectangle (right and bottom excluded), or getPixel throws.
        // Alpha is not compared.
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int a = before.getPixel(x, y), b = after.getPixel(x, y);
                // A pixel counts when any one channel differs by more than 80 out of 255.
                if (Math.abs(Color.red(a) - Color.red(b)) > 80 || Math.abs(Color.green(a) - Color.green(b)) > 80
                        || Math.abs(Color.blue(a) - Color.blue(b)) > 80) count++;
            }
        }
        return count;
    }
}

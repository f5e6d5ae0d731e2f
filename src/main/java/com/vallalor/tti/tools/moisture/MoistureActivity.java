/*
 * Shows a moisture meter screen that turns raw readings from a headset-connected device into a
 * moisture percentage, colors a drop icon by range, and lets the user capture a photo with the
 * reading. Readings come in through onDataReceived and go through updateMoistureDisplay, which
 * uses moistureIndexMap and moistureTable with the column that onResume picks from the selected
 * material. The shutter leads to captureCallback, which saves an image and a screenshot and then
 * shows a thumbnail. On that thumbnail a right swipe deletes both files and an up swipe stores a
 * row in the "Moisture" table. In basic mode onResume moves and hides views once, guarded by
 * isBasicModeApplied.
 */
package com.vallalor.tti.tools.moisture;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.vallalor.tti.HeadSetActivity;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ZoomAnimationHelper;
import com.vallalor.tti.audio.DeviceData;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.custom.camera.CameraView;
import com.vallalor.tti.custom.camera.OnPhotoSavedListener;
import com.vallalor.tti.custom.camera.PictureSaver;
import com.vallalor.tti.graph.GraphActivity;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.ImageViewUtils;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.vallalor.tti.utils.PreferenceStore;
import com.vallalor.tti.utils.ProtocolDecoder;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.vallalor.tti.zoom.PinchZoomListener;
import com.obrenia.phoneworks.R;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;

@SuppressLint("ClickableViewAccessibility")
public class MoistureActivity extends HeadSetActivity implements View.OnClickListener, HeadSetActivity.DataCallback {

    /**
     * Maps each even raw reading from 6 to 44 to its row in moistureTable (6→0, 8→1, … 44→19);
     * filled once in onCreate before any reading can arrive.
     */
    SparseIntArray moistureIndexMap;
    /**
     * Set only when the thumbnail is swiped right and its files are deleted; nothing in this class
     * clears it again.
     */
    boolean thumbnailDeleted;
    private CameraView cameraPreview;
    private ImageView shutterButton;
    private ImageView cameraToggleButton;
    private AppCompatTextView humidityPercentageView;
    private ImageView thumbnailView;
    private PictureSaver captureSession;
    private ImageView menuButton;
    private ImageView notesButton;
    private ImageView historyButton;
    private FrameLayout blankView;
    private AppCompatTextView materialNameView;
    private AppCompatTextView woodNameView;
    private AppCompatTextView humidityInfoView;
    private RelativeLayout bottomLayout;
    private RelativeLayout thumbnailLayout;
    private RelativeLayout tutorialLayout;
    private AppCompatTextView tutorialText;
    private ImageView thumbnailSwipeView;
    private Animation slideOutAnimation;
    private Animation swipeUpAnimation;
    private Animation swipeBackAnimation;
    private RelativeLayout rootLayout;
    private ImageView moistureDropView;
    /**
     * Shared between steps: onDataReceived stores the raw reading here, then updateMoistureDisplay
     * clamps it and overwrites it with the percentage it displays.
     */
    private float moistureValue;
    /**
     * Has 20 rows, the same count as moistureIndexMap entries, so every index the map returns is a
     * valid row; tableColumn picks the column.
     */
    final float moistureTable[][] = {       // one column per material group, rows by raw reading
            {0, 0, 0},                          // 6
            {5f, 6.3f, 5.3f},                   // 8
            {5.5f, 7.3f, 10.5f},                // 10
            {6.5f, 8.2f, 15.8f},                // 12
            {8.3f, 10.3f, 21.1f},               // 14
            {11.3f, 12.4f, 26.3f},              // 16
            {13.8f, 16.5f, 31.6f},              // 18
            {15.7f, 18.7f, 36.8f},              // 20
            {16.2f, 19.4f, 42.1f},              // 22
            {17.8f, 21f, 47.4f},                // 24
            {19.2f, 22.4f, 52.6f},              // 26
            {20.0f, 23f, 57.9f},                // 28
            {22f, 25.0f, 63.2f},                // 30
            {22.5f, 25.5f, 68.4f},              // 32
            {23f, 26f, 73.7f},                  // 34
            {23.5f, 27f, 78.9f},                // 36
            {24f, 28f, 84.2f},                  // 38
            {25f, 30f, 89.5f},                  // 40
            {26f, 31f, 94.7f},                  // 42
            {28f, 33f, 100.0f},                 // 44
    };

    /**
     * Column of moistureTable in use, 0 to 2; set in onResume from the material index and left
     * unchanged for an index outside 0–13.
     */
    int tableColumn;
    /**
     * Runs after the thumbnail has moved toward the history button on an up swipe: it re-enables
     * the shutter, hides the thumbnail and zooms the history button.
     */
    Animation.AnimationListener thumbnailSlideOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            resetCaptureState();
            ZoomAnimationHelper.startZoomAnimation(MoistureActivity.this, historyButton);
        }
    };

    /**
     * Runs after the slide-out that follows a right-swipe delete; it only resets the capture UI,
     * with no history zoom.
     */
    Animation.AnimationListener thumbnailFadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            resetCaptureState();
        }
    };
    /**
     * Called with the target image path, either by the camera session or directly from the shutter
     * case when the preview is off. The screenshot is taken while the controls are hidden so that
     * only the reading and background get into it; visibilities are restored right after.
     */
    OnPhotoSavedListener captureCallback = new OnPhotoSavedListener() {
        @Override
        public void onPhotoSaved(String path) {
            saveVisibilities();

            setControlsVisibility(View.INVISIBLE);

            // The timestamp view is passed only when the timestamp setting is on; otherwise null
            // is passed.
            Bitmap bitmap = AppUtilities.captureScreenshot(MoistureActivity.this, rootLayout, AppSettings.isTimestampMM(MoistureActivity.this) ? findViewById(R.id.timestamp) : null);
            restoreVisibilities();

            AppUtilities.scaleAndSaveImage(MoistureActivity.this, path, false);
            // The screenshot is rotated by -90 degrees, fitted to the screen and written
            // asynchronously next to the photo under the path derived by toScreenshotPath.
            AppUtilities.saveBitmapAsync(MoistureActivity.this, AppUtilities.fitBitmapToScreen(MoistureActivity.this, bitmap, -90.0f), AppUtilities.toScreenshotPath(path), null, false);

            // The tutorial runs only on the first capture: the flag is cleared at once, and the
            // thumbnail stays disabled until swipeBackAnimation ends and enables it again.
            if (PreferenceStore.getInstance(MoistureActivity.this).getBoolean("MOISTURE_TUTORIAL", true)) {
                thumbnailSwipeView.setVisibility(View.VISIBLE);
                thumbnailSwipeView.startAnimation(swipeUpAnimation);

                tutorialLayout.setVisibility(View.VISIBLE);
                tutorialText.setText(R.string.swipe_up_to_save);


                PreferenceStore.getInstance(MoistureActivity.this).putBoolean("MOISTURE_TUTORIAL", false);
                thumbnailLayout.setEnabled(false);
            }

            thumbnailLayout.setVisibility(View.VISIBLE);
            // The thumbnail labels take a copy of the current material and percentage text; the
            // up-swipe handler saves these copies, not the live views.
            woodNameView.setText(AppSettings.getMoistureMaterialLabel(MoistureActivity.this));
            humidityInfoView.setText(humidityPercentageView.getText());
            ImageViewUtils.loadImage(thumbnailView, path);
        }
    };

    /**
     * Builds keys 6, 8, …, 44 with values 0 to 19, so the keys follow the comments on the rows of
     * moistureTable.
     */
    private void initMoistureIndexMap() {
        moistureIndexMap = new SparseIntArray();

        int index = 6;
        for (int i = 0; i < 20; i++) {
            moistureIndexMap.put(index, i);
            index += 2;
        }
    }

    /**
     * Undoes the shutter lock set in onClick and the thumbnail lock set by a swipe, so the next
     * capture can start.
     */
    private void resetCaptureState() {
        shutterButton.setEnabled(true);
        thumbnailLayout.setEnabled(true);
        thumbnailLayout.setVisibility(View.GONE);
    }

    /**
     * Returns Unit (null here) because it is handed to the permission callback as a Kotlin-style
     * function. Selecting the toggle turns the live preview on and hides blankView; deselecting
     * does the reverse.
     */
    private Unit toggleCamera(final View v) {
        boolean selected = !v.isSelected();
        v.setSelected(selected);
        cameraPreview.setPreviewEnabled(selected);
        ImageViewUtils.setVisible(blankView, !selected);

        return null;
    }

    /**
     * Clamps the reading to the table range 6–44 first, so later lookups use only the keys that
     * exist.
     */
    private void updateMoistureDisplay() {
        if (this.moistureValue > 44) {
            this.moistureValue = 44;
        } else if (this.moistureValue < 6) {
            this.moistureValue = 6;
        }

        // odd readings are rounded up and then placed halfway to the previous table row
        int decimal;

        // Only the integer part is tested: 12.7 counts as even and looks up row 12, while 9
        // becomes 10 and is marked as halfway.
        if ((int) this.moistureValue % 2 == 1) {
            this.moistureValue++;
            decimal = 1;
        } else {
            decimal = 0;
        }

        // After clamping and rounding every value is an even key, so the -1 default is a guard
        // only.
        int index = moistureIndexMap.get((int) this.moistureValue, -1);

        if (index != -1) {
            // Example in column 1 for a reading of 9: it becomes 10, so index 2 gives 7.3; the
            // previous row gives 6.3, half the gap is 0.5, and 6.8% is shown.
            this.moistureValue = this.moistureTable[index][this.tableColumn];
            float moistureValueRound = 0;
            if (decimal == 1) {
                // For a reading of 7 the previous row is row 0, which is all zeros, so column 0
                // gives 5 − 2.5 = 2.5%.
                moistureValueRound = (this.moistureTable[index][this.tableColumn] - this.moistureTable[index - 1][this.tableColumn]) / 2;
                this.moistureValue = this.moistureValue - moistureValueRound;
            }

            this.humidityPercentageView.setText(String.format(Locale.US, "%.1f%%", this.moistureValue));
            int resId = 0;
            int moistureTextColor = android.R.color.black;
            // Color bands by row: rows 0–6 (raw 6–18) are green, rows 7–9 (raw 20–24) are yellow,
            // and rows 10–19 (raw 26–44) are red.
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    resId = R.drawable.mm_drop_green;
                    moistureTextColor = R.color.green_moisture;
                    break;
                case 7:
                case 8:
                case 9:
                    resId = R.drawable.mm_drop_yellow;
                    moistureTextColor = R.color.yellow_moisture;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    resId = R.drawable.mm_drop_red;
                    moistureTextColor = R.color.red_moisture;
                    break;
            }

            // The text color follows the band only in basic mode; in normal mode the drop icon
            // alone shows the band.
            if (isBasicModeApplied) {
                this.humidityPercentageView.setTextColor(ContextCompat.getColor(getBaseContext(), moistureTextColor));
            }

            // The colored drop sits on top of the mm_drop_0 base layer, and a new LayerDrawable is
            // built for each reading.
            Drawable[] layers = new Drawable[2];
            layers[0] = ContextCompat.getDrawable(getBaseContext(), R.drawable.mm_drop_0);
            layers[1] = ContextCompat.getDrawable(getBaseContext(), resId);
            LayerDrawable drawable = new LayerDrawable(layers);

            this.moistureDropView.setImageDrawable(drawable);

        }

        // The battery icon is refreshed on every reading, and also when the lookup is skipped.
        updateBatteryIcon(batteryView, averageBatteryLevel());
    }

    /**
     * Ties the two thumbnail gestures to the current capture through captureSession.savedPath,
     * which the shutter sets before the thumbnail appears.
     */
    private void setupThumbnailSwipe() {
        thumbnailLayout.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight(View v) {
                super.onSwipeRight(v);

                // The photo and its derived screenshot are both removed, so a discarded capture
                // leaves no files.
                new File(captureSession.savedPath).delete();
                new File(AppUtilities.toScreenshotPath(captureSession.savedPath)).delete();

                thumbnailDeleted = true;
                // Disabling the layout blocks a second gesture during the slide-out;
                // thumbnailFadeListener enables it again when the slide-out ends.
                thumbnailLayout.setEnabled(false);
                thumbnailLayout.startAnimation(slideOutAnimation);
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();

                thumbnailLayout.setEnabled(false);
                // The move animation runs toward the history button, and its listener resets the
                // capture UI when it ends.
                thumbnailLayout.startAnimation(AppUtilities.createMoveAnimation(thumbnailLayout, historyButton, thumbnailSlideOutListener));
                ContentValues values = new ContentValues();
                values.put("wood_name", woodNameView.getText().toString());
                values.put("wood_humidity", humidityInfoView.getText().toString());
                values.put("path", captureSession.savedPath);
                values.put("projectId", projectId);
                values.put("timestamp", System.currentTimeMillis());
                // The record holds the label copies made in captureCallback, the photo path, the
                // current project and the save time in milliseconds.
                mDBAdapter.insert("Moisture", values, null);

                // The photo is copied to the gallery only when the save-to-album setting is on;
                // the database row is written in either case.
                if (AppSettings.isSaveToPhotoAlbumMM(MoistureActivity.this)) {
                    AppUtilities.saveImageToGallery(MoistureActivity.this, captureSession.savedPath);
                }
            }
        });
    }

    /**
     * Only looks up views and sets the initial text. It must run before registerListeners,
     * setupThumbnailSwipe and onResume, because they use these fields.
     */
    private void initViews() {
        batteryView = findViewById(R.id.battery_level);
        moistureDropView = findViewById(R.id.moisture_drop);
        bottomLayout = findViewById(R.id.bottom_layout);
        thumbnailLayout = findViewById(R.id.thumbnail_layout);

        rootLayout = findViewById(R.id.moisture_root_layout);

        woodNameView = findViewById(R.id.meterail_name_moisture);
        menuButton = findViewById(R.id.menu);
        shutterButton = findViewById(R.id.shutter);

        humidityPercentageView = findViewById(R.id.humidity_percentage);
        // Shows placeholder text until the first reading replaces it.
        humidityPercentageView.setText(getString(R.string.humidity_1));

        findViewById(R.id.settings).setOnClickListener(this);

        materialNameView = findViewById(R.id.meterial);
        thumbnailView = findViewById(R.id.thumbnail);
        humidityInfoView = findViewById(R.id.meterial_image_text_info);
        notesButton = findViewById(R.id.notes);
        historyButton = findViewById(R.id.history);
        findViewById(R.id.graph).setOnClickListener(this);
        blankView = findViewById(R.id.blankView);

        tutorialLayout = findViewById(R.id.tutorial_layout);
        tutorialText = findViewById(R.id.tutorial_text);

        thumbnailSwipeView = findViewById(R.id.thumbnail_swipe);

        shutterButton.setBackgroundResource(R.drawable.moisture_shutter_selector);

        cameraPreview = findViewById(R.id.camera_preview);
        cameraToggleButton = findViewById(R.id.camera_toggle);
    }

    /**
     * Needs the animations loaded in onCreate and the views from initViews, so it runs after both.
     */
    private void registerListeners() {
        menuButton.setOnClickListener(this);
        shutterButton.setOnClickListener(this);
        materialNameView.setOnClickListener(this);
        notesButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);

        // A right-swipe slide-out ends in thumbnailFadeListener, which resets the state without
        // the history zoom.
        slideOutAnimation.setAnimationListener(thumbnailFadeListener);
        // Second half of the first-run tutorial: it shows the delete hint while the rotated arrow
        // animates. When it ends, the tutorial is hidden and the thumbnail is enabled, ending the
        // lock set in captureCallback.
        swipeBackAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                thumbnailSwipeView.setVisibility(View.VISIBLE);
                tutorialText.setVisibility(View.VISIBLE);
                tutorialText.setText(R.string.swipe_right_to_delete);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                thumbnailSwipeView.setVisibility(View.INVISIBLE);
                tutorialLayout.setVisibility(View.INVISIBLE);
                thumbnailLayout.setEnabled(true);
            }
        });

        // First half of the tutorial: after the swipe-up hint plays, the arrow is turned 90
        // degrees and the second animation starts. swipeBackAnimation is loaded as its own
        // instance, so each half keeps its own listener.
        swipeUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                thumbnailSwipeView.setVisibility(View.INVISIBLE);
                tutorialText.setVisibility(View.INVISIBLE);
                thumbnailSwipeView.setRotation(90.0f);
                thumbnailSwipeView.startAnimation(swipeBackAnimation);
                tutorialText.startAnimation(swipeBackAnimation);
            }
        });

        cameraToggleButton.setOnClickListener(this);
    }

    /**
     * Holds the visibilities taken by saveVisibilities in a fixed order (index 0 blankView through
     * 8 cameraToggleButton), which restoreVisibilities reads in the same order.
     */
    int[] savedVisibilities = new int[10];

    /**
     * Must be called before setControlsVisibility so the previous state can be put back after the
     * screenshot.
     */
    protected void saveVisibilities() {
        // Capture all visibility values
        savedVisibilities[0] = blankView.getVisibility();
        savedVisibilities[1] = bottomLayout.getVisibility();
        savedVisibilities[2] = thumbnailLayout.getVisibility();
        savedVisibilities[3] = thumbnailSwipeView.getVisibility();
        savedVisibilities[4] = tutorialLayout.getVisibility();
        savedVisibilities[5] = menuButton.getVisibility();
        savedVisibilities[6] = notesButton.getVisibility();
        savedVisibilities[7] = historyButton.getVisibility();
        savedVisibilities[8] = cameraToggleButton.getVisibility();
    }

    protected void restoreVisibilities() {
        // Restore from captured values
        blankView.setVisibility(savedVisibilities[0]);
        bottomLayout.setVisibility(savedVisibilities[1]);
        thumbnailLayout.setVisibility(savedVisibilities[2]);
        thumbnailSwipeView.setVisibility(savedVisibilities[3]);
        tutorialLayout.setVisibility(savedVisibilities[4]);
        menuButton.setVisibility(savedVisibilities[5]);
        notesButton.setVisibility(savedVisibilities[6]);
        historyButton.setVisibility(savedVisibilities[7]);
        cameraToggleButton.setVisibility(savedVisibilities[8]);
    }

    /**
     * The menu button is always set to GONE whatever the argument is; restoreVisibilities brings
     * back its earlier visibility.
     */
    protected void setControlsVisibility(int setVisibility) {
        blankView.setVisibility(setVisibility);
        bottomLayout.setVisibility(setVisibility);
        thumbnailLayout.setVisibility(setVisibility);
        thumbnailSwipeView.setVisibility(setVisibility);
        tutorialLayout.setVisibility(setVisibility);
        menuButton.setVisibility(View.GONE);
        notesButton.setVisibility(setVisibility);
        historyButton.setVisibility(setVisibility);
        cameraToggleButton.setVisibility(setVisibility);
    }

    @Override
    public void onDataReceived(DeviceData data) {
        // An identify message from a moisture meter stops capture and opens a warning screen
        // instead of showing a reading.
        if (data.audioType == ScanMode.IDENTIFY && data.deviceType == ToolType.MOISTURE_METER) {
            stopCapture();
            AppUtilities.openLaserWarning(this, ToolType.MOISTURE_METER);
        } else if (data.audioType == ScanMode.READ) {
            // Decoded on the calling thread; only the view updates are moved to the UI thread.
            final float reading = ProtocolDecoder.parseReading(data.bitPattern);
            // Readings can arrive off the main thread, so the views are updated through
            // runOnUiThread. updateMoistureDisplay turns moistureValue into the percentage, so each
            // reading is put there right before its own update.
            runOnUiThread(() -> {
                this.moistureValue = reading;
                updateMoistureDisplay();
            });
        } else {
            // Any other message type also stops capture, and the active flag makes the mismatch
            // message show only once until it is cleared.
            stopCapture();
            if (!active) {
                active = true;
                showMessageRes(R.string.hardware_mismatch);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        super.onActivityResult(requestCode, resultCode, returnData);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 9765 is the one the settings screen is started with. When it
                // returns restartActivity, a fresh instance of this screen is started with the
                // same intent and this one closes.
                case 9765:
                    if (returnData.getExtras().getBoolean("restartActivity", false)) {
                        startActivity(getIntent());
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Forwards every click to the base class first, then handles the ids of this screen; unmatched
     * ids do nothing here.
     */
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.menu:
                this.finish();
                break;
            case R.id.settings:
                // Started with request code 9765 so that onActivityResult can spot the return from
                // settings.
                startActivityForResult(new Intent(this, MoistureMeterSettingsActivity.class), 9765);
                break;
            case R.id.meterial:
                Intent intent = new Intent(this, MaterialActivity.class);
                intent.putExtra("listItemKey", MaterialActivity.MaterialType.MOISTURE_MATERIAL);
                startActivity(intent);
                // The material list slides up, and the new material and column are picked up in
                // onResume when this screen comes back.
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            case R.id.shutter:
                // The path is cleared before each capture; with the preview on, the camera session
                // fills it, and with the preview off a timestamped .jpeg path in the app directory
                // is built here.
                captureSession.savedPath = "";
                if (cameraToggleButton.isSelected()) {
                    cameraPreview.takePicture(captureSession);
                } else {
                    final String fileName = "" + System.currentTimeMillis();
                    captureSession.savedPath = AppUtilities.getAppDir(this).getAbsolutePath() + File.separator + fileName + ".jpeg";
                    // With no live preview the callback is called directly, so only the screenshot
                    // of the reading screen is made.
                    captureCallback.onPhotoSaved(captureSession.savedPath);
                }
                // The shutter stays disabled until resetCaptureState runs after the thumbnail is
                // deleted or saved.
                shutterButton.setEnabled(false);
                break;
            case R.id.notes:
                Intent notesIntent = new Intent(MoistureActivity.this, NotesActivity.class);
                notesIntent.putExtra("project_name", projectName);
                notesIntent.putExtra("projectId", projectId);
                startActivity(notesIntent);
                break;
            case R.id.history:
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_HISTORY", 4);
                bundle.putInt("PROJECTNAME", projectId);
                // The history screen gets the project id under the "PROJECTNAME" key.
                startActivity(ToolHistoryActivity.class, bundle);
                break;
            case R.id.graph:
                Intent graphIntent = new Intent(this, GraphActivity.class);
                // The graph screen gets the numeric project id under the "projectName" key.
                graphIntent.putExtra("projectName", projectId);
                startActivity(graphIntent);
                break;
            case R.id.tutorial_layout:
                // The listener is removed first so the tutorial can be dismissed only once.
                tutorialLayout.setOnClickListener(null);
                tutorialLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.camera_toggle: {
                // The camera is toggled only after the camera permission step calls back.
                PermissionHelper.requestPermission(this, PermissionType.CAMERA, () -> toggleCamera(v));
                break;
            }
        }

    }

    /**
     * The window flags are set before setContentView. The animations and the capture session are
     * created before registerListeners and setupThumbnailSwipe, which use them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_moisture);
        initProjectView();

        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);

        captureSession = new PictureSaver(this, captureCallback);
        swipeUpAnimation = AnimationUtils.loadAnimation(this, R.anim.swipe_anim);
        swipeBackAnimation = AnimationUtils.loadAnimation(this, R.anim.swipe_anim);

        initViews();
        // Must come before any reading can be shown, since updateMoistureDisplay reads this map.
        initMoistureIndexMap();
        registerListeners();
        setupThumbnailSwipe();
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getApplicationContext(), new PinchZoomListener(this));
        // The root view takes every touch and returns true, so only pinch-zoom is handled on it;
        // controls that are children still get their own clicks.
        rootLayout.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause; the view is looked up again in onResume.
        cameraPreview.releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, so a material chosen in MaterialActivity takes
        // effect here.
        materialNameView.setText(AppSettings.getMoistureMaterialLabel(this));

        int index = AppSettings.getMoistureMaterialIndex(this);
        // Material indexes 0–2 use column 0, 3–6 column 1 and 7–13 column 2; for example, material
        // index 5 reads the middle column.
        switch (index) {
            case 0:
            case 1:
            case 2:
                this.tableColumn = 0;
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                this.tableColumn = 1;
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                this.tableColumn = 2;
                break;
        }
        cameraPreview = findViewById(R.id.camera_preview);

        // The basic layout is applied only once per instance because of isBasicModeApplied.
        // Switching back to normal mode does not undo it here; a restart from settings builds a
        // fresh instance instead.
        if (AppSettings.getModeMM(this) == AppSettings.OperatingMode.BASIC) {
            if (!isBasicModeApplied) {
                isBasicModeApplied = true;

                notesButton.setVisibility(View.GONE);
                historyButton.setVisibility(View.GONE);
                viewSwitcher.setVisibility(View.GONE);
                cameraToggleButton.setVisibility(View.GONE);
                findViewById(R.id.graph).setVisibility(View.GONE);

                shutterButton.setVisibility(View.GONE);
                moistureDropView.setVisibility(View.GONE);

                // The battery view moves from its LinearLayout to the bottom of the root
                // RelativeLayout, with a 16dp margin on the left and bottom.
                LinearLayout batteryHolder = (LinearLayout) batteryView.getParent();
                batteryHolder.removeView(batteryView);
                rootLayout.addView(batteryView);
                RelativeLayout.LayoutParams batteryLLParams = (RelativeLayout.LayoutParams) batteryView.getLayoutParams();
                batteryLLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The value is in pixels: at a density of 2 it is 32px, so the material name's
                // bottom margin of margin × 4 becomes 128px.
                int margin = (int) (16 * getResources().getDisplayMetrics().density);
                batteryLLParams.setMargins(margin, 0, 0, margin);
                batteryView.setLayoutParams(batteryLLParams);

                RelativeLayout modeHolder = (RelativeLayout) menuButton.getParent();
                View logoView = findViewById(R.id.logo);
                RelativeLayout logoHolder = (RelativeLayout) logoView.getParent();
                logoHolder.removeView(logoView);
                RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
                // A rule with anchor 0 removes the ABOVE rule, so the logo can sit to the right of
                // the menu button in its new parent.
                logoParams.addRule(RelativeLayout.ABOVE, 0);
                logoParams.addRule(RelativeLayout.RIGHT_OF, R.id.menu);
                logoView.setLayoutParams(logoParams);
                modeHolder.addView(logoView);

                RelativeLayout.LayoutParams humidityPercentageViewParams = (RelativeLayout.LayoutParams) humidityPercentageView.getLayoutParams();
                humidityPercentageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // The BELOW rule is removed so that CENTER_IN_PARENT alone places the percentage
                // in the center.
                humidityPercentageViewParams.addRule(RelativeLayout.BELOW, 0);
                humidityPercentageView.setLayoutParams(humidityPercentageViewParams);

                LinearLayout materialNameHolder = (LinearLayout) materialNameView.getParent();
                materialNameHolder.removeView(materialNameView);
                rootLayout.addView(materialNameView);
                RelativeLayout.LayoutParams materialNameViewParams = (RelativeLayout.LayoutParams) materialNameView.getLayoutParams();
                materialNameViewParams.setMargins(0, 0, 0, 0);
                materialNameViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                materialNameViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                // This second setMargins call replaces the zeros set just above, leaving only the
                // bottom margin.
                materialNameViewParams.setMargins(0, 0, 0, (margin * 4));
                materialNameView.setLayoutParams(materialNameViewParams);
                materialNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

                humidityPercentageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                humidityPercentageView.setTextColor(getResources().getColor(R.color.ash_grey));
            }
        } else {
            // In normal mode the project name switcher follows the hide-project-name setting on
            // each resume.
            viewSwitcher.setVisibility(AppSettings.isHideProjectNameMM(this) ? View.INVISIBLE : View.VISIBLE);
        }
    }
}

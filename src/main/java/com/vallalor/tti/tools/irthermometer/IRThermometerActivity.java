/*
 * Live readout screen for an IR thermometer attached as a headset device. Readings arrive through
 * onDataReceived, are treated as Celsius, are folded into running min/max values, and are shown on
 * the UI thread in the unit picked by double-tap or settings, turning red and blinking when
 * outside the configured range. The shutter saves a photo, or only a screenshot when the preview
 * is off, and swiping the thumbnail left stores a record in the Thermo table while swiping down
 * deletes the files. onPause turns the laser off, and onResume can turn it back on and rebuilds
 * the layout once in BASIC mode.
 */
package com.vallalor.tti.tools.irthermometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.account.api.Utils;

import com.vallalor.tti.HeadSetActivity;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ZoomAnimationHelper;
import com.vallalor.tti.audio.DeviceData;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.custom.camera.CameraView;
import com.vallalor.tti.custom.camera.OnPhotoSavedListener;
import com.vallalor.tti.custom.camera.PictureSaver;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.ImageViewUtils;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.vallalor.tti.utils.ProtocolDecoder;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.obrenia.phoneworks.R;

import java.io.File;

import kotlin.Unit;

public class IRThermometerActivity extends HeadSetActivity implements View.OnClickListener, HeadSetActivity.DataCallback {

	private ImageView menuButton; // The "home" button. Pressing this exits the activity.
	private ImageView notesButton;
	private ImageView settingsButton;
	private ImageView laserButton;
	private ImageView historyButton;
	private ImageView thumbnailView;
	private Button shutterButton;
	private ImageView cameraToggleButton;
	private CameraView cameraView;
	private RelativeLayout topLayout;
	private RelativeLayout landscapeTutorialLayout;

	// store last screen visibility state
	int[] visibilityState = new int[6];

	private AppCompatTextView dateTimeText;
	public AppCompatTextView deviceTemperatureText; // Shows the last reading, formatted in Celsius or Fahrenheit
	private AppCompatTextView minMaxTemperatureText; // Shows the min/max we got during this instance
	/**
	 * Copy of lastReading taken when the shutter is pressed, so saveThermoRecord stores the value
	 * shown at capture time even if more readings arrive first.
	 */
	float savedReading = 0;
	private FrameLayout blankView;
	private ImageView tutorialImageView; // Used in the calibration tutorial
	private ImageView tutorialDoneView; // Ditto
	private View shutterLayout; // The layout around the camera shutter button
	private RelativeLayout rootLayout; // We need this for taking a screen capture

	private TextView readingTagText; // Shows what type of reading it is.

	private PictureSaver cameraController;
	/**
	 * lastReading, minReading and maxReading stay in Celsius; conversion to Fahrenheit happens
	 * only when displaying or saving.
	 */
	private float lastReading;
	private float minReading;
	private float maxReading;
	/**
	 * Counts READ packets. The fifth one reseeds min and max, so earlier readings are compared
	 * against the fields' starting value of 0.
	 */
	private int readingCount = 0;
	/**
	 * Counts taps on the tutorial done button. Steps 1 and 2 change the tutorial, and higher
	 * values do nothing.
	 */
	private int tutorialStep = 0;
	private boolean useCelsius = true;
	private boolean noReadingShown = true; // True until the first reading has been displayed
	private Resources resources;

	/**
	 * Called through runOnUiThread from onDataReceived, because it updates views.
	 */
	private void updateReadingDisplay() {
		updateTemperatureDisplay();
		updateBatteryIcon(batteryView, averageBatteryLevel());
	}

	/**
	 * Returns Unit because it runs as the callback PermissionHelper invokes once camera permission
	 * is granted. The button's selected state is the preview flag: on shows the preview, off shows
	 * blankView over it, and the shutter checks the same flag.
	 */
	private Unit toggleCameraPreview(View view) {
		boolean newState = !view.isSelected();
		view.setSelected(newState);
		cameraView.setPreviewEnabled(newState);
		ImageViewUtils.setVisible(blankView, !newState);
		return Unit.INSTANCE;
	}

	// Updates the temperature readout and highlights readings outside the configured range.
	private void updateTemperatureDisplay() {
		// Cleared on the first display so the double-tap and onResume paths know there is
		// something to redraw.
		noReadingShown = false;
		if (useCelsius) {
			minMaxTemperatureText.setText(
					resources.getString(R.string.degree_celsius_min_max, minReading, maxReading));
			// The pattern keeps at most one fractional digit, for example 23.0 shows as "23 ℃" and
			// 23.4 as "23.4 ℃".
			deviceTemperatureText.setText(AppUtilities.createDecimalFormat("##.# \u2103").format(lastReading));
		} else {
			minMaxTemperatureText.setText(resources.getString(R.string.degree_fahrenheit_min_max,
                    AppUtilities.celsiusToFahrenheit(minReading), AppUtilities.celsiusToFahrenheit(maxReading)));
			deviceTemperatureText.setText(
					AppUtilities.createDecimalFormat("##.# \u2109").format(AppUtilities.celsiusToFahrenheit(lastReading)));
		}

		int yellowColor = ContextCompat.getColor(this, R.color.yellow);
		deviceTemperatureText.setTextColor(yellowColor);
		// Range highlighting applies only in FULL_FEATURE mode with the range option on; otherwise
		// any running blink is cleared and the text stays yellow.
		if (AppSettings.isTemperatureRange(IRThermometerActivity.this) && AppSettings.getModeIR(IRThermometerActivity.this) == AppSettings.OperatingMode.FULL_FEATURE) {
			if (lastReading < AppSettings.getTemperatureRangeMinValue(IRThermometerActivity.this)
					|| lastReading > AppSettings.getTemperatureRangeMaxValue(IRThermometerActivity.this)) {
				deviceTemperatureText.setTextColor(ContextCompat.getColor(IRThermometerActivity.this, R.color.red));
				// The blink starts only if none is attached, so a stream of out-of-range readings
				// does not restart the animation on every update.
				if (deviceTemperatureText.getAnimation() == null) {
					deviceTemperatureText.startAnimation(screenBlinking());
				}
			} else {
				deviceTemperatureText.clearAnimation();
				deviceTemperatureText.setTextColor(yellowColor);
			}
		} else {
			deviceTemperatureText.clearAnimation();
		}
	}

	// Hides the thumbnail and re-enables the shutter.
	private void hideThumbnail() {
		// Re-enables the shutter, which was disabled when the capture started, and the thumbnail,
		// which was disabled when the swipe began. Together these allow the next capture.
		shutterButton.setEnabled(true);
		thumbnailView.setEnabled(true);
		thumbnailView.setVisibility(View.GONE);
	}

	void saveThermoRecord(String imagePath) {
		ContentValues values = new ContentValues();
		values.put("projectId", projectId);
		values.put("path", imagePath);
		// savedReading is converted to the unit selected at save time, rounded to one decimal, and
		// stored as text, for example 36.66 Celsius saved in Celsius mode becomes "36.7".
		values.put("temperature", "" + AppUtilities.roundFloat((float) (useCelsius ? savedReading : AppUtilities.celsiusToFahrenheit(savedReading)), 1));
		// Renders the HTML entity for the Celsius or Fahrenheit sign so the units column holds the
		// symbol itself.
		values.put("units", Html.fromHtml(useCelsius ? "&#8451;" : "&#8457;").toString());
		values.put("timestamp", System.currentTimeMillis());
		mDBAdapter.insert("Thermo", values, null);
	}

	/**
	 * Restores the six views from the snapshot taken by captureVisibilityState, which must run
	 * first or the array still holds its initial zeros.
	 */
	protected void applyVisibilityState() {
		blankView.setVisibility(visibilityState[0]);
		menuButton.setVisibility(visibilityState[1]);
		notesButton.setVisibility(visibilityState[2]);
		historyButton.setVisibility(visibilityState[3]);
		shutterLayout.setVisibility(visibilityState[4]);
		thumbnailView.setVisibility(visibilityState[5]);
	}

	@SuppressLint("ClickableViewAccessibility")
	void setupListeners() {
		dateTimeText.setOnClickListener(this);
		minMaxTemperatureText.setOnClickListener(this);
		deviceTemperatureText.setOnClickListener(this);
		notesButton.setOnClickListener(this);
		laserButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		shutterButton.setOnClickListener(this);
		cameraToggleButton.setOnClickListener(this);
		topLayout.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		cameraView.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		tutorialDoneView.setOnClickListener(this);

		// A double-tap on the reading flips the unit and persists it, so onResume reads the same
		// choice back. The display is only redrawn once a reading exists.
		GestureDetector doubleTapGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent event) {
						useCelsius = !useCelsius;
						AppSettings.setTemperatureTypeIR(IRThermometerActivity.this,
								useCelsius ? AppSettings.TemperatureType.CELSIUS : AppSettings.TemperatureType.FAHRENHEIT);
						if (!noReadingShown) {
							updateTemperatureDisplay();
						}
						return true;
					}
				});

		deviceTemperatureText.setOnTouchListener((v,event) -> doubleTapGestureDetector.onTouchEvent(event));

		// After a capture, the thumbnail shows the new photo until the user swipes it down to
		// discard it or left to keep it. Either animation ends in hideThumbnail.
		thumbnailView.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeDown() {
				super.onSwipeDown();
				thumbnailView.setEnabled(false); // Prevents multiple touches from repeating the animation
				// Deletes both the photo and its screenshot copy, whose path is derived from the
				// photo path.
				new File(cameraController.savedPath).delete();
				new File(AppUtilities.toScreenshotPath(cameraController.savedPath)).delete();
				thumbnailView.startAnimation(slideDownAnimation);
			}

			@Override
			public void onSwipeLeft(View v) {
				super.onSwipeLeft(v);
				thumbnailView.setEnabled(false); // Prevents multiple touches from repeating the animation
				thumbnailView.startAnimation(
						AppUtilities.createMoveAnimation(thumbnailView, historyButton, hideThumbnailListener));
				// The record is written at swipe time, not when the photo is saved, so a discarded
				// capture leaves no database row.
				saveThermoRecord(cameraController.savedPath);
				// If save-to-album is set, make it so.
				if (AppSettings.isSaveToPhotoAlbumIR(IRThermometerActivity.this)) {
					AppUtilities.saveImageToGallery(IRThermometerActivity.this, cameraController.savedPath);
				}
			}
		});

		// Sets the animation listeners
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				hideThumbnail();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Runs after the thumbnail has flown to the history button, then pulses that button to show
	 * where the record went.
	 */
	Animation.AnimationListener hideThumbnailListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			hideThumbnail();
			ZoomAnimationHelper.startZoomAnimation(IRThermometerActivity.this, historyButton);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};
	private Animation slideDownAnimation;
	/**
	 * Runs after a photo is written, or directly from the shutter when the preview is off. It
	 * hides the overlay controls, screenshots rootLayout with the optional timestamp view,
	 * restores the controls, and saves the screenshot next to the photo.
	 */
	OnPhotoSavedListener photoCallback = new OnPhotoSavedListener() {
		@Override
		public void onPhotoSaved(String path) {
			captureVisibilityState();
			setViewsVisibility(View.INVISIBLE); // Hide the overlay, take a screen capture
			View timestampView = AppSettings.isTimestampIR(IRThermometerActivity.this) ? findViewById(R.id.timestamp) : null;
			// The screenshot is taken between the hide and the restore, so the capture shows the
			// readout without the buttons.
			Bitmap bitmap = AppUtilities.captureScreenshot(IRThermometerActivity.this, rootLayout, timestampView);
			applyVisibilityState();
			AppUtilities.scaleAndSaveImage(IRThermometerActivity.this, path, true);
			AppUtilities.saveBitmapAsync(IRThermometerActivity.this, bitmap, AppUtilities.toScreenshotPath(path), null, true);
			showSwipeLeftToSaveTutorial("IR_TUTORIAL");
			// Show thumbnail of newly saved photo
			thumbnailView.setVisibility(View.VISIBLE); // Show the image.
			ImageViewUtils.loadImage(thumbnailView, path);
		}
	};

	/**
	 * Covers the same six views as visibilityState, so a capture followed by an apply undoes
	 * exactly this change.
	 */
	protected void setViewsVisibility(int visibility) {
		blankView.setVisibility(visibility);
		menuButton.setVisibility(visibility);
		notesButton.setVisibility(visibility);
		historyButton.setVisibility(visibility);
		shutterLayout.setVisibility(visibility);
		thumbnailView.setVisibility(visibility);
	}

	@Override
	public void onHeadsetDetached() {
		super.onHeadsetDetached();
		// Turning the laser off goes through the normal click path, so the capture is stopped and
		// the reading tag reset just as a manual tap would.
		if (laserButton.isSelected()) {
			laserButton.performClick();
		}
	}

	@Override
	public void onDataReceived(DeviceData deviceData) {
		// An IDENTIFY packet reporting an IR thermometer stops capture and shows the laser warning
		// instead of a reading.
		if (deviceData.audioType == ScanMode.IDENTIFY && deviceData.deviceType == ToolType.IR_THERMOMETER) {
			stopCapture();
			AppUtilities.openLaserWarning(this, ToolType.IR_THERMOMETER);
			return;
		}
		if (deviceData.audioType == ScanMode.READ) {
			lastReading = ProtocolDecoder.parseTemperature(deviceData.bitPattern);
			readingCount += 1;
			// Example: on the fifth reading of 25.0, min and max both become 25.0. A sixth reading
			// of 24.5 lowers min, and a seventh of 26.0 raises max. The else-if is enough once
			// both start at the same value.
			if (readingCount == 5) {
				minReading = maxReading = lastReading;
			}
			if (lastReading < minReading) {
				minReading = lastReading;
			} else if (lastReading > maxReading) {
				maxReading = lastReading;
			}
			runOnUiThread(this::updateReadingDisplay);
		} else {
			stopCapture();
			// Any other packet type means a different device. The active flag is set before the
			// message, so later packets do not repeat it while the flag stays true.
			if (!active) {
				active = true;
				showMessageRes(R.string.hardware_mismatch);
			}
		}
	}

	void initViews() {
		resources = getResources();
		shutterLayout = findViewById(R.id.shutter_layout);
		batteryView = findViewById(R.id.battery_level);
		rootLayout = findViewById(R.id.root);
		dateTimeText = findViewById(R.id.date_time);

		deviceTemperatureText = findViewById(R.id.device_temperature);
		minMaxTemperatureText = findViewById(R.id.min_max_temperature);

		findViewById(R.id.logo).setOnClickListener(this);
		notesButton = findViewById(R.id.notes);
		settingsButton = findViewById(R.id.settings);
		laserButton = findViewById(R.id.laser);
		shutterButton = findViewById(R.id.shutter);
		blankView = findViewById(R.id.blankView);
		menuButton = findViewById(R.id.menu);
		cameraView = findViewById(R.id.camera_preview);
		topLayout = findViewById(R.id.top_layout);
		thumbnailView = findViewById(R.id.thumbnail);
		historyButton = findViewById(R.id.history);
		cameraToggleButton = findViewById(R.id.camera_toggle);
		landscapeTutorialLayout = findViewById(R.id.rl_landscape_tutorial);
		tutorialImageView = findViewById(R.id.iv_tutorial_calib_image);
		tutorialImageView.setImageResource(R.drawable.warning_infrared_thermometer_device);
		tutorialImageView.setVisibility(View.VISIBLE);
		tutorialDoneView = findViewById(R.id.iv_tutorial_done);

		readingTagText = findViewById(R.id.bm_reading_tag);

		// The saver is handed to cameraView.takePicture and reports back through photoCallback.
		// Its savedPath field is what the shutter and swipe handlers read and delete.
		cameraController = new PictureSaver(IRThermometerActivity.this, photoCallback);

		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen can ask for a restart; the current intent is relaunched to rebuild
		// the layout, and this screen closes.
		if (resultCode == Activity.RESULT_OK && requestCode == 9765) {
			Bundle extras = data.getExtras();
			if (extras.getBoolean("restartActivity", false)) {
				startActivity(getIntent());
				finish();
			}

		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.notes:
				Intent intent = new Intent(this, NotesActivity.class);
				intent.putExtra("project_name", projectName);
				intent.putExtra("projectId", projectId);
				startActivity(intent);
				break;

			case R.id.settings:
				Intent settingsIntent = new Intent(this, IRThermometerSettingsActivity.class);
				// The request code 9765 is the same one onActivityResult checks for the restart
				// flag.
				startActivityForResult(settingsIntent, 9765);
				break;

			case R.id.laser:
				// The laser's selected state marks whether capture is running. onPause and
				// onHeadsetDetached rely on this when they click it to switch off.
				if (view.isSelected()) { // We want to turn laser off
					stopCapture();
					deviceTemperatureText.clearAnimation();
					view.setSelected(false);
					readingTagText.setText(R.string.tap_laser_button_to_measure);
				} else if (getDeviceType() != ToolType.IR_THERMOMETER) { // User plugged in something that isn't a
					// thermometer
					showMessageRes(R.string.plug_in_ir_themometer_device);
				} else { // User wants to turn laser on
					// The capture is turned on only when getDeviceType reports an IR thermometer,
					// by playing this audio resource and marking the button selected.
					playAudioResource(R.raw.x_100ms_audiofile);
					view.setSelected(true);
					readingTagText.setText(R.string.live_reading);
				}
				break;

			case R.id.shutter:
				savedReading = lastReading; // in case the user changes temperature before the callback happens
				// Cleared first so a stale path from the previous capture is not reused if the
				// camera never calls back.
				cameraController.savedPath = ""; // make sure to reset this.
				if (cameraToggleButton.isSelected()) { // only attempt to take a picture if we're in active mode
					cameraView.takePicture(cameraController);
					// Disabled until hideThumbnail runs, so a second capture cannot start while
					// the thumbnail is pending.
					shutterButton.setEnabled(false);
				} else {
					// With the preview off, no picture is taken: a millisecond-timestamp path such
					// as <appDir>/<millis>.jpeg is built and the callback runs at once, so only
					// the screenshot work happens.
					String timestamp = "" + System.currentTimeMillis();
					File outputFile = AppUtilities.getAppDir(this);
					cameraController.savedPath = outputFile.getAbsolutePath() + File.separator + timestamp + ".jpeg";
					photoCallback.onPhotoSaved(cameraController.savedPath);
					shutterButton.setEnabled(false);
				}
				break;

			case R.id.camera_toggle:
				// The toggle runs only after camera permission is granted, through the callback
				// passed here.
				PermissionHelper.requestPermission(this, PermissionType.CAMERA, () -> toggleCameraPreview(view));
				break;

			case R.id.history:
				Bundle bundle = new Bundle();
				bundle.putInt("KEY_HISTORY", 6);
				bundle.putInt("PROJECTNAME", projectId);
				startActivity(ToolHistoryActivity.class, bundle);
				break;

			case R.id.iv_tutorial_done:
				// The first tap switches the tutorial to calibration text and image, and the
				// second hides the whole tutorial layout.
				tutorialStep += 1;
				switch (tutorialStep) {
					case 1:
						TextView tvAlignment = findViewById(R.id.tv_tutorial_top_text);
						tvAlignment.setText(getString(R.string.colibrate_your_device));
						tutorialImageView.setImageResource(R.drawable.calibration_crosshair_vv1);
						TextView bottomText = findViewById(R.id.tv_tutorial_bottom_text);
						bottomText.setText(getString(R.string.laser_dot_must_lineup));
						break;

					case 2:
						landscapeTutorialLayout.setVisibility(View.GONE);
						break;
				}
				break;

			case R.id.menu:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hide notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_irthermometer);
		initProjectView();
		initViews();
		setupListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released here and the laser switched off through its click handler. When
		// resumeReading is set, onResume clicks it again to restart.
		cameraView.releaseCamera();
		if (laserButton.isSelected()) {
			laserButton.performClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		dateTimeText.setText(Utils.currentTimestamp());// set date time only

		// Re-read on every resume so a unit changed on the settings screen takes effect, then the
		// last reading is redrawn in that unit.
		AppSettings.TemperatureType temperatureType = AppSettings.getTemperatureTypeIR(this);
		switch (temperatureType) {
			case CELSIUS:
				useCelsius = true;
				break;

			case FAHRENHEIT:
				useCelsius = false;
				break;
		}

		if (resumeReading) {
			laserButton.performClick();
		}

		if (!noReadingShown) {
			updateTemperatureDisplay();
		}

		cameraView = findViewById(R.id.camera_preview);
		if (AppSettings.getModeIR(this) == AppSettings.OperatingMode.BASIC) {
			// Guarded by isBasicModeApplied because the views are moved between parents below, and
			// a second pass would add them to readoutLayout again.
			if (!isBasicModeApplied) {
				isBasicModeApplied = true;
				notesButton.setVisibility(View.GONE);
				historyButton.setVisibility(View.GONE);
				viewSwitcher.setVisibility(View.GONE);
				cameraToggleButton.setVisibility(View.GONE);
				shutterButton.setVisibility(View.GONE);

				RelativeLayout.LayoutParams lpLaserView = (RelativeLayout.LayoutParams) laserButton.getLayoutParams();
				// Passing 0 as the anchor clears the rule, freeing the laser button from the
				// bottom edge so CENTER_IN_PARENT can place it.
				lpLaserView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				lpLaserView.addRule(RelativeLayout.CENTER_IN_PARENT);
				laserButton.setLayoutParams(lpLaserView);
				laserButton.setImageResource(R.drawable.laser_on_off_green);

				RelativeLayout.LayoutParams lpBatteryLevelView = (RelativeLayout.LayoutParams) batteryView.getLayoutParams();
				lpBatteryLevelView.addRule(RelativeLayout.BELOW, 0);
				lpBatteryLevelView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				batteryView.setLayoutParams(lpBatteryLevelView);

				cameraView.releaseCamera();

				RelativeLayout.LayoutParams lpDeviceTemperatureText = (RelativeLayout.LayoutParams) deviceTemperatureText.getLayoutParams();
				lpDeviceTemperatureText.addRule(RelativeLayout.BELOW, 0);
				lpDeviceTemperatureText.setMargins(0, 0, 0, 0);
				deviceTemperatureText.setLayoutParams(lpDeviceTemperatureText);
				deviceTemperatureText.setPadding(0, 0, 0, 0);

				RelativeLayout.LayoutParams lpMinMaxTemperatureText = (RelativeLayout.LayoutParams) minMaxTemperatureText.getLayoutParams();
				lpMinMaxTemperatureText.addRule(RelativeLayout.BELOW, 0);
				lpMinMaxTemperatureText.setMargins(0, 0, 0, 0);
				minMaxTemperatureText.setLayoutParams(lpMinMaxTemperatureText);

				// Both text views must be detached from topLayout before being added to
				// readoutLayout, since a view can only have one parent.
				topLayout.removeView(deviceTemperatureText);
				topLayout.removeView(minMaxTemperatureText);

				RelativeLayout layout = findViewById(R.id.bm_layout);
				layout.setVisibility(View.VISIBLE);
				LinearLayout readoutLayout = (LinearLayout) layout.getChildAt(0);
				// Each view is inserted at index 0, so the device temperature ends up first and
				// the min/max line second.
				readoutLayout.addView(minMaxTemperatureText, 0);
				readoutLayout.addView(deviceTemperatureText, 0);

				deviceTemperatureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
				minMaxTemperatureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			}
		} else {
			// In full mode, only the project name switcher's visibility follows the hide-project
			// setting; INVISIBLE keeps its space.
			viewSwitcher.setVisibility(AppSettings.isHideProjectNameIR(this) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	protected void captureVisibilityState() {
		visibilityState[0] = blankView.getVisibility();
		visibilityState[1] = menuButton.getVisibility();
		visibilityState[2] = notesButton.getVisibility();
		visibilityState[3] = historyButton.getVisibility();
		visibilityState[4] = shutterLayout.getVisibility();
		visibilityState[5] = thumbnailView.getVisibility();
	}
}

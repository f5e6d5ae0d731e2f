/*
 * Shows a live camera view with a laser-level overlay. A rotation sensor feeds pitch and roll to
 * the canvas and the degree labels, and the reading is checked against a reference angle the user
 * sets by dragging, arrow taps or a double tap. When the reading counts as level, the canvas can
 * blink and the laser toggle can be switched on by a simulated click, then switched off again once
 * level is lost. The shutter captures a photo or only a generated path, then a screenshot with
 * controls hidden. A swipe on the thumbnail panel either stores a database record or deletes the
 * files.
 */
package com.vallalor.tti.tools.laserlevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.HeadSetActivity;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ZoomAnimationHelper;
import com.vallalor.tti.audio.DeviceData;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.custom.VallalorLaserCanvasView;
import com.vallalor.tti.custom.camera.CameraView;
import com.vallalor.tti.custom.camera.OnPhotoSavedListener;
import com.vallalor.tti.custom.camera.PictureSaver;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.sensor.RotationSensor;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.ImageViewUtils;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.vallalor.tti.utils.PreferenceStore;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.obrenia.phoneworks.R;

import java.io.File;

/**
 * The activity is the click listener for every button and the animation listener for
 * slideDownAnimation; headset data and player events arrive through the base-class callbacks.
 */
public class LaserLevelActivity extends HeadSetActivity
		implements RotationSensor.RotationListener, OnClickListener, AnimationListener,
		VallalorLaserCanvasView.ViewTypeListener, HeadSetActivity.DataCallback, HeadSetActivity.PlayerListener {
	/**
	 * Created in onCreate, started in onResume and stopped in onPause, so sensor callbacks only
	 * arrive while the activity is in the foreground.
	 */
	private RotationSensor orientationSensor;
	private VallalorLaserCanvasView laserCanvas;
	private AppCompatTextView redDegreesText, positiveDegreesText, tutorialText, centerDegreesText, deviationText,
			deviceLevelText;
	/**
	 * Screen centre in pixels, used as the pivot for the drag-to-rotate angle; set in onCreate
	 * with integer division, so a width of 1081 gives 540.
	 */
	float centerY = 0;
	float centerX = 0;
	/**
	 * isBlinking stops the blink animation restarting on every sensor update. wasNotLevel and
	 * laserAutoOff make sure only a laser switched on automatically gets switched off
	 * automatically.
	 */
	private boolean isLevel, isBlinking, wasNotLevel, laserAutoOff;
	/**
	 * One slot per view, in the same order in saveVisibility and restoreVisibility;
	 * setAllVisibility touches the same nine views.
	 */
	int[] savedVisibility = new int[9];

	/**
	 * Double-tap state for laserTouchListener: taps counted, time of the last press, and total
	 * press time across both taps.
	 */
	private int tapCount;
	private long touchDownTime;
	private long heldMillis;
	private ImageView laserToggle, arrowDownButton, arrowUpButton;
	/**
	 * Gap between the reference line's rotation and the finger's angle at touch-down, so a drag
	 * turns the line relative to where it was instead of snapping it to the finger.
	 */
	int angleOffset = 0;
	private PictureSaver cameraController;
	private ImageView thumbnailView;
	private RelativeLayout imageLayout, swipeView, tutorialLayout, shutterLayout;
	private Animation slideDownAnimation, swipeAnimation, swipeBackAnimation;
	private ImageView swipeThumbnail;
	private RelativeLayout rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These window settings come before setContentView, which requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.activity_laserlevel);
		initProjectView();

		orientationSensor = new RotationSensor((SensorManager) getSystemService(SENSOR_SERVICE),
				(WindowManager) getSystemService(WINDOW_SERVICE));
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		swipeAnimation = AnimationUtils.loadAnimation(this, R.anim.swipe_anim);
		swipeBackAnimation = AnimationUtils.loadAnimation(this, R.anim.swipe1);
		WindowManager windowManager = ((WindowManager) this.getSystemService(WINDOW_SERVICE));
		Display defaultDisplay = windowManager.getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		defaultDisplay.getMetrics(displaymetrics);
		// Integer division happens before the float is stored, so odd sizes lose the half pixel.
		this.centerX = displaymetrics.widthPixels / 2;
		this.centerY = displaymetrics.heightPixels / 2;
		// initViews must run first because registerListeners and initDefaults dereference the
		// fields it fills. The animations are loaded above because registerListeners attaches
		// listeners to them.
		initViews();
		registerListeners();
		initDefaults();


		{
			// Landscape tutorial overlay; its done button advances through tutorialStep in
			// onClick.
			landscapeTutorial = (RelativeLayout) findViewById(R.id.rl_landscape_tutorial);
			ImageView iv_tutorial_calib_image = (ImageView) findViewById(R.id.iv_tutorial_calib_image);
			iv_tutorial_calib_image.setImageResource(R.drawable.warning_laser_level_device);
			tutorialDoneButton = (ImageView) findViewById(R.id.iv_tutorial_done);
			tutorialDoneButton.setOnClickListener(this);
		}

	}

	private void initDefaults() {
		String leftString = this.getResources().getString(R.string.degrees_negitive, 12);
		String rightString = this.getResources().getString(R.string.degrees_positive, 00);
		redDegreesText.setText(leftString);
		positiveDegreesText.setText(rightString);
		// photoCallback is a field initializer, so it is already assigned when onCreate passes it
		// here.
		cameraController = new PictureSaver(this, photoCallback);
		// The thumbnail panel stays hidden until a photo is saved.
		imageLayout.setVisibility(View.GONE);

	}

	/**
	 * Hides or shows the controls for the screenshot in photoCallback.
	 */
	private void setAllVisibility(int visibility) {
		blankView.setVisibility(visibility);
		swipeView.setVisibility(visibility);
		menuButton.setVisibility(visibility);
		notesButton.setVisibility(visibility);
		historyButton.setVisibility(visibility);
		imageLayout.setVisibility(visibility);
		swipeThumbnail.setVisibility(visibility);
		tutorialLayout.setVisibility(visibility);
		shutterLayout.setVisibility(visibility);
	}

	private void initViews() {
		batteryView = (ImageView) findViewById(R.id.battery_level);
		shutterLayout = (RelativeLayout) findViewById(R.id.shutter_layout);
		rootLayout = (RelativeLayout) findViewById(R.id.laser_level_root_layout);
		imageLayout = (RelativeLayout) findViewById(R.id.laser_level_image_layout);
		cameraPreview = (CameraView) findViewById(R.id.camera_preview);
		blankView = (FrameLayout) findViewById(R.id.blankView);
		shutterButton = (Button) findViewById(R.id.laser_level_shutter);
		historyButton = (ImageView) findViewById(R.id.history);
		laserToggle = (ImageView) findViewById(R.id.laser);
		arrowDownButton = (ImageView) findViewById(R.id.arrow_down);
		arrowUpButton = (ImageView) findViewById(R.id.arrow_up);
		referenceLine = (ImageView) findViewById(R.id.laser_level_ref_line);
		notesButton = (ImageView) findViewById(R.id.notes);
		menuButton = findViewById(R.id.laser_level_menu);
		findViewById(R.id.settings).setOnClickListener(this);
		swipeThumbnail = (ImageView) findViewById(R.id.thumbnail_swipe);
		thumbnailView = (ImageView) findViewById(R.id.thumbnail);

		swipeView = (RelativeLayout) findViewById(R.id.swipe_view);
		tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial_layout);
		laserCanvas = (VallalorLaserCanvasView) findViewById(R.id.laser_level_line);
		tutorialText = (AppCompatTextView) findViewById(R.id.tutorial_text);
		redDegreesText = (AppCompatTextView) findViewById(R.id.degrees_red_color_text);
		centerDegreesText = (AppCompatTextView) findViewById(R.id.degrees_in_center);
		positiveDegreesText = (AppCompatTextView) findViewById(R.id.degrees_positive_text);
		deviationText = (AppCompatTextView) findViewById(R.id.deviation_level_text_view);
		deviceLevelText = (AppCompatTextView) findViewById(R.id.device_level_text_view);
		cameraToggle = findViewById(R.id.camera_toggle);
		// The swipe hint image appears only during the first-photo tutorial.
		swipeThumbnail.setVisibility(View.GONE);
	}

	/**
	 * Sends every button to onClick. It also chains the tutorial hints: swipeAnimation ends by
	 * starting swipeBackAnimation, which turns the hint to point down, and that animation's end
	 * closes the tutorial.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void registerListeners() {
		shutterButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		laserToggle.setOnClickListener(this);
		notesButton.setOnClickListener(this);
		arrowDownButton.setOnClickListener(this);
		arrowUpButton.setOnClickListener(this);
		// A double tap on the reference label resets the reference angle to 0.
		positiveDegreesText.setOnTouchListener(laserTouchListener);
		slideDownAnimation.setAnimationListener(this);
		tutorialLayout.setOnClickListener(this);
		cameraToggle.setOnClickListener(this);
		swipeAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The left-swipe hint ends here and the swipe-down hint begins.
				swipeThumbnail.setVisibility(View.GONE);
				swipeThumbnail.startAnimation(swipeBackAnimation);
				tutorialText.startAnimation(swipeBackAnimation);
			}
		});
		swipeBackAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Rotated from the 270 set in photoCallback, so the same image now points down.
				swipeThumbnail.setRotation(180);
				tutorialText.setText(R.string.swipe_down_to_delete);
				swipeThumbnail.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tutorialLayout.setVisibility(View.GONE);
				tutorialLayout.setOnClickListener(null);
				swipeThumbnail.setVisibility(View.GONE);
				// Undoes the setEnabled(false) done in photoCallback when the tutorial started.
				imageLayout.setEnabled(true);
			}
		});
		// Swipe down deletes the photo and its screenshot companion and slides the panel away.
		// Swipe left flies it to the history button and records it.
		imageLayout.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeDown() {
				super.onSwipeDown();
				// Disabled while the exit animation runs; the matching animation-end listener
				// enables it again.
				imageLayout.setEnabled(false);
				new File(cameraController.savedPath).delete();
				new File(AppUtilities.toScreenshotPath(cameraController.savedPath)).delete();
				imageLayout.startAnimation(slideDownAnimation);
			}

			@Override
			public void onSwipeLeft(View v) {
				super.onSwipeLeft(v);
				imageLayout.setEnabled(false);
				imageLayout.startAnimation(AppUtilities.createMoveAnimation(imageLayout, historyButton, hideImageListener));
				saveLevelRecord(cameraController.savedPath);
				// The gallery copy is optional and controlled by a laser-level setting.
				if (AppSettings.isSaveToPhotoAlbumLL(LaserLevelActivity.this))
					AppUtilities.saveImageToGallery(LaserLevelActivity.this, cameraController.savedPath);
			}
		});
	}

	/**
	 * Inserts one LaserLevel row from the two labels that photoCallback filled in, plus project,
	 * file path and current time in milliseconds. The last character of each label is cut off, so
	 * a label reading "7x" is stored as "7".
	 */
	void saveLevelRecord(String path) {
		ContentValues cv = new ContentValues();
		String deviationLevel = this.deviationText.getText().toString();
		deviationLevel = deviationLevel.substring(0, deviationLevel.length() - 1);
		cv.put("deviationLevel", deviationLevel);
		String deviceLevel = this.deviceLevelText.getText().toString();
		deviceLevel = deviceLevel.substring(0, deviceLevel.length() - 1);
		cv.put("deviceLevel", deviceLevel);
		cv.put("projectId", projectId);
		cv.put("path", path);
		cv.put("timestamp", System.currentTimeMillis());
		mDBAdapter.insert("LaserLevel", cv, null);
	}

	/**
	 * Runs when the panel reaches the history button: hides the panel and re-enables the shutter
	 * disabled in onClick. The zoom on the history button shows where the photo went.
	 */
	Animation.AnimationListener hideImageListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			imageLayout.setVisibility(View.GONE);
			imageLayout.setEnabled(true);
			shutterButton.setEnabled(true);

			ZoomAnimationHelper.startZoomAnimation(LaserLevelActivity.this, historyButton);
		}
	};
	private ImageView cameraToggle;
	private ImageView tutorialDoneButton;
	private RelativeLayout landscapeTutorial;
	/**
	 * Counts taps on the tutorial done button; step 0 swaps the text, step 1 hides the overlay,
	 * and later taps do nothing.
	 */
	private int tutorialStep = 0;
	private CameraView cameraPreview;
	private FrameLayout blankView;
	private ImageView referenceLine;
	private ImageView notesButton, menuButton, historyButton;
	private Button shutterButton;

	/**
	 * Counts presses and adds up press time. On the second release it resets the reference to 0
	 * only if both presses together lasted at most 500 ms. For example, 120 ms + 200 ms gives a
	 * reset and 300 ms + 300 ms does not; the counters clear either way, and the gap between taps
	 * is not measured.
	 */
	View.OnTouchListener laserTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Masking removes the pointer-index bits, so multi-touch actions still match DOWN and
			// UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				touchDownTime = System.currentTimeMillis();
				tapCount++;
				break;
			}

			case MotionEvent.ACTION_UP: {
				long curTime = System.currentTimeMillis();
				heldMillis += (curTime - touchDownTime);
				if (tapCount == 2) {
					if (heldMillis <= 500) // held only 500ms
					{
						String degrees = LaserLevelActivity.this.getResources().getString(R.string.degrees_positive, 0);
						positiveDegreesText.setText(degrees);
						referenceLine.setRotation(0);
						referenceAngle = 0;
					}
					tapCount = 0;
					heldMillis = 0;
				}
				break;
			}
			}

			// Returning true consumes ACTION_DOWN, which is needed to receive the matching
			// ACTION_UP.
			return true;
		}
	};
	/**
	 * Signed reference angle from updateDegrees, in the range -90 to 89; its label is compared
	 * with the live reading in onRotationChanged.
	 */
	int referenceAngle;
	/**
	 * Last integer reading from onRotationChanged, stored with the photo.
	 */
	int deviation;
	private int rotationAngle;

	/**
	 * Attached to swipeView only when the canvas reports a non-zero view type.
	 */
	View.OnTouchListener rotateTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				referenceLine.getRotation();
				// Example: with the line at 10 degrees and the finger at 30 degrees from centre,
				// the offset is -20, so moving the finger to 45 degrees rotates the line to 25.
				angleOffset = (int) (referenceLine.getRotation()
						- Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX)));
				break;

			case MotionEvent.ACTION_MOVE:
				// atan2 gives -180 to 180 degrees. Because screen y grows downward, the angle
				// increases clockwise, the same direction as View rotation.
				rotationAngle = (int) (Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX)));
				updateDegrees(rotationAngle + angleOffset);
				break;
			default:
				break;
			}

			return true;
		}
	};

	/**
	 * Folds any angle to a signed tilt of -90 to 89. For example, 30 becomes -30; 100 becomes 80;
	 * -10 becomes 350, then 170, then 10; 90 becomes -90; 0 and 180 become 0. The line itself gets
	 * the raw angle, so the arrow buttons keep stepping from it.
	 */
	protected void updateDegrees(int rotationAngle) {
		int normalizedAngle = rotationAngle;
		if (normalizedAngle < 0) {
			normalizedAngle += 360;
		}
		referenceAngle = normalizedAngle % 180;
		if (referenceAngle > 0 && referenceAngle < 91) {
			referenceAngle *= -1;
		} else if (referenceAngle > 90 && referenceAngle < 180) {
			referenceAngle = 180 - referenceAngle;
		}
		String leftString = LaserLevelActivity.this.getResources().getString(R.string.degrees_positive, referenceAngle);
		positiveDegreesText.setText(leftString);

		referenceLine.setRotation(rotationAngle);
	}

	/**
	 * Called by PictureSaver after a camera shot, or directly from the shutter when the camera is
	 * off. It takes a screenshot with the controls hidden and writes the photo and the screenshot.
	 * It shows the first-time tutorial, then opens the thumbnail panel with the current reference
	 * angle and reading.
	 */
	OnPhotoSavedListener photoCallback = new OnPhotoSavedListener() {

		@Override
		public void onPhotoSaved(final String imagePath) {
			saveVisibility();
			// The screenshot must be taken between hiding and restoring, so it shows the overlay
			// without buttons.
			setAllVisibility(View.INVISIBLE);
			View timestamp = AppSettings.isTimestampLL(LaserLevelActivity.this)
					? findViewById(R.id.timestamp)
					: null;
			final Bitmap screenShot = AppUtilities.captureScreenshot(LaserLevelActivity.this, rootLayout, timestamp);
			restoreVisibility();
			AppUtilities.scaleAndSaveImage(LaserLevelActivity.this, imagePath, true);
			AppUtilities.saveBitmapAsync(LaserLevelActivity.this, screenShot, AppUtilities.toScreenshotPath(imagePath), null, true);

			// The flag defaults to true and is written false right after the tutorial shows, so it
			// appears once per stored preferences.
			if (PreferenceStore.getInstance(LaserLevelActivity.this).getBoolean("LASER_LEVEL_TUTORIAL", true)) {
				swipeThumbnail.setRotation(270);
				swipeThumbnail.setVisibility(View.VISIBLE);
				tutorialLayout.setVisibility(View.VISIBLE);
				tutorialText.setText(R.string.swipe_left_to_save);
				tutorialText.startAnimation(swipeAnimation);
				swipeThumbnail.startAnimation(swipeAnimation);
				PreferenceStore.getInstance(LaserLevelActivity.this).putBoolean("LASER_LEVEL_TUTORIAL", false);
				// Swipes stay disabled until swipeBackAnimation finishes.
				imageLayout.setEnabled(false);
			}
			imageLayout.setVisibility(View.VISIBLE);
			thumbnailView.setVisibility(View.VISIBLE);
			ImageViewUtils.loadImage(thumbnailView, imagePath);

			// The labels are filled from the values at save time; saveLevelRecord later reads them
			// back.
			String level = LaserLevelActivity.this.getResources().getString(R.string.device_level, referenceAngle);
			deviceLevelText.setText(level);
			deviationText.setText(LaserLevelActivity.this.getResources().getString(R.string.deviation_level, deviation));
		}
	};

	private void saveVisibility() {
		savedVisibility[0] = blankView.getVisibility();
		savedVisibility[1] = swipeView.getVisibility();
		savedVisibility[2] = menuButton.getVisibility();
		savedVisibility[3] = notesButton.getVisibility();
		savedVisibility[4] = historyButton.getVisibility();
		savedVisibility[5] = imageLayout.getVisibility();
		savedVisibility[6] = swipeThumbnail.getVisibility();
		savedVisibility[7] = tutorialLayout.getVisibility();
		savedVisibility[8] = shutterLayout.getVisibility();
	}

	protected void restoreVisibility() {
		blankView.setVisibility(savedVisibility[0]);
		swipeView.setVisibility(savedVisibility[1]);
		menuButton.setVisibility(savedVisibility[2]);
		notesButton.setVisibility(savedVisibility[3]);
		historyButton.setVisibility(savedVisibility[4]);
		imageLayout.setVisibility(savedVisibility[5]);
		swipeThumbnail.setVisibility(savedVisibility[6]);
		tutorialLayout.setVisibility(savedVisibility[7]);
		shutterLayout.setVisibility(savedVisibility[8]);
	}

	/**
	 * When the canvas says the device is in range, the reading is floor(90 + pitch), so a pitch of
	 * -88.4 gives 1, and level means 0. Otherwise roll is folded into about -90 to 90: 300 gives
	 * -60, 200 gives 70, 120 gives -60 and -100 gives 80.
	 */
	@Override
	public void onRotationChanged(float azimuth, float pitch, float roll) {
		laserCanvas.setTilt(pitch, roll);
		if (laserCanvas.isInRange) {
			deviation = (int) Math.floor(90f + pitch);
			redDegreesText.setVisibility(View.GONE);
			centerDegreesText.setVisibility(View.VISIBLE);
			centerDegreesText.setText(getString(R.string.degrees_positive, deviation));
			isLevel = deviation == 0;
		} else {
			deviation = (int) Math.floor(roll);
			if (deviation > 270) {
				deviation -= 360;
			} else if (deviation > 180) {
				deviation = 270 - deviation;
			} else if (deviation > 90) {
				deviation -= 180;
			} else if (deviation < -90) {
				deviation += 180;
			}
			redDegreesText.setVisibility(View.VISIBLE);
			centerDegreesText.setVisibility(View.GONE);
			String degrees = getString(R.string.degrees_positive, deviation);
			redDegreesText.setText(degrees);
			String positive_degree = positiveDegreesText.getText().toString();
			String negative_degree = redDegreesText.getText().toString();
			// Both labels use the same degrees_positive format, so the texts match exactly when
			// the integers match.
			isLevel = negative_degree.equals(positive_degree);
		}
		updateLevelUi();
	}

	/**
	 * Applies the level state: blinking only starts on the change into level. The laser is clicked
	 * on only if the LASER_WHEN_LEVEL preference is set, the reading was not level before, and the
	 * laser is off.
	 */
	private void updateLevelUi() {
		if (isLevel) {
			if (AppSettings.isBlinkWhenLevel(this)) {
				if (!isBlinking) {
					laserCanvas.startAnimation(screenBlinking());
				}
				isBlinking = true;
			} else {
				isBlinking = false;
				laserCanvas.clearAnimation();
			}
			if (PreferenceStore.getInstance(LaserLevelActivity.this).getBoolean("LASER_WHEN_LEVEL", false) && wasNotLevel && !laserToggle.isSelected()) {
				laserToggle.performClick();
				wasNotLevel = false;
				laserAutoOff = true;
			}
			// Overwrites the reading with the level text; the next sensor update writes a number
			// again before the comparison.
			redDegreesText.setText(getString(R.string.level));
			redDegreesText.setTextColor(getResources().getColor(R.color.yello_green));
		} else {
			isBlinking = false;
			laserCanvas.clearAnimation();
			wasNotLevel = true;
			redDegreesText.setTextColor(getResources().getColor(R.color.red));
			// Only a laser switched on by the level rule is switched off here.
			if (laserAutoOff && laserToggle.isSelected()) {
				laserToggle.performClick();
				laserAutoOff = false;
			}
		}
	}

	@Override
	public void onViewTypeChanged(int type) {
		if (type == 0) {
			arrowUpButton.setVisibility(View.INVISIBLE);
			arrowDownButton.setVisibility(View.INVISIBLE);
			positiveDegreesText.setVisibility(View.INVISIBLE);
			referenceLine.setVisibility(View.INVISIBLE);
			swipeView.setOnTouchListener(null);
		} else {
			arrowUpButton.setVisibility(View.VISIBLE);
			arrowDownButton.setVisibility(View.VISIBLE);
			positiveDegreesText.setVisibility(View.VISIBLE);
			referenceLine.setVisibility(View.VISIBLE);
			swipeView.setOnTouchListener(rotateTouchListener);
		}

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		imageLayout.setVisibility(View.GONE);
		imageLayout.setEnabled(true);
		shutterButton.setEnabled(true);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientationSensor.startListening(this);
		if (resumeReading)
			laserToggle.performClick();
		cameraPreview = (CameraView) findViewById(R.id.camera_preview);
		if (AppSettings.getModeLL(this) == AppSettings.OperatingMode.BASIC) {
			if (!isBasicModeApplied) {
				isBasicModeApplied = true;
				cameraToggle.performClick();
				cameraToggle.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (LayoutParams) batteryView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.RIGHT_OF, R.id.dummy);
				// An anchor of 0 clears the BELOW rule, so the battery icon can sit at the bottom.
				params.addRule(RelativeLayout.BELOW, 0);
				batteryView.setLayoutParams(params);
				params = (LayoutParams) laserToggle.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				laserToggle.setLayoutParams(params);
				laserToggle.setImageResource(R.drawable.laser_on_off_green);
				historyButton.setVisibility(View.GONE);
				notesButton.setVisibility(View.GONE);
				viewSwitcher.setVisibility(View.GONE);
				shutterButton.setVisibility(View.GONE);
				showLaserTag(true);
			}
		} else {
			viewSwitcher.setVisibility(AppSettings.isHideProjectNameLL(this) ? View.INVISIBLE : View.VISIBLE);
			showLaserTag(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientationSensor.stopListening();
		cameraPreview.releaseCamera();
		if (laserToggle.isSelected())
			laserToggle.performClick();
	}

	@Override
	public void onStateChanged(ScanMode state) {
	}

	@Override
	public void onDataReceived(DeviceData data) {

		if (data.audioType == ScanMode.IDENTIFY && data.deviceType == ToolType.LASER_LEVEL) {
			stopCapture();
			AppUtilities.openLaserWarning(this, ToolType.LASER_LEVEL);
			showLaserTag(true);
		} else if (data.audioType == ScanMode.READ) {
			runOnUiThread(() -> {
				refreshBatteryIcon();
			});
		} else {
			stopCapture();
			if (!active) {
				active = true;
				showMessageRes(R.string.hardware_mismatch);
			}
		}
	}

	private void refreshBatteryIcon() {
		updateBatteryIcon(batteryView, averageBatteryLevel());
	}

	// In basic mode the laser tag slides in or out; otherwise it stays hidden.
	private void showLaserTag(boolean show) {
		View laserTag = findViewById(R.id.bm_laser_tag);
		if (AppSettings.getModeLL(this) == AppSettings.OperatingMode.BASIC) {
			try {
				// Animates only on an actual change of state, so repeated calls with the same
				// value do nothing.
				if (show && laserTag.getVisibility() == View.GONE) {
					laserTag.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_right));
					laserTag.setVisibility(View.VISIBLE);
				} else if (!show && laserTag.getVisibility() == View.VISIBLE) {
					laserTag.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_slide_out_left));
					laserTag.setVisibility(View.GONE);
				}
				// Returning here skips the fallback hide below; only a non-basic mode or an
				// exception reaches it.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		laserTag.setVisibility(View.GONE);
	}

	@Override
	public void onPlayerStopped() {
		// The null check skips calls that come before initViews has run.
		if (laserToggle != null) {
			showLaserTag(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
			if (requestCode == 9765) {
				// 9765 is the request code used for the settings screen in onClick. The activity
				// is started again, and this one closed, only when that screen asks for it.
				if (data.getExtras().getBoolean("restartActivity", false)) {
					startActivity(getIntent());
					finish();
				}
			}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.history:
			Bundle bundle = new Bundle();
			bundle.putInt("KEY_HISTORY", 1);
			bundle.putInt("PROJECTNAME", projectId);
			startActivity(ToolHistoryActivity.class, bundle);
			break;
		case R.id.notes:
			Intent intent = new Intent(this, NotesActivity.class);
			intent.putExtra("project_name", projectName);
			intent.putExtra("projectId", projectId);
			startActivity(intent);
			break;

		case R.id.laser_level_menu:
			finish();
			break;
		case R.id.arrow_up:
		case R.id.arrow_down:
			// Steps the raw line rotation by one degree and folds it through updateDegrees.
			updateDegrees((int) referenceLine.getRotation() + (view.getId() == R.id.arrow_up ? +1
					: -1));
			break;
		case R.id.laser_level_shutter:
			// Cleared before every shot so a swipe never acts on the previous photo's path.
			cameraController.savedPath = "";
			if (cameraToggle.isSelected()) {
				// The shutter stays disabled until the panel leaves through either animation end.
				shutterButton.setEnabled(false);
				cameraPreview.takePicture(cameraController);
			} else {
				shutterButton.setEnabled(false);
				// With the camera off, the path becomes <app dir>/<millis>.jpeg and the callback
				// runs at once, so only the overlay screenshot shows real content.
				String fileName = System.currentTimeMillis() + "";
				cameraController.savedPath = AppUtilities.getAppDir(this).getAbsolutePath() + File.separator + fileName
						+ ".jpeg";
				photoCallback.onPhotoSaved(cameraController.savedPath);
			}
			break;
		// Tapping the overlay dismisses the tutorial and removes its click listener.
		case R.id.blankView:
		case R.id.tutorial_layout:
			tutorialLayout.setOnClickListener(null);
			tutorialLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.iv_tutorial_done:
			// The post-increment means the first tap sees step 0.
			switch (tutorialStep++) {
			case 0:
				((TextView) findViewById(R.id.tv_tutorial_top_text)).setText(getString(R.string.colibrate_your_device));
				findViewById(R.id.iv_tutorial_calib_image).setVisibility(View.GONE);
				((TextView) findViewById(R.id.tv_tutorial_bottom_text)).setText(getString(R.string.both_lines_must_lineup));
				break;
			case 1:
				landscapeTutorial.setVisibility(View.GONE);
				break;
			}
			break;
		case R.id.camera_toggle:
			// The toggle flips only inside the callback handed to PermissionHelper; blankView
			// covers the screen while the preview is off.
			PermissionHelper.requestPermission(this, PermissionType.CAMERA, () -> {
				boolean isSelected = !view.isSelected();
				view.setSelected(isSelected);
				cameraPreview.setPreviewEnabled(isSelected);
				ImageViewUtils.setVisible(blankView, !isSelected);
				return null;
			});
			break;
		case R.id.settings:
			// The same request code is checked in onActivityResult.
			startActivityForResult(new Intent(this, LaserLevelSettingsActivity.class), 9765);
			break;
		case R.id.laser:
			// Selected means the laser is on. Turning it on needs a laser-level device type, plays
			// the audio resource and hides the tag; turning it off stops capture and shows the
			// tag.
			if (view.isSelected()) {
				stopCapture();
				view.setSelected(false);
				showLaserTag(true);
			} else {
				if (getDeviceType() != ToolType.LASER_LEVEL) {
					showMessageRes(R.string.plug_in_laser_level_device);
				} else {
					playAudioResource(R.raw.x_100ms_audiofile);
					view.setSelected(true);
					showLaserTag(false);
				}
			}
			break;
		}

	}
}

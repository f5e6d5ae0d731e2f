/*
 * Drives the laser pointer tool screen, which switches between a pointer mode and a level mode. In
 * pointer mode, a looping tone switches a connected laser pointer device on and off; in level
 * mode, tilt from a rotation sensor is shown. All clicks go through onClick, and several actions
 * reuse it by calling performClick on the shutter, SOS and mode buttons, so shutter, SOS and timer
 * state change in one place. The shutter starts or releases the MediaPlayer, an AutoOffTimer
 * counts the seek bar down and then clicks the shutter off, and an SosTimer pauses and resumes the
 * player in a fixed pattern. The active mode is read from the two mode buttons: a disabled
 * laserPointerButton means pointer mode.
 */
package com.vallalor.tti.tools.laserpointer;

import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.HeadSetActivity;
import com.vallalor.tti.audio.DeviceData;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.custom.VallalorLaserCanvasView;
import com.vallalor.tti.sensor.RotationSensor;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.PreferenceStore;
import com.obrenia.phoneworks.R;

public class LaserPointerActivity extends HeadSetActivity implements View.OnClickListener, RotationSensor.RotationListener, HeadSetActivity.DataCallback,
															SeekBar.OnSeekBarChangeListener{

	private Button laserLevelButton, laserPointerButton;
	private ImageView laserLightView, pulseView, sosView, brightLightView, shutterView;
	private VallalorLaserCanvasView levelView;
	private MediaPlayer laserSoundPlayer;
	SosTimer sosTimer;
	/**
	 * Starts at -1 so that the first SOS tick increments it to position 0 of the pattern; stopping
	 * SOS resets it to -1.
	 */
	int sosIndex = -1;
	/**
	 * True when SOS had to open the shutter itself, so stopping SOS closes it again; false when
	 * the shutter was already open, so only the beam is restored.
	 */
	boolean sosRestoreShutter = false;
	private AutoOffTimer autoOffTimer;
	private AppCompatTextView degreesText, secondsText;
	private RelativeLayout seekBarLayout, tutorialLayout;
	private ImageView calibImage1, calibImage2, switchArrow;
	private RotationSensor sensorController;
	/**
	 * Set when the level reads away from zero and cleared once the sound starts, so the sound
	 * plays once per arrival at level. It starts false, so nothing plays until the level has been
	 * left once.
	 */
	private boolean levelActionPending;

	/**
	 * Tracks whether the blink animation is running, so it is started only once while the reading
	 * stays at zero.
	 */
	boolean blinkOn = false;
	
	private SeekBar timerSeekBar;

	/**
	 * delayPending is set when scheduleTutorial first runs, so the tutorial is shown once per screen.
	 */
	private boolean delayPending = false, levelHorizontal = false;

	private int tutorialStep = 0;

	/**
	 * Mirrors the shutter selection; onRotationChanged checks it so that leaving level does not
	 * silence a beam the user switched on.
	 */
	private boolean shutterOn = false;

	private void showTutorial() {
		// Records whether the level view was in range when the tutorial opened; every tutorial
		// page uses this to choose horizontal or vertical images and texts.
		levelHorizontal = levelView.isInRange;
		tutorialLayout.setVisibility(View.VISIBLE);
	}

	private void stopSound() {
		// The player is released whether it is playing or paused (for example mid-SOS).
		if (laserSoundPlayer != null) {
			laserSoundPlayer.release();
			laserSoundPlayer = null;
		}
	}

	private void initViews() {
		RelativeLayout panel = findViewById(R.id.laser_level_pointer_layout);
		sosView = findViewById(R.id.sos);
		seekBarLayout = findViewById(R.id.seekBarLayout);
		findViewById(R.id.settings).setOnClickListener(this);
		shutterView = findViewById(R.id.laser_pointer_shutter);
		findViewById(R.id.laser_pointer_menu).setOnClickListener(this);
		levelView = findViewById(R.id.level_line);
		brightLightView = findViewById(R.id.brightLight);
		pulseView = findViewById(R.id.pulse);
		laserLightView = findViewById(R.id.laser_light);
		laserLevelButton =  findViewById(R.id.laser_level);
		laserPointerButton = findViewById(R.id.laser_pointer);
		degreesText = findViewById(R.id.laser_pointer_degrees_text);
		timerSeekBar =  findViewById(R.id.seekBar);
		// Auto-off seconds range from 0 to 60, where 0 means the user set no timer.
		timerSeekBar.setMax(60);
		secondsText = findViewById(R.id.textView_sec);
		tutorialLayout = findViewById(R.id.rl_potrait_tutorial);
		calibImage1 = findViewById(R.id.iv_tutorial_calib_image);
		calibImage2 = findViewById(R.id.iv_tutorial_calib_image2);
		switchArrow = findViewById(R.id.iv_tutorial_switch_arrow);
		panel.setVisibility(View.VISIBLE);
		sosView.setVisibility(View.VISIBLE);
		seekBarLayout.setVisibility(View.VISIBLE);
		secondsText.setVisibility(View.INVISIBLE);
		seekBarLayout.setVisibility(View.VISIBLE);
	}

	private void registerListeners() {
		shutterView.setOnClickListener(this);
		laserLevelButton.setOnClickListener(this);
		laserPointerButton.setOnClickListener(this);
		sosView.setOnClickListener(this);
		timerSeekBar.setOnSeekBarChangeListener(this);
		findViewById(R.id.iv_tutorial_done).setOnClickListener(this);
	}

	void startLaserSound() {
		stopSound();
		// The earlier player is released first, so at most one player exists. If create returns
		// null, no sound plays and laserSoundPlayer stays null.
		laserSoundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.laser_pointer_2200hz_hq_0db_mp3);
		if (laserSoundPlayer == null) return;
		try {
			laserSoundPlayer.setLooping(true);
			laserSoundPlayer.setOnPreparedListener(mediaPlayer -> startPlayback(mediaPlayer));
		} catch (IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void startPlayback(MediaPlayer mediaPlayer) {
		// Starts the field, not the argument, so it depends on laserSoundPlayer not having been
		// replaced since create.
		this.laserSoundPlayer.start();
	}

	private void delayShowTutorial() {
		try {
			// Runs on the background thread started by scheduleTutorial, so the one-second wait
			// does not block the UI; showTutorial touches views and is therefore posted back to
			// the UI thread.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.getMessage();
		}
		runOnUiThread(this::showTutorial);
	}

	private void enableLevelMode() {
		// Starts the rotation sensor and hides the pointer controls: the beam image, timer bar,
		// seconds text and SOS.
		degreesText.setVisibility(View.VISIBLE);
		levelView.setVisibility(View.VISIBLE);
		sensorController.startListening(this);
		laserLightView.setVisibility(View.INVISIBLE);
		secondsText.setVisibility(View.INVISIBLE);
		seekBarLayout.setVisibility(View.INVISIBLE);
		sosView.setVisibility(View.INVISIBLE);
		findViewById(R.id.pointer_flash_text).setVisibility(View.INVISIBLE);
	}

	private void enablePointerMode() {
		degreesText.setVisibility(View.INVISIBLE);
		// Clearing the animation and blinkOn together lets the next level reading start a fresh
		// blink.
		levelView.clearAnimation();
		blinkOn = false;
		levelView.setVisibility(View.INVISIBLE);
		sensorController.stopListening();
		laserLightView.setVisibility(View.VISIBLE);
		seekBarLayout.setVisibility(View.VISIBLE);
		sosView.setVisibility(View.VISIBLE);
		findViewById(R.id.pointer_flash_text).setVisibility(View.VISIBLE);
	}

	void scheduleTutorial() {
		// Runs only in level mode (laserPointerButton enabled) and only once per screen; the first
		// rotation reading triggers it.
		if (!delayPending && laserPointerButton.isEnabled()) {
			delayPending = true;
			new Thread(() -> delayShowTutorial()).start();
		}
	}

	@Override
	public void onHeadsetDetached() {
		super.onHeadsetDetached();
		if (shutterView.isSelected()) {
			shutterView.performClick();
		}
	}

	@Override
	public void onRotationChanged(float azimuth, float pitch, float bank) {
		levelView.setTilt(pitch, bank);
		scheduleTutorial();
		if (levelView.isInRange) {
			// Pitch is turned into degrees from level. Pitch -89.6 gives floor(0.4) = 0, which
			// counts as level, while -90.4 gives floor(-0.4) = -1.
			int levelDegrees = (int) Math.floor(90 + pitch);
			degreesText.setText(getString(R.string.degrees_positive, levelDegrees));
			if (levelDegrees == 0) {
				PreferenceStore pref = PreferenceStore.getInstance(this);
				// Both preferences are read on every level reading; turning blinking off clears a
				// running blink.
				if (pref.getBoolean("LASER_POINTER_BLINK_LEVEL", false)) {
					if (!blinkOn) {
						levelView.startAnimation(screenBlinking());
					}
					blinkOn = true;
				} else {
					blinkOn = false;
					levelView.clearAnimation();
				}
				if (pref.getBoolean("LASER_POINTER_WHEN_LEVEL", false)) {
					if (levelActionPending) {
						startLaserSound();
						levelActionPending = false;
					}
				}
			} else {
				blinkOn = false;
				levelView.clearAnimation();
				levelActionPending = true;
				// Away from level, the sound stops only when the shutter is closed, so a beam the
				// user switched on keeps playing.
				if (!shutterOn)	stopSound();
			}
		} else {
			// Out of range, the bank angle is shown instead: bank 30 gives |floor(-60)| = 60, and
			// bank 200 gives 110, shown as 110 % 90 = 20.
			int bankDegrees = (int) Math.abs(Math.floor(bank - 90));
			degreesText.setText(getString(R.string.degrees_positive, bankDegrees % 90));
		}
	}

	@Override
	public void onDataReceived(DeviceData data) {
		if (data.audioType == ScanMode.IDENTIFY && data.deviceType == ToolType.LASER_POINTER) {
			AppUtilities.openLaserWarning(this, ToolType.LASER_POINTER);
		} else {
			stopCapture();
			// The mismatch message appears only while active is false; active is then set, so
			// later replies do not repeat it.
			if (!active) {
				active = true;
				showMessageRes(R.string.hardware_mismatch);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings:
				startActivity(LaserPointerSettingsActivity.class);
				break;
			case R.id.laser_pointer_menu:
				finish();
				break;
			case R.id.laser_level:
				// An open shutter is first closed through its own click path, so sound, the
				// auto-off timer and SOS stop before the controls change.
				if (shutterView.isSelected()) shutterView.performClick();
				laserPointerButton.setEnabled(true);
				laserLevelButton.setEnabled(false);
				enableLevelMode();
				break;
			case R.id.laser_pointer:
				if (shutterView.isSelected()) shutterView.performClick();
				laserPointerButton.setEnabled(false);
				laserLevelButton.setEnabled(true);
				enablePointerMode();
				break;
			case R.id.laser_pointer_shutter:
				// Closing releases the player, cancels the auto-off timer and then ends SOS. The
				// shutter is deselected before the SOS click, so the SOS branch does not click the
				// shutter again.
				if (shutterView.isSelected()) {
					timerSeekBar.setEnabled(true);
					stopSound();
					shutterView.setSelected(false);
					laserLightView.setAlpha(0.5f);
					shutterOn = false;
					if (autoOffTimer != null) {
						autoOffTimer.cancel();
						autoOffTimer = null;
					}
					if (sosView.isSelected()) sosView.performClick();
				} else {
					if (getDeviceType() != ToolType.LASER_POINTER) {
						showMessageRes(R.string.plug_in_laser_pointer_device);
						return;
					}
					timerSeekBar.setEnabled(false);
					startLaserSound();
					shutterView.setSelected(true);
					laserLightView.setAlpha(1f);
					shutterOn = true;
				}
				// The auto-off timer starts only when the shutter opens in pointer mode. A bar at
				// 0 becomes 60 s when auto-off is set, and otherwise 86400 s (one day). A bar at
				// 30 gives a 30000 ms timer that ticks the bar down each second.
				if (shutterView.isSelected() && !laserPointerButton.isEnabled()) {
					if( autoOffTimer!=null ){
						autoOffTimer.cancel();
						autoOffTimer=null;
					}
					int seekBarValue=timerSeekBar.getProgress();
					if( seekBarValue==0 && AppSettings.isAutoOff1Min(this) ){
						seekBarValue=60;
						timerSeekBar.setProgress(seekBarValue);
					}
					if( seekBarValue==0 ){
						seekBarValue=86400;
					}
					if( seekBarValue>0 ){
						autoOffTimer=new AutoOffTimer(seekBarValue*1000L, 1000);
						autoOffTimer.start();
					}
				}
				break;
			case R.id.sos:
				if (sosView.isSelected()) {
					sosView.setSelected(false);
					sosIndex = -1;
					if (sosTimer != null) {
						sosTimer.cancel();
						sosTimer = null;
					}
					// When SOS stops with the shutter open, either the shutter that SOS opened is
					// closed again, or the paused beam resumes at full brightness.
					if (shutterView.isSelected()) {
						if (sosRestoreShutter) {
							shutterView.performClick();
						} else {
							laserSoundPlayer.start();
							laserLightView.setAlpha(1f);
						}
					}
				} else {
					if (getDeviceType() != ToolType.LASER_POINTER) {
						showMessageRes(R.string.plug_in_laser_pointer_device);
						return;
					}
					// Starting SOS opens the shutter if needed, which creates the player that
					// SosTimer pauses and resumes.
					if (shutterView.isSelected()) {
						sosRestoreShutter = false;
					} else {
						shutterView.performClick();
						sosRestoreShutter = true;
					}
					// One step every 90 ms for up to 24 hours; each step reads one pattern
					// character.
					sosTimer = new SosTimer(24 * 3600000, 90); // unit 90ms
					sosTimer.start();
					sosView.setSelected(true);
				}
				break;
			case R.id.iv_tutorial_done:
				// Each tap advances one tutorial page; page 5 hides the tutorial, and later taps
				// change nothing.
				tutorialStep++;
				switch (tutorialStep) {
					case 1:
						((TextView) findViewById(R.id.tv_tutorial_top_text)).setText("CALIBRATE YOUR DEVICE");
						calibImage1.setVisibility(View.GONE);
						calibImage2.setVisibility(View.GONE);
						switchArrow.setImageResource(levelHorizontal ? R.drawable.calibration_flat : R.drawable.calibration_line);
						((TextView) findViewById(R.id.tv_tutorial_bottom_text)).setText(levelHorizontal ? "YOUR CURRENT POSITION HORIZONTAL" : "YOUR CURRENT POSITION VERTICAL");
						break;
					case 2:
						if (levelHorizontal) {
							switchArrow.setImageResource(R.drawable.calibration_circle);
						} else {
							switchArrow.setVisibility(View.GONE);
							findViewById(R.id.tutorial_line).setVisibility(View.VISIBLE);
						}
						((TextView) findViewById(R.id.tv_tutorial_bottom_text)).setText(!levelHorizontal ? "LINE UP BOTH LINES" : "BOTH CIRCLES MUST LINE UPTO THE 0° LEVEL");
						break;
					case 3:
						calibImage1.setVisibility(View.VISIBLE);
						switchArrow.setVisibility(View.VISIBLE);
						calibImage2.setVisibility(View.VISIBLE);
						findViewById(R.id.tutorial_line).setVisibility(View.GONE);
						switchArrow.setImageResource(R.drawable.swipe_right_tutorial);
						calibImage1.setImageResource(levelHorizontal ? R.drawable.calibration_flat : R.drawable.calibration_line);
						calibImage2.setImageResource(levelHorizontal ? R.drawable.calibration_line : R.drawable.calibration_flat);
						((TextView) findViewById(R.id.tv_tutorial_bottom_text)).setText(levelHorizontal ? "CHANGE POSITION TO VERTICAL FOR DEVICE CALIBRATION" : "CHANGE POSITION TO HORIZONTAL FOR DEVICE CALIBRATION");
						break;
					case 4:
						calibImage1.setVisibility(View.GONE);
						calibImage2.setVisibility(View.GONE);
						if (levelHorizontal) {
							switchArrow.setVisibility(View.GONE);
							findViewById(R.id.tutorial_line).setVisibility(View.VISIBLE);
						} else {
							switchArrow.setImageResource(R.drawable.calibration_circle);
						}
						((TextView) findViewById(R.id.tv_tutorial_bottom_text)).setText(levelHorizontal ? "LINE UP BOTH LINES" : "BOTH CIRCLES MUST LINE UPTO THE 0° LEVEL");
						break;
					case 5:
						tutorialLayout.setVisibility(View.GONE);
						break;
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the shutter here releases the player and cancels the auto-off and SOS timers.
		if (shutterView.isSelected()) shutterView.performClick();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		secondsText.setTextColor(Color.WHITE);
		// Progress 0 shows the no-timer images and hides the seconds text; any other value shows
		// it, for example "45s".
		if( progress<1 ){
			secondsText.setVisibility(View.INVISIBLE);
			brightLightView.setBackgroundResource(R.drawable.timer);
			pulseView.setBackgroundResource(R.drawable.pulseoff);
		}else{
			secondsText.setVisibility(View.VISIBLE);
			brightLightView.setBackgroundResource(R.drawable.timer_off);
			pulseView.setBackgroundResource(R.drawable.pulseon);
		}
		secondsText.setText(progress+"s");
	}

	private class SosTimer extends CountDownTimer {
		public SosTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (sosView.isSelected()) {
				boolean beamOn = false;
				// SOS pattern
				String sos = "1100110011000000111111110011111111001111111100000011001100110000000000000000000000000000";
				// The index wraps after 87, so the pattern repeats every 88 steps, about 7.9 s at
				// 90 ms a step; a '1' means beam on.
				if (++sosIndex == 88)
					sosIndex = 0;
				beamOn = sos.charAt(sosIndex) == '1' ? true : false;

				// The player is paused or resumed only when its state differs from the pattern,
				// and the beam image dims to 0.5 alpha while the beam is off.
				if (laserSoundPlayer.isPlaying()) {
					if (!beamOn) {
						laserSoundPlayer.pause();
						laserLightView.setAlpha(0.5f);
					}
				} else {
					if (beamOn) {
						laserSoundPlayer.start();
						laserLightView.setAlpha(1f);
					}
				}
			} else {
				// If SOS was deselected before this tick, the player is started so the beam stays
				// on.
				laserSoundPlayer.start();
			}
		}
		@Override
		public void onFinish() {}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laserpointer);
		// The sensor must exist before the mode click below, because enablePointerMode calls
		// stopListening on it.
		sensorController = new RotationSensor((SensorManager) getSystemService(SENSOR_SERVICE), (WindowManager) getSystemService(WINDOW_SERVICE));
		initViews();
		registerListeners();
		// Opens in pointer mode by clicking its button, which disables that button.
		laserPointerButton.performClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sensor runs only in level mode, when laserPointerButton is enabled.
		if (laserPointerButton.isEnabled()) {
			sensorController.startListening(this);
		} else {
			sensorController.stopListening();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorController.stopListening();
	}

	private class AutoOffTimer extends CountDownTimer {
		public AutoOffTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long tick) {
			// Moves down one step per second, so the bar shows the remaining seconds.
			timerSeekBar.incrementProgressBy(-1);
		}

		@Override
		public void onFinish() {
			timerSeekBar.setProgress(0);
			// The bar is reset to 0 and the shutter is closed through its click path, which also
			// cancels and clears this timer.
			shutterView.performClick();
		}
	}

}

/*
 * Runs a live headphone monitor. Audio captured by an AudioRecorder arrives in onAudioData, where
 * the buffer is muted whenever a sample reaches the DataBank cut-off level. The buffer then goes
 * to a streaming AudioTrack, which has an Equalizer on its session, and also to a WAV file while
 * the play button is selected. onResume builds the track, the equalizer and the reader, and starts
 * the reader only after the recording permission is granted; onPause stops any recording and
 * releases them, so they exist only while the activity is resumed. Meter and wave updates reach
 * the main thread as MeterMessage objects through MeterHandler, system volume changes come back to
 * the volume bar through VolumeHandler, and each finished recording is stored as a row in the
 * HeadPhones table for the current project.
 */
package com.vallalor.tti.tools.headphone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.ProjectActivity;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ZoomAnimationHelper;
import com.vallalor.tti.custom.VallalorHeadphoneWaveView;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.tools.headphone.wave.WavWriter;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.obrenia.phoneworks.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

public class HeadPhoneActivity extends ProjectActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioRecorder.AudioDataListener {

	private RelativeLayout blankView;
	private VallalorHeadphoneWaveView inputWaveView;
	private VallalorHeadphoneWaveView waveView;

	private SeekBar volumeSeekBar;
	private SeekBar bandSeekBar;
	private ImageView playSoundButton;

	private DataBank dataBank;
	private LinearLayout filterLayout;
	private VolumeObserver settingsObserver;
	private AudioTrack playbackTrack;
	private AudioRecorder playbackHelper;
	private WavWriter wavRecorder;

	private Equalizer equalizer;
	/**
	 * Index of the band the filter bar edits, 0 to 4, set from the tapped filter button and read
	 * by both applyBandLevel and the bar listener.
	 */
	private short selectedBand;

	short bandCount;
	short minBandLevel;
	short maxBandLevel;
	/**
	 * Bar progress for each band, kept as level minus minBandLevel so that 0 is the lowest level;
	 * its five entries match the five filter buttons.
	 */
	int[] bandLevels;

	/**
	 * Kept so that applyBandLevel can detach the same listener and attach it again.
	 */
	private SeekBar.OnSeekBarChangeListener bandSeekBarListener;
	private final View[] filterButtons = new View[5];
	private ImageView historyButton;
	private AppCompatTextView actualDbText;
	private AppCompatTextView requiredDbText;
	private AppCompatTextView recordTimeText;

	/**
	 * Matches by identity against filterButtons and returns -1 when the view is not one of them.
	 */
	private short indexOfFilterButton(View view) {
		for (short index = 0; index < filterButtons.length; index++) {
			if (view == filterButtons[index]) return index;
		}
		return -1;
	}

	/**
	 * Callers set selectedBand to bandIndex first, because the equalizer call uses selectedBand.
	 * The listener is removed while setMax runs, so a progress change caused by clamping is not
	 * stored as this band's level. setProgress calls the listener only when the value changes, so
	 * the level is also set directly on the last line.
	 */
	private void applyBandLevel(int bandIndex) {
		bandSeekBar.setOnSeekBarChangeListener(null);
		bandSeekBar.setMax(maxBandLevel - minBandLevel);
		bandSeekBar.setOnSeekBarChangeListener(bandSeekBarListener);
		bandSeekBar.setProgress(bandLevels[bandIndex]);
		equalizer.setBandLevel(selectedBand, (short) (bandLevels[bandIndex] + minBandLevel));
	}

	/**
	 * Needs playbackTrack, because the equalizer is bound to its audio session. Levels are in
	 * millibels. Every band starts at progress maxBandLevel, which maps to level max + min: for a
	 * range of -1500 to 1500 that is level 0, the middle of the bar.
	 */
	private void setupEqualizer() {
		equalizer = new Equalizer(0, playbackTrack.getAudioSessionId());

		bandCount = equalizer.getNumberOfBands();
		minBandLevel = equalizer.getBandLevelRange()[0];
		maxBandLevel = equalizer.getBandLevelRange()[1];
		bandLevels = new int[]{maxBandLevel, maxBandLevel, maxBandLevel, maxBandLevel, maxBandLevel};

		resetBandLevels();
	}

	private void initViews() {
		inputWaveView = this.<VallalorHeadphoneWaveView>findViewById(R.id.wave1);
		playSoundButton = findViewById(R.id.play_sound);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);
		historyButton = findViewById(R.id.headephones_history);
		findViewById(R.id.sound_waves).setOnClickListener(this);


		actualDbText = findViewById(R.id.sound_actual_db_values);
		requiredDbText = findViewById(R.id.sound_required_db_values);

		recordTimeText = findViewById(R.id.recordTime);

		waveView = findViewById(R.id.wave);
		volumeSeekBar = findViewById(R.id.seekBar_Headphones);
		blankView = findViewById(R.id.blankView);

		findViewById(R.id.headphone_goto_filter).setOnClickListener(this);
		findViewById(R.id.headphone_filter_close).setOnClickListener(this);

		filterLayout = findViewById(R.id.headphone_filter_layout);
		bandSeekBar = findViewById(R.id.seekbar_range_seekbar);

		findViewById(R.id.seekbar_range_left_minus).setOnClickListener(this);
		findViewById(R.id.seekbar_range_right_plus).setOnClickListener(this);

		View button = findViewById(R.id.headphone_filter_0);
		button.setOnClickListener(this);
		((TextView) button.findViewById(R.id.buttonText)).setText("1");
		filterButtons[0] = button;

		button = findViewById(R.id.headphone_filter_1);
		button.setOnClickListener(this);
		((TextView) button.findViewById(R.id.buttonText)).setText(R.string.low);
		filterButtons[1] = button;

		button = findViewById(R.id.headphone_filter_2);
		button.setOnClickListener(this);
		((TextView) button.findViewById(R.id.buttonText)).setText("3");
		filterButtons[2] = button;

		button = findViewById(R.id.headphone_filter_3);
		button.setOnClickListener(this);
		((TextView) button.findViewById(R.id.buttonText)).setText(R.string.mid);
		filterButtons[3] = button;

		button = findViewById(R.id.headphone_filter_4);
		button.setOnClickListener(this);
		((TextView) button.findViewById(R.id.buttonText)).setText(R.string.high);
		filterButtons[4] = button;

		resetFilterButtons();

	}

	/**
	 * Starts the reader if it is not running yet, for example when the permission was only just
	 * granted. The button's selected state is then flipped; onAudioData, onPause and onClick read
	 * it as the flag for a recording in progress. Returns Unit for the Kotlin callback.
	 */
	private Unit toggleRecording(View view) {
		if (!playbackHelper.isRecording()) {
			playbackHelper.startRecording();
		}
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			startRecording();
		} else {
			stopRecording();
		}
		return Unit.INSTANCE;
	}

	private void registerListeners() {
		historyButton.setOnClickListener(this);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		volumeSeekBar.setMax(AppUtilities.getMaxVolume(this));
		playSoundButton.setOnClickListener(this);
		bandSeekBar.setOnSeekBarChangeListener(bandSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Guards the time before setupEqualizer first runs in onResume, since this
				// listener is installed in onCreate.
				if (bandLevels != null && equalizer != null) {
					bandLevels[selectedBand] = progress;
					// Progress p maps to level p + minBandLevel; with a range of -1500 to 1500,
					// progress 2000 gives 500 millibels.
					equalizer.setBandLevel(selectedBand, (short) (progress + minBandLevel));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataBank = (DataBank) getApplicationContext();
		// Created on the main thread, so its messages are handled there.
		meterHandler = new MeterHandler(this);
		setContentView(R.layout.activity_headphone);
		initProjectView();

		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setParameters("noise_suppression=auto");

		initViews();
		registerListeners();
		// Created once here, but registered only between onResume and onPause.
		settingsObserver = new VolumeObserver(this, new VolumeHandler(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording in progress is stopped through the same click path, so the WAV file is
		// finished and saved. This runs while the reader still runs, so the click does not start
		// it again.
		if (playSoundButton.isSelected()) {
			playSoundButton.performClick();
		}

		// Stopping the reader first keeps buffers from arriving while the effect and the track are
		// torn down. The equalizer is released before the track whose session it uses. Nulling
		// playbackTrack makes onAudioData skip the playback write.
		playbackHelper.stopRecording();
		equalizer.release();
		playbackTrack.stop();
		playbackTrack.flush();
		playbackTrack.release();
		playbackTrack = null;

		// onResume applies this value to the system volume again.
		savedVolume = volumeSeekBar.getProgress();
		getContentResolver().unregisterContentObserver(settingsObserver);
	}

	/**
	 * Tag "0" marks a button as unselected and "1" as selected, alongside the selected state.
	 */
	private void resetFilterButtons() {
		for (View button : filterButtons) {
			button.setTag("0");
			button.setSelected(false);
		}
	}

	/**
	 * Sets every equalizer band to maxBandLevel + minBandLevel, the middle of a symmetric range.
	 * It leaves bandLevels and the bar alone, so the stored bar values for each band survive the
	 * reset.
	 */
	private void resetBandLevels() {
		for (short band = 0; band < bandCount; band++) {
			equalizer.setBandLevel(band, (short) (maxBandLevel + minBandLevel));
		}
	}

	/**
	 * Acts only on an open writer. saveRecording reads wavRecorder's file path, so it must run
	 * before the field is cleared; clearing the field also stops onAudioData from writing more
	 * samples.
	 */
	private void finishRecording() {
		if (wavRecorder != null && !wavRecorder.isFinished()) {
			saveRecording(wavRecorder.finish());
			wavRecorder = null;
		}
	}

	/**
	 * length is the value WavWriter.finish returned; the row links the file to projectId and to
	 * the time it was saved.
	 */
	private void saveRecording(long length) {
		ContentValues values = new ContentValues();
		values.put("wav_file", wavRecorder.getFilePath());
		values.put("projectId", projectId);
		values.put("timestamp", System.currentTimeMillis());
		values.put("length", length);
		mDBAdapter.insert("HeadPhones", values, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtilities.setVolume(this, savedVolume);
		volumeSeekBar.setProgress(savedVolume);

		// A new track is needed on each resume because onPause releases the old one. It streams
		// mono with AudioRecorder's rate and format, so captured buffers are written to it
		// unchanged.
		int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat);
		playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		playbackTrack.play();

		// Must follow the track creation, since the equalizer binds to the track's session.
		setupEqualizer();
		playbackHelper = new AudioRecorder(this);
		// The reader starts only once the permission callback runs.
		requestRecordPermission();

		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

		View logo = findViewById(R.id.logo);
		View volumeLayout = findViewById(R.id.headphone_volume_seekbar);
		int visibility;
		RelativeLayout.LayoutParams params;
		// BASIC mode moves the logo into the top bar next to the menu, centres the volume bar and
		// hides the recording, filter and history controls. Any other mode puts the logo back in
		// the root layout above the bottom bar. addRule with 0 clears a rule that the other branch
		// may have set.
		if (AppSettings.getModeHP(this) == AppSettings.OperatingMode.BASIC) {
			((RelativeLayout) logo.getParent()).removeView(logo);
			((RelativeLayout) findViewById(R.id.top_layout)).addView(logo);
			params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.menu);
			params.addRule(RelativeLayout.ABOVE, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			logo.setLayoutParams(params);

			visibility = View.GONE;
			params = (RelativeLayout.LayoutParams) volumeLayout.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			((RelativeLayout) logo.getParent()).removeView(logo);
			((RelativeLayout) this.findViewById(R.id.head_phones_rootview)).addView(logo);
			params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, 0);
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			logo.setLayoutParams(params);

			visibility = View.VISIBLE;
			params = (RelativeLayout.LayoutParams) volumeLayout.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		}
		volumeLayout.setLayoutParams(params);
		setControlsVisibility(visibility);
	}

	private void setControlsVisibility(int visibility) {
		playSoundButton.setVisibility(visibility);
		findViewById(R.id.play_sound_layout).setVisibility(visibility);
		findViewById(R.id.headphone_goto_filter).setVisibility(visibility);
		viewSwitcher.setVisibility(visibility);
		historyButton.setVisibility(visibility);
	}

	public void startRecording() {
		// Files go into the app directory and are named after the current time in milliseconds, so
		// each recording gets a new file.
		String filePath = AppUtilities.getAppDir(this).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".wav";
		wavRecorder = new WavWriter(filePath, 44100, 1, 16);

		// The countdown runs from the recording length down to 0, one tick per second. When it passes
		// 0 it clicks the play button, which stops the recording. With a limit of 5, the text
		// shows 5s through 1s (the 0s tick clears it at once), about five seconds in all.
		recordCountdown = dataBank.getRecordingSeconds();
		recordTimer = new Timer();
		// The timer runs on its own thread, so each tick is moved to the main thread before it
		// touches views.
		recordTimer.schedule(recordCountdownTask = new TimerTask() {
			private void updateCountdown() {
				recordTimeText.setText(String.valueOf(recordCountdown) + 's');
				recordCountdown--;
				if (recordCountdown == -1) {
					recordTimeText.setText("");
					// performClick goes through the normal click path, which deselects the button,
					// and stopRecording then cancels this timer.
					playSoundButton.performClick();
				}
			}

			@Override
			public void run() {
				runOnUiThread(this::updateCountdown);
			}
		}, 0, 1000);
	}

	public void stopRecording() {
		// Reached only after startRecording, so recordTimer is set. The countdown is stopped
		// before the file is closed.
		recordTimeText.setText("");
		recordTimer.cancel();
		recordTimer.purge();

		finishRecording();
		ZoomAnimationHelper.startZoomAnimation(this, historyButton);
	}

	private void requestRecordPermission() {
		PermissionHelper.requestPermission(this, PermissionType.RECORDING, this::startPlaybackHelper);
	}

	/**
	 * Returns Unit because the permission callback is a Kotlin function.
	 */
	private Unit startPlaybackHelper() {
		playbackHelper.startRecording();
		return Unit.INSTANCE;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen can ask for a restart, for example after a mode change. The activity
		// is then started again with its own intent, and this instance finishes.
		if (resultCode == Activity.RESULT_OK && requestCode == 9765 && data.getExtras().getBoolean("restartActivity", false)) {
			startActivity(getIntent());
			finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also fires when VolumeHandler moves the bar, which writes the same volume back to the
		// system.
		AppUtilities.setVolume(this, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(final View view) {
		super.onClick(view);
		// The tapped view stays disabled while its case runs and is enabled again afterwards.
		view.setEnabled(false);
		switch (view.getId()) {
			case R.id.menu:
				finish();
				break;

			case R.id.headephones_history:
				// History and settings are refused while the play button is selected, because that
				// state marks a recording in progress.
				if (playSoundButton.isSelected()) {
					showToast(R.string.record_in_progress);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("KEY_HISTORY", 3);
					bundle.putInt("PROJECTNAME", projectId);
					startActivity(ToolHistoryActivity.class, bundle);
				}

				break;

			case R.id.sound_waves:
				showToast(R.string.screen_under_development);
				break;

			case R.id.play_sound:
				// The toggle runs only once the recording permission is granted.
				PermissionHelper.requestPermission(this, PermissionType.RECORDING, () -> toggleRecording(view));
				break;

			case R.id.settings:
				if (playSoundButton.isSelected()) {
					showToast(R.string.record_in_progress);
				} else {
					// onActivityResult checks for the same request code, 9765.
					startActivityForResult(new Intent(this, HeadPhonesSettingsActivity.class), 9765);
				}
				break;

			case R.id.headphone_goto_filter:
				// Opening the panel resets the bands, turns the equalizer on, and taps the filter
				// button at index 1 through its click path, which loads that band onto the bar.
				resetBandLevels();
				equalizer.setEnabled(true);
				filterLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.bottom_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.headphone_filter_1).performClick();
				break;

			case R.id.headphone_filter_close:
				// Closing the panel resets the bands and turns the equalizer off, so playback is
				// no longer filtered.
				resetBandLevels();
				equalizer.setEnabled(false);
				filterLayout.setVisibility(View.GONE);
				findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
				resetFilterButtons();
				break;

			case R.id.seekbar_range_left_minus:
				// Steps are 100 bar units, which is 100 millibels or 1 dB. Near an end the bar is
				// set to that end instead: on minus, progress 60 goes to 0; on plus, with a max of
				// 3000, progress 2950 goes to 3000.
				if (bandSeekBar.getProgress() < 100) {
					bandSeekBar.setProgress(0);
				} else {
					bandSeekBar.incrementProgressBy(-100);
				}
				break;

			case R.id.seekbar_range_right_plus:
				if (bandSeekBar.getProgress() > bandSeekBar.getMax() - 100) {
					bandSeekBar.setProgress(bandSeekBar.getMax());
				} else {
					bandSeekBar.incrementProgressBy(100);
				}
				break;

			case R.id.blankView:
				// With the listener removed, the overlay reacts to only one tap.
				blankView.setOnClickListener(null);
				blankView.setVisibility(View.INVISIBLE);
				break;

			case R.id.headphone_filter_0:
			case R.id.headphone_filter_1:
			case R.id.headphone_filter_2:
			case R.id.headphone_filter_3:
			case R.id.headphone_filter_4:
				// Only the five filter ids reach this case, so the index is between 0 and 4.
				selectedBand = indexOfFilterButton(view);
				applyBandLevel(selectedBand);
				findViewById(R.id.headphone_equalizer_seekbar).setVisibility(View.VISIBLE);
				// All buttons are cleared first, so only the tapped one ends up selected with tag
				// "1".
				resetFilterButtons();
				view.setSelected(true);
				view.setTag("1");
				break;
		}
		view.setEnabled(true);
	}

	@Override
	public void onAudioData(short[] samples, int sampleCount) {
		// Find the loudest sample
		short maxSample = 0;
		for (int i = 0; i < sampleCount; i++) {
			if (maxSample < samples[i]) maxSample = samples[i];
			// The level is 20·log10(|s|) of the raw 16-bit sample: 1000 gives 60 dB, 32767 gives
			// about 90.3 dB, and 0 gives negative infinity.
			float sampleDb = (float) (20.0 * Math.log10(Math.abs(samples[i])));
			float cappedDb = sampleDb;
			// At or above the cut-off level the output is muted
			if (cappedDb >= dataBank.getCutOffDb()) {
				cappedDb = 0;
				// The zeroed array silences both the playback write and the WAV write below. The
				// loop goes on reading the new array, so every later sample is 0, its level is
				// negative infinity, and the cut-off cannot match again in this buffer.
				samples = new short[sampleCount];
			}
			// Messages are sent at i = 0, 5000, 10000 and so on, so a buffer under 5000 samples
			// sends one message, carrying the first sample's level. Each message holds a reference
			// to the array itself.
			if (i % 5000 == 0) {
				Message message = new Message();
				MeterMessage meterMessage = new MeterMessage();
				meterMessage.samples = samples;
				meterMessage.sampleCount = sampleCount;
				meterMessage.sampleDb = sampleDb;
				meterMessage.cappedDb = cappedDb;
				message.obj = meterMessage;
				meterHandler.sendMessage(message);
			}
		}
		// playbackTrack is null after onPause, and data is written only while the track is
		// playing.
		if (playbackTrack != null && playbackTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playbackTrack.write(samples, 0, sampleCount);
		// Samples reach the WAV file only while the play button is selected and a writer is open.
		if (playSoundButton.isSelected() && wavRecorder != null) wavRecorder.writeSamples(samples, 0, sampleCount);
	}

	private TimerTask recordCountdownTask;
	/**
	 * Seconds left in the countdown; set from DataBank and decremented on the main thread.
	 */
	private int recordCountdown;
	private Timer recordTimer;
	private MeterHandler meterHandler;

	int savedVolume = 0;
	/**
	 * Static, so the 500 ms throttle on the meter text is shared by every instance of the
	 * activity.
	 */
	static long lastMeterUpdate;

	/**
	 * Holds the activity through a weak reference and drops messages once the activity is gone.
	 */
	public static class MeterHandler extends Handler {

		DecimalFormat dbFormat = AppUtilities.createDecimalFormat("#0.00 dB");
		final WeakReference<HeadPhoneActivity> activityRef;

		public MeterHandler(HeadPhoneActivity activity) {
			activityRef = new WeakReference<HeadPhoneActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MeterMessage meterMessage = (MeterMessage) msg.obj;
			HeadPhoneActivity activity = activityRef.get();
			if (activity != null) {
				// The text changes at most once every 500 ms, while the wave views update on every
				// message.
				if (System.currentTimeMillis() - lastMeterUpdate > 500) {
					activity.actualDbText.setText(dbFormat.format(meterMessage.sampleDb));
					// Negative infinity comes from a zero sample or a muted buffer; in that case
					// the cut-off level is shown instead.
					if (Float.isInfinite(meterMessage.cappedDb)) {
						activity.requiredDbText.setText(dbFormat.format(activity.dataBank.getCutOffDb()));
					} else {
						activity.requiredDbText.setText(dbFormat.format(meterMessage.cappedDb));
					}
					lastMeterUpdate = System.currentTimeMillis();
				}
				activity.waveView.setSampleCount(meterMessage.sampleCount);
				activity.waveView.setSamples(meterMessage.samples, meterMessage.sampleCount);
				activity.inputWaveView.setSampleCount(meterMessage.samples.length);
				activity.inputWaveView.setSamples(meterMessage.samples, meterMessage.sampleCount);
			}
		}
	}

	/**
	 * Carries one buffer's data from onAudioData to MeterHandler.
	 */
	public static class MeterMessage {
		short[] samples;
		int sampleCount;
		float sampleDb;
		float cappedDb;
	}

	/**
	 * Given to the VolumeObserver in onCreate. A message with what equal to 1 carries a volume in
	 * arg1, which is shown on the bar; the bar's listener then applies it to the system.
	 */
	public static class VolumeHandler extends Handler {

		final WeakReference<HeadPhoneActivity> activityRef;

		public VolumeHandler(HeadPhoneActivity activity) {
			activityRef = new WeakReference<HeadPhoneActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HeadPhoneActivity activity = activityRef.get();
			if (activity != null && msg.what == 1) {
				activity.volumeSeekBar.setProgress(msg.arg1);
			}
		}
	}
}

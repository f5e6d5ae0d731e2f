/*
 * Edits the headphone tool's settings: a recording length of 1 to 30 seconds, a cut-off level of 0
 * to 82 dB, and the tutorial flag. The bars start from the values stored in DataBank and only
 * update their labels while they move. onPause writes the values back to DataBank and the tutorial
 * flag to AppSettings. In BASIC mode both bars and the tutorial row are hidden, and
 * refreshSeekBarVisibility applies this rule again.
 */
package com.vallalor.tti.tools.headphone;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class HeadPhonesSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {

	View amplitudeSeekBarView;
	View recordingSeekBarView;
	private TextView recordingValueText;
	private TextView amplitudeValueText;
	private DataBank dataBank;

	private CheckBox tutorialCheckBox;
	private SeekBar recordingSeekBar;
	private SeekBar amplitudeSeekBar;

	/**
	 * Needs dataBank, so onCreate sets it first. The labels are filled in directly because
	 * setProgress calls the listener only when the value changes; a stored length of 1 second is
	 * progress 0, the bar's default, and would not update the label.
	 */
	private void initViews() {
		recordingSeekBarView = findViewById(R.id.recording_seekbar);
		recordingValueText = recordingSeekBarView.findViewById(R.id.seekbar_range_selcted_value);
		recordingValueText.setText(getResources().getString(R.string.recording_timer, dataBank.getRecordingSeconds()));
		((TextView) recordingSeekBarView.findViewById(R.id.seekbar_range_left_value)).setText("1s");
		((TextView) recordingSeekBarView.findViewById(R.id.seekbar_range_right_value)).setText("30s");
		recordingSeekBar = recordingSeekBarView.findViewById(R.id.seekbar_range_seekbar);
		// Progress 0 to 29 stands for 1 to 30 seconds; a stored 10 seconds is progress 9.
		recordingSeekBar.setMax(30 - 1);
		recordingSeekBar.setOnSeekBarChangeListener(recordingListener);
		recordingSeekBar.setProgress(dataBank.getRecordingSeconds() - 1);

		amplitudeSeekBarView = findViewById(R.id.amplitude_seekbar);
		amplitudeValueText = amplitudeSeekBarView.findViewById(R.id.seekbar_range_selcted_value);
		amplitudeValueText.setText(getResources().getString(R.string.cut_off_amplitude, dataBank.getCutOffDb()));
		((TextView) amplitudeSeekBarView.findViewById(R.id.seekbar_range_left_value)).setText("0dB");
		((TextView) amplitudeSeekBarView.findViewById(R.id.seekbar_range_right_value)).setText("82dB");
		amplitudeSeekBar = amplitudeSeekBarView.findViewById(R.id.seekbar_range_seekbar);
		// A max of 82 makes the progress equal to the cut-off in dB, from 0 to 82.
		amplitudeSeekBar.setMax(81 + 1);
		amplitudeSeekBar.setOnSeekBarChangeListener(amplitudeListener);
		amplitudeSeekBar.setProgress(dataBank.getCutOffDb());

		TextView titleText = findViewById(R.id.settings_header);
		titleText.setText(R.string.earphones);

		setSeekBarsVisibility(recordingSeekBarView, amplitudeSeekBarView);
	}

	private void setSeekBarsVisibility(View recordingSeekBarView, View amplitudeSeekBarView) {
		int visibility;
		if (AppSettings.getModeHP(this) == AppSettings.OperatingMode.BASIC) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		recordingSeekBarView.setVisibility(visibility);
		amplitudeSeekBarView.setVisibility(visibility);
		findViewById(R.id.headphones_settings_tutorial_layout).setVisibility(visibility);
	}

	SeekBar.OnSeekBarChangeListener recordingListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Adds 1 to match the offset used in initViews and onPause.
			String time = getResources().getString(R.string.recording_timer, (progress + 1));
			recordingValueText.setText(time);
		}
	};

	SeekBar.OnSeekBarChangeListener amplitudeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			amplitudeValueText.setText(getResources().getString(R.string.cut_off_amplitude, progress));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headphones_settings);
		dataBank = (DataBank) getApplicationContext();
		tutorialCheckBox = findViewById(R.id.headphones_settings_tutorial);
		initViews();
		initModeView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tutorial flag is read on each resume and written back in onPause.
		tutorialCheckBox.setChecked(AppSettings.isDeviceTutorial(this, ToolType.HEAD_PHONES));
		updateModeText();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppSettings.setDeviceTutorial(this, ToolType.HEAD_PHONES, tutorialCheckBox.isChecked());
		// The settings are saved in onPause, so they reach the caller before its onActivityResult
		// and onResume run. BASIC mode always stores a cut-off of 82, the top of the bar.
		dataBank.setRecordingSeconds(recordingSeekBar.getProgress() + 1);
		if (AppSettings.getModeHP(this).equals(AppSettings.OperatingMode.BASIC)) {
			dataBank.setCutOffDb(82);
		} else {
			dataBank.setCutOffDb(amplitudeSeekBar.getProgress());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_back:
				onBackPressed();
				break;
			case R.id.rl_manual:
				modeClickListener.onClick(v);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

    /**
     * Reads the mode again and applies the same visibility rule as initViews.
     */
    public void refreshSeekBarVisibility() {
        setSeekBarsVisibility(recordingSeekBarView, amplitudeSeekBarView);
    }
}

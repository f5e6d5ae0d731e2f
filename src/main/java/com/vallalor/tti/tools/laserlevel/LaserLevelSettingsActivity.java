/*
 * Lets the user view and change the laser level options. onResume fills the checkboxes from
 * AppSettings, and onPause writes every one of them back, so edits are saved whenever the screen
 * leaves the foreground. In BASIC mode four option rows are hidden. Clicks on the mode row and the
 * back button are routed through onClick.
 */
package com.vallalor.tti.tools.laserlevel;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class LaserLevelSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {

	/**
	 * Filled by initViews, which onCreate calls after setContentView; onPause and onResume read
	 * them, so they depend on onCreate having run first.
	 */
	private CheckBox blinkCheckBox, saveToCameraCheckBox,
			hideProjectCheckBox, timestampCheckBox, tutorialCheckBox;

	/**
	 * In BASIC mode, hide Save to Camera Roll, Hide project name, Timestamp and
	 * Device Tutorial rows.
	 */
	private void applyBasicModeVisibility() {
		int visibility = AppSettings.getModeLL(this) == AppSettings.OperatingMode.BASIC
				? View.GONE : View.VISIBLE;
		findViewById(R.id.ll_settings_saveToCamera_layout).setVisibility(visibility);
		findViewById(R.id.ll_settings_hideProject_layout).setVisibility(visibility);
		findViewById(R.id.ll_settings_timestamp_layout).setVisibility(visibility);
		findViewById(R.id.ll_settings_tutorial_layout).setVisibility(visibility);
	}

	/**
	 * Looks up views in the layout set by onCreate, so calling it before setContentView would
	 * leave the checkboxes null.
	 */
	void initViews() {
		blinkCheckBox = (CheckBox) findViewById(R.id.ll_settings_blink);
		saveToCameraCheckBox = (CheckBox) findViewById(R.id.ll_settings_saveToCamera);
		// The save-to-camera checkbox is also handed to the base class together with its
		// preference key.
		bindStorageCheckBox(saveToCameraCheckBox, "saveToPhotoAlbumLL");
		hideProjectCheckBox = (CheckBox) findViewById(R.id.ll_settings_hideProject);
		timestampCheckBox = (CheckBox) findViewById(R.id.ll_settings_timestamp);
		tutorialCheckBox = (CheckBox) findViewById(R.id.ll_settings_tutorial);
		((TextView) findViewById(R.id.settings_header))
				.setText(getString(R.string.laser_level));
		// A mode change made while the screen is open needs refreshBasicModeVisibility; onResume
		// applies it again for a change made on another screen.
		applyBasicModeVisibility();
	}

	@Override
	public void onClick(View v) {
		// The mode row is passed to the base class listener. The back button goes through
		// onBackPressed, so the usual back handling runs and onPause then saves the settings.
		switch (v.getId()) {
		case R.id.rl_manual:
			modeClickListener.onClick(v);
			break;
		case R.id.settings_back:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laser_level_settings);
		initViews();
		initModeView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each checkbox maps to one AppSettings setter; the tutorial flag is stored per tool,
		// under LASER_LEVEL.
		AppSettings.setBlinkWhenLevel(this, blinkCheckBox.isChecked());
		AppSettings.setSaveToPhotoAlbumLL(this,
				saveToCameraCheckBox.isChecked());
		AppSettings.setHideProjectNameLL(this,
				hideProjectCheckBox.isChecked());
		AppSettings.setTimestampLL(this, timestampCheckBox.isChecked());
		AppSettings.setDeviceTutorial(this, ToolType.LASER_LEVEL,
				tutorialCheckBox.isChecked());
	}

	@Override
	protected void onResume() {
		super.onResume();
		blinkCheckBox.setChecked(AppSettings.isBlinkWhenLevel(this));
		hideProjectCheckBox.setChecked(AppSettings
				.isHideProjectNameLL(this));
		saveToCameraCheckBox.setChecked(AppSettings
				.isSaveToPhotoAlbumLL(this));
		timestampCheckBox.setChecked(AppSettings.isTimestampLL(this));
		tutorialCheckBox.setChecked(AppSettings.isDeviceTutorial(this,
				ToolType.LASER_LEVEL));
		// The mode label and the rows it hides are refreshed on every resume, because the mode may
		// change on another screen.
		updateModeText();
		applyBasicModeVisibility();
	}

	public void refreshBasicModeVisibility() {
		applyBasicModeVisibility();
	}
}

/*
 * Settings screen for the inspection scope tool that mirrors four stored preferences in
 * checkboxes. onResume reloads every box from AppSettings and onPause writes all four back, so
 * edits persist whenever the screen leaves the foreground and stored values win on return. In
 * BASIC operating mode the four option rows are hidden, and a tap on the mode row is handed to the
 * inherited modeClickListener.
 */
package com.vallalor.tti.tools.inspectionscope;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class InspectionScopeSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {

	private CheckBox saveToCameraCheckBox;
	private CheckBox hideProjectCheckBox;
	private CheckBox timestampCheckBox;
	private CheckBox tutorialCheckBox;

	/**
	 * GONE rather than INVISIBLE so hidden rows take no space. The mode is read fresh on each
	 * call, so calling it again through refreshBasicModeVisibility reflects a changed mode.
	 */
	private void applyBasicModeVisibility() {
		int visibility = AppSettings.getModeIS(this) == AppSettings.OperatingMode.BASIC ? View.GONE : View.VISIBLE;
		findViewById(R.id.is_settings_saveToCamera_layout).setVisibility(visibility);
		findViewById(R.id.is_settings_hideProject_layout).setVisibility(visibility);
		findViewById(R.id.is_settings_timestamp_layout).setVisibility(visibility);
		findViewById(R.id.is_settings_tutorial_layout).setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.settings_back:
			finish();
			break;

		case R.id.rl_manual:
			modeClickListener.onClick(view);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_settings);

		saveToCameraCheckBox = (CheckBox) findViewById(R.id.is_settings_saveToCamera);
		// Only this box goes through bindStorageCheckBox with its preference key; the other three
		// rely only on the onResume/onPause sync.
		bindStorageCheckBox(saveToCameraCheckBox, "saveToPhotoAlbumIS");

		hideProjectCheckBox = (CheckBox) findViewById(R.id.is_settings_hideProject);
		timestampCheckBox = (CheckBox) findViewById(R.id.is_settings_timestamp);
		tutorialCheckBox = (CheckBox) findViewById(R.id.is_settings_tutorial);

		((TextView) findViewById(R.id.settings_header)).setText(R.string.inspection_scope);
		// The checkbox fields must be assigned here before onResume runs, because onResume
		// dereferences all four.
		applyBasicModeVisibility();
		initModeView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both exit routes only call finish, which still passes through onPause, so the boxes are
		// saved whether the user leaves by the header button or the system back key.
		AppSettings.setSaveToPhotoAlbumIS(this, saveToCameraCheckBox.isChecked());
		AppSettings.setHideProjectNameIS(this, hideProjectCheckBox.isChecked());
		AppSettings.setTimestampIS(this, timestampCheckBox.isChecked());
		AppSettings.setDeviceTutorial(this, ToolType.INSPECTION_SCOPE, tutorialCheckBox.isChecked());
	}

	@Override
	protected void onResume() {
		super.onResume();
		saveToCameraCheckBox.setChecked(AppSettings.isSaveToPhotoAlbumIS(this));
		hideProjectCheckBox.setChecked(AppSettings.isHideProjectNameIS(this));
		timestampCheckBox.setChecked(AppSettings.isTimestampIS(this));
		tutorialCheckBox.setChecked(AppSettings.isDeviceTutorial(this, ToolType.INSPECTION_SCOPE));
		updateModeText();
	}

	public void refreshBasicModeVisibility() {
		applyBasicModeVisibility();
	}
}

/*
 * Settings screen for the laser pointer with two checkboxes, auto-off after one minute and the
 * device tutorial. Both are loaded from AppSettings in onResume and saved in onPause.
 */
package com.vallalor.tti.tools.laserpointer;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class LaserPointerSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {

	private CheckBox autoOffCheckBox, tutorialCheckBox;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_manual:
			modeClickListener.onClick(v);
			break;
		case R.id.settings_back:
			// Back closes the screen with finish; onPause still runs and saves both checkboxes.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laserpointer_settings);
		autoOffCheckBox = (CheckBox) findViewById(R.id.lp_settings_auto_off);
		tutorialCheckBox = (CheckBox) findViewById(R.id.lp_settings_tutorial);
		((TextView) findViewById(R.id.settings_header))
				.setText(R.string.laser_pointer);
		// This checks getModeLP, the laser pointer mode, and not the shared getMode.
		if (AppSettings.getModeLP(this) == AppSettings.OperatingMode.BASIC) {
			findViewById(R.id.text_beep_level_layout).setVisibility(View.GONE);
			findViewById(R.id.lp_settings_tutorial_layout).setVisibility(
					View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// LaserPointerActivity reads this value when the shutter opens with the timer bar at zero,
		// and uses it to set a 60-second timer.
		AppSettings.setAutoOff1Min(this, autoOffCheckBox.isChecked());
		AppSettings.setDeviceTutorial(this, ToolType.LASER_POINTER,
				tutorialCheckBox.isChecked());
	}

	@Override
	protected void onResume() {
		super.onResume();
		autoOffCheckBox.setChecked(AppSettings.isAutoOff1Min(this));
		tutorialCheckBox.setChecked(AppSettings.isDeviceTutorial(this,
				ToolType.LASER_POINTER));
	}
}

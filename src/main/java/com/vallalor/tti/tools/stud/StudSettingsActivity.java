/*
 * Shows the stud finder settings, which here are a single check box for whether the device
 * tutorial is shown, stored in AppSettings under the stud finder tool type. The box is loaded in
 * onResume and saved in onPause, so leaving the screen by any route keeps the edit.
 */
package com.vallalor.tti.tools.stud;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class StudSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {

    private CheckBox tutorialBox;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_manual:
                modeClickListener.onClick(v);
                break;
            case R.id.settings_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stud_settings);
        tutorialBox = (CheckBox) findViewById(R.id.sf_settings_tutorial);
        ((TextView) findViewById(R.id.settings_header)).setText(R.string.stud_finder);
        // This file checks the stud finder's mode only here in onCreate, so the tutorial row is
        // hidden or shown according to the mode stored when the screen is created.
        if (AppSettings.getModeST(this) == AppSettings.OperatingMode.BASIC) {
            findViewById(R.id.sf_settings_tutorial_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.setDeviceTutorial(this, ToolType.STUD_FINDER, tutorialBox.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        tutorialBox.setChecked(AppSettings.isDeviceTutorial(this, ToolType.STUD_FINDER));
    }
}

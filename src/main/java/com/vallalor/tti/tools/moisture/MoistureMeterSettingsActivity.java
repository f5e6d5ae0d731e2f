/*
 * Lets the user view and change the moisture meter options stored in AppSettings: save to photo
 * album, hide project name, timestamp, and whether the device tutorial is shown. Each onResume
 * copies the stored values into the four check boxes, and each onPause writes the box states back,
 * so an edit is saved whenever the screen leaves the foreground rather than on a button press.
 * When the moisture meter's stored mode is BASIC, the four option rows are hidden.
 */
package com.vallalor.tti.tools.moisture;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class MoistureMeterSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {

    private CheckBox saveToCameraBox;
    private CheckBox hideProjectBox;
    private CheckBox timestampBox;
    private CheckBox tutorialBox;


    /**
     * One visibility value is computed for all four rows: GONE in BASIC mode and VISIBLE in any
     * other mode, so the rows always show or hide together.
     */
    private void updateLayoutVisibility() {
        int visibility = (AppSettings.getModeMM(this) == AppSettings.OperatingMode.BASIC) ? View.GONE : View.VISIBLE;
        findViewById(R.id.mm_settings_saveToCamera_layout).setVisibility(visibility);
        findViewById(R.id.mm_settings_hideProject_layout).setVisibility(visibility);
        findViewById(R.id.mm_settings_timestamp_layout).setVisibility(visibility);
        findViewById(R.id.mm_settings_tutorial_layout).setVisibility(visibility);
    }

    /**
     * This must run after setContentView, because every lookup resolves against that layout. The
     * box fields stay null until it runs, and onPause and onResume depend on them.
     */
    void initViews() {
        saveToCameraBox = (CheckBox) findViewById(R.id.mm_settings_saveToCamera);
        bindStorageCheckBox(saveToCameraBox, "saveToPhotoAlbumMM");

        hideProjectBox = (CheckBox) findViewById(R.id.mm_settings_hideProject);
        timestampBox = (CheckBox) findViewById(R.id.mm_settings_timestamp);
        tutorialBox = (CheckBox) findViewById(R.id.mm_settings_tutorial);
        ((TextView) findViewById(R.id.settings_header)).setText(R.string.moisture_meter);

        updateLayoutVisibility();
    }

    @Override
    public void onClick(View v) {
        // rl_manual is passed on to the inherited mode listener and settings_back leaves the
        // screen; any other id is ignored.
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
        setContentView(R.layout.activity_moisturemeter_settings);
        initViews();

        initModeView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.setSaveToPhotoAlbumMM(this, saveToCameraBox.isChecked());
        AppSettings.setHideProjectNameMM(this, hideProjectBox.isChecked());
        AppSettings.setTimestampMM(this, timestampBox.isChecked());
        AppSettings.setDeviceTutorial(this, ToolType.MOISTURE_METER, tutorialBox.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        saveToCameraBox.setChecked(AppSettings.isSaveToPhotoAlbumMM(this));
        hideProjectBox.setChecked(AppSettings.isHideProjectNameMM(this));
        timestampBox.setChecked(AppSettings.isTimestampMM(this));
        tutorialBox.setChecked(AppSettings.isDeviceTutorial(this, ToolType.MOISTURE_METER));
        updateModeText();
    }

    /**
     * Re-reads the stored mode and re-applies row visibility, the same check that initViews runs
     * once at creation.
     */
    public void refreshLayoutVisibility() {
        updateLayoutVisibility();
    }
}

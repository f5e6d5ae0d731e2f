/*
 * Settings screen for the LDM tool. onResume loads the unit of measure and four checkbox flags
 * from AppSettings into the views, and onPause writes the checkbox states back, so checkbox edits
 * are stored only when the screen pauses. The unit works differently: tapping its label opens a
 * context menu, and onContextItemSelected stores the choice at once. In BASIC operating mode the
 * four checkbox rows are hidden. Mode switching goes to the base class's listener and mode
 * helpers.
 */
package com.vallalor.tti.tools.ldm;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

public class LDMSettingsActivity extends SettingsBaseActivity implements View.OnClickListener {
    private TextView unitsOfMeasureView;
    private CheckBox saveToCameraBox;
    private CheckBox hideProjectBox;
    private CheckBox timestampBox;
    private CheckBox tutorialBox;

    /** Basic mode hides the advanced LDM settings. */
    private void applyBasicModeVisibility() {
        // GONE rather than INVISIBLE, so hidden rows take no space in the layout; any mode other
        // than BASIC shows them.
        int visibility = AppSettings.getModeLDM(this) == AppSettings.OperatingMode.BASIC
                ? View.GONE : View.VISIBLE;
        findViewById(R.id.ldm_settings_saveToCamera_layout).setVisibility(visibility);
        findViewById(R.id.ldm_settings_hideProject_layout).setVisibility(visibility);
        findViewById(R.id.ldm_settings_timestamp_layout).setVisibility(visibility);
        findViewById(R.id.ldm_settings_tutorial_layout).setVisibility(visibility);
    }

    /** Re-applies the visibility of the mode-dependent settings. */
    public void refreshVisibility() { applyBasicModeVisibility(); }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A plain tap calls performLongClick, which opens the context menu registered in onCreate,
        // so one tap brings up the metric/imperial choice.
        if (id == R.id.ldm_settings_unitsOfMeasure) {
            view.performLongClick();
        } else if (id == R.id.rl_manual) {
            // Taps on the mode row go to the base class's modeClickListener.
            modeClickListener.onClick(view);
        } else if(id == R.id.settings_back) {
            onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_measure_metric:
            case R.id.menu_measure_imperial:
                unitsOfMeasureView.setText(item.getTitle().toString());
                // The stored unit comes from the label just set. Only a title equal to the
                // imperial string gives IMPERIAL; any other title, including the metric item,
                // stores METRIC.
                if(unitsOfMeasureView.getText().equals(getString(R.string.imperial))) {
                    AppSettings.setUnitOfMeasureLDM(this, AppSettings.UnitOfMeasure.IMPERIAL);
                } else {
                    AppSettings.setUnitOfMeasureLDM(this, AppSettings.UnitOfMeasure.METRIC);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ldm_settings);

        unitsOfMeasureView = findViewById(R.id.ldm_settings_unitsOfMeasure);
        unitsOfMeasureView.setOnClickListener(this);

        saveToCameraBox = findViewById(R.id.ldm_settings_saveToCamera);
        // Only this box goes through bindStorageCheckBox; the other three are plain lookups whose
        // state is handled only by onResume and onPause.
        bindStorageCheckBox(saveToCameraBox, "saveToPhotoAlbumLDM");
        hideProjectBox = findViewById(R.id.ldm_settings_hideProject);
        timestampBox = findViewById(R.id.ldm_settings_timestamp);
        tutorialBox = findViewById(R.id.ldm_settings_tutorial);
        TextView header = findViewById(R.id.settings_header);
        header.setText(getResources().getString(R.string.laser_distance_measure));

        // This must run after unitsOfMeasureView is found; without it, the performLongClick in
        // onClick would open no menu.
        registerForContextMenu(unitsOfMeasureView);

        // This runs after setContentView, because it looks up the row layouts by id.
        applyBasicModeVisibility();
        initModeView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();

        int id = view.getId();
        // The menu is inflated only for the units label; other views get only what the superclass
        // adds.
        if (id == R.id.ldm_settings_unitsOfMeasure) {
            inflater.inflate(R.menu.menu_measure, menu);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Save any important settings from mode before pausing */
        AppSettings.setSaveToPhotoAlbumLDM(this, saveToCameraBox.isChecked());
        AppSettings.setHideProjectNameLDM(this, hideProjectBox.isChecked());
        AppSettings.setTimestampLDM(this, timestampBox.isChecked());
        // The tutorial flag is stored per tool, keyed by ToolType.LDM, the same key that onResume
        // reads.
        AppSettings.setDeviceTutorial(this, ToolType.LDM, tutorialBox.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Values reload on every resume, so changes made while paused are shown; the checkbox
        // fields are already set because onCreate runs first.
        saveToCameraBox.setChecked(AppSettings.isSaveToPhotoAlbumLDM(this));
        hideProjectBox.setChecked(AppSettings.isHideProjectNameLDM(this));
        timestampBox.setChecked(AppSettings.isTimestampLDM(this));
        tutorialBox.setChecked(AppSettings.isDeviceTutorial(this, ToolType.LDM));
        // Only IMPERIAL and METRIC are handled; for any other value the label keeps its current
        // text.
        switch (AppSettings.getUnitOfMeasureLDM(this)) {
            case IMPERIAL:
                unitsOfMeasureView.setText(R.string.imperial);
                break;
            case METRIC:
                unitsOfMeasureView.setText(R.string.metric);
                break;
        }
        updateModeText();
    }
}

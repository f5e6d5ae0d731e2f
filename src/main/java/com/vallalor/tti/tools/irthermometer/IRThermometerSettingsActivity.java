/*
 * Settings screen for the IR thermometer tool. Checkbox options are restored from AppSettings in
 * onResume and written back in onPause, while unit and range changes are stored as soon as they
 * happen. The temperature unit is picked from a context menu on the unit label, and each pick
 * rebuilds both range seek bars in that unit through setupTemperatureRange. The two seek bars,
 * each with its own minus and plus buttons, map a progress offset to degrees and store the result
 * in Celsius. They keep the minimum no higher than the maximum by snapping the moved bar back to
 * the other. The operating mode decides which rows and whether the range controller are shown.
 */
package com.vallalor.tti.tools.irthermometer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.account.api.DialogHelper;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

/**
 * Relies on the settings base class for modeClickListener, initModeView and updateModeText; this
 * class handles taps on the unit label, the manual row and the back button.
 */
public class IRThermometerSettingsActivity extends SettingsBaseActivity implements OnClickListener {

    private TextView mTemperatureUnitTextView;
    private CheckBox mSaveToCameraCheckBox;
    private CheckBox mHideProjectCheckBox;
    private CheckBox mTimestamp;
    private CheckBox mTemperatureRangeCheckBox;
    private CheckBox mTutorialCheckBox;

    /**
     * Current range bounds in Celsius, matching what was last stored; each seek bar listener
     * compares its new value against the other bound.
     */
    private int minTemperature;
    private int maxTemperature;

    private AppCompatTextView temperatureRangeMinText;
    private AppCompatTextView temperatureRangeMaxText;
    /**
     * mSeekBarMinMax drives the minimum bound and mSeekBarMaxMin the maximum; both are looked up
     * again on every setupTemperatureRange call.
     */
    private SeekBar mSeekBarMinMax;
    private SeekBar mSeekBarMaxMin;

    /**
     * Wired to the range checkbox, so it also fires when onResume restores a stored state that
     * differs from the current one.
     */
    private final OnCheckedChangeListener mRangeLister = (buttonView, isChecked) -> onRangeToggled(buttonView, isChecked);

    /**
     * The minus and plus buttons in both seek bar layouts share the same ids, so each bar gets its
     * own listener that nudges only that bar by one degree; ProgressBar clamps to 0..max, so minus
     * at 0 changes nothing.
     */
    private final OnClickListener mOnClickListenerMinSeekBar = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.seekbar_range_left_minus:
                    mSeekBarMinMax.incrementProgressBy(-1);
                    break;
                case R.id.seekbar_range_right_plus:
                    mSeekBarMinMax.incrementProgressBy(1);
                    break;
            }
        }
    };

    private final OnClickListener mOnClickListenerMaxSeekBar = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.seekbar_range_left_minus:
                    mSeekBarMaxMin.incrementProgressBy(-1);
                    break;
                case R.id.seekbar_range_right_plus:
                    mSeekBarMaxMin.incrementProgressBy(1);
                    break;
            }
        }
    };

    /**
     * Both change listeners ignore fromUser, so they react alike to touch, the buttons and
     * setProgress calls made in code.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekChangeListenerMinSeekBar = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onMinTemperatureChanged(progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private final SeekBar.OnSeekBarChangeListener mOnSeekChangeListenerMaxSeekBar = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onMaxTemperatureChanged(progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Any mode other than BASIC shows the five option rows; the controller then gets its own
     * stricter check.
     */
    private void updateSettingsVisibility() {
        int newVisibility = View.VISIBLE;
        if (AppSettings.getModeIR(this) == AppSettings.OperatingMode.BASIC) {
            newVisibility = View.GONE;
        }
        findViewById(R.id.ir_settings_saveToCamera_layout).setVisibility(newVisibility);
        findViewById(R.id.ir_settings_hideProject_layout).setVisibility(newVisibility);
        findViewById(R.id.ir_settings_timestamp_layout).setVisibility(newVisibility);
        findViewById(R.id.ir_settings_temperature_range_layout).setVisibility(newVisibility);
        findViewById(R.id.ir_settings_tutorial_layout).setVisibility(newVisibility);
        updateTemperatureControllerVisibility();
    }

    private void updateTemperatureControllerVisibility() {
        // The controller needs both the range option on and FULL_FEATURE mode, so in any other
        // non-BASIC mode the rows show while the controller stays hidden.
        if (mTemperatureRangeCheckBox.isChecked() && (AppSettings.getModeIR(this) == AppSettings.OperatingMode.FULL_FEATURE)) {
            findViewById(R.id.ir_settings_temparature_controler_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ir_settings_temparature_controler_layout).setVisibility(View.GONE);
        }
    }

    private void onMaxTemperatureChanged(int progress) {
        int range = progress;
        // Seek bar progress 0 stands for -30 C or -22 F; the stored value is always Celsius
        switch (AppSettings.getTemperatureTypeIR(this)) {
            case CELSIUS:
                // For example, progress 50 becomes 20 C, which is both shown and stored.
                range -= 30;
                temperatureRangeMaxText.setText(getString(R.string.maximum_range_camil) + " [" + range + " C]");
                break;
            case FAHRENHEIT:
                range -= 22;
                temperatureRangeMaxText.setText(getString(R.string.maximum_range_camil) + " [" + range + " F]");
                // The label keeps the Fahrenheit figure, but the stored value is the conversion
                // cast to int, dropping any fraction toward zero.
                range = (int)AppUtilities.fahrenheitToCelsius(range);
                break;
        }

        maxTemperature = range;
        AppSettings.setTemperatureRangeMaxValue(getApplicationContext(), maxTemperature);

        // When max falls below min, a warning is shown unless a dialog is already up, and the max
        // bar moves to the min bar's position; that setProgress re-enters this method, which then
        // stores max equal to min. E.g. min at 20 C and max dragged to 10 C: 10 is stored, then
        // the bar jumps to progress 50 and 20 is stored.
        if (maxTemperature < minTemperature) {
            if (!DialogHelper.isDialogShowing()) {
                DialogHelper.showDialog(this,
                        getString(R.string.max_min_temperature_range_),
                        getString(android.R.string.ok), null, null);
            }
            mSeekBarMaxMin.setProgress(mSeekBarMinMax.getProgress());
        }
    }

    private void onMinTemperatureChanged(int progress) {
        int range = progress;
        // Seek bar progress 0 stands for -30 C or -22 F; the stored value is always Celsius
        switch (AppSettings.getTemperatureTypeIR(this)) {
            case CELSIUS:
                range -= 30;
                temperatureRangeMinText.setText(getString(R.string.minimum_range_camil) + " [" + range + " C]");
                break;
            case FAHRENHEIT:
                range -= 22;
                temperatureRangeMinText.setText(getString(R.string.minimum_range_camil) + " [" + range + " F]");
                range = (int)AppUtilities.fahrenheitToCelsius(range);
                break;
        }

        minTemperature = range;
        AppSettings.setTemperatureRangeMinValue(getApplicationContext(), minTemperature);

        // This check works the same way as the one in onMaxTemperatureChanged. Both bars share one
        // unit and scale, so copying progress copies the temperature, and the re-entered call
        // stores min equal to max.
        if (minTemperature > maxTemperature) {
            if (!DialogHelper.isDialogShowing()) {
                DialogHelper.showDialog(this,
                        getString(R.string.min_max_temperature_range_),
                        getString(android.R.string.ok), null, null);
            }
            mSeekBarMinMax.setProgress(mSeekBarMaxMin.getProgress());
        }
    }

    /**
     * Persists the option at once rather than waiting for onPause.
     */
    private void onRangeToggled(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setTemperatureRange(getApplicationContext(), isChecked);

        if (isChecked) {
            findViewById(R.id.ir_settings_temparature_controler_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ir_settings_temparature_controler_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ir_settings_temperature:
                // The label is registered for a context menu in onCreate, so a simulated long
                // click opens the unit menu on a plain tap.
                v.performLongClick();
                break;
            case R.id.rl_manual:
                // The manual row is handled by the base class's mode listener.
                modeClickListener.onClick(v);
                break;
            case R.id.settings_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_temperature_celcius:
            case R.id.menu_temperature_fahrenheit:
                // The unit is read back from the label text just set: only an exact match with the
                // fahrenheit string selects Fahrenheit, anything else Celsius.
                mTemperatureUnitTextView.setText(item.getTitle().toString());

                if (mTemperatureUnitTextView.getText().equals(getString(R.string.fahrenheit))) {
                    AppSettings.setTemperatureTypeIR(this, AppSettings.TemperatureType.FAHRENHEIT);
                } else {
                    AppSettings.setTemperatureTypeIR(this, AppSettings.TemperatureType.CELSIUS);
                }

                // Stored bounds are Celsius, so rebuilding the bars re-expresses them in the new
                // unit, e.g. a stored 0 C puts the Celsius bar at progress 30.
                setupTemperatureRange();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_settings);
        // Views must be bound before updateSettingsVisibility reads the range checkbox and
        // setupTemperatureRange writes the unit label; the checkboxes still hold layout defaults
        // here, which onResume replaces.
        mTemperatureUnitTextView = findViewById(R.id.ir_settings_temperature);
        mTemperatureUnitTextView.setOnClickListener(this);
        mSaveToCameraCheckBox = findViewById(R.id.ir_settings_saveToCamera);
        bindStorageCheckBox(mSaveToCameraCheckBox, "saveToPhotoAlbumIR");
        mHideProjectCheckBox = findViewById(R.id.ir_settings_hideProject);
        mTimestamp = findViewById(R.id.ir_settings_timestamp);
        mTemperatureUnitTextView.setOnClickListener(this);
        mTemperatureRangeCheckBox = findViewById(R.id.ir_settings_temperature_range);
        mTemperatureRangeCheckBox.setOnCheckedChangeListener(mRangeLister);
        mTutorialCheckBox = findViewById(R.id.ir_settings_tutorial);
        TextView textView = findViewById(R.id.settings_header);
        textView.setText(R.string.ir_thermometer);
        // Registering gives the label a long-click context menu, which onClick triggers and
        // onCreateContextMenu fills.
        registerForContextMenu(mTemperatureUnitTextView);
        updateSettingsVisibility();
        setupTemperatureRange();
        initModeView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Only the unit label gets its own menu; other views get whatever the superclass adds.
        switch (v.getId()) {
            case R.id.ir_settings_temperature:
                inflater.inflate(R.menu.menu_temperature, menu);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The checkbox options are saved here, so leaving the screen commits them; the range flag
        // is also saved earlier by onRangeToggled.
        AppSettings.setSaveToPhotoAlbumIR(this, mSaveToCameraCheckBox.isChecked());
        AppSettings.setHideProjectNameIR(this, mHideProjectCheckBox.isChecked());
        AppSettings.setTimestampIR(this, mTimestamp.isChecked());
        AppSettings.setTemperatureRange(this, mTemperatureRangeCheckBox.isChecked());
        AppSettings.setDeviceTutorial(this, ToolType.IR_THERMOMETER, mTutorialCheckBox.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSaveToCameraCheckBox.setChecked(AppSettings.isSaveToPhotoAlbumIR(this));
        mHideProjectCheckBox.setChecked(AppSettings.isHideProjectNameIR(this));
        mTimestamp.setChecked(AppSettings.isTimestampIR(this));
        // If the stored range flag differs from the current state, the range listener fires here
        // and saves it again.
        mTemperatureRangeCheckBox.setChecked(AppSettings.isTemperatureRange(this));
        mTutorialCheckBox.setChecked(AppSettings.isDeviceTutorial(this, ToolType.IR_THERMOMETER));
        updateModeText();
        // This call runs after the checkbox restore and applies the mode, which may have changed on
        // another screen, to the rows and to the range controller (the check onRangeToggled skips).
        updateSettingsVisibility();
    }

    /**
     * Runs from onCreate and after every unit change; listeners are detached first so that
     * resetting to 0 and changing max store nothing.
     */
    protected void setupTemperatureRange() {
        temperatureRangeMinText = findViewById(R.id.ir_settings_temp_min);
        temperatureRangeMaxText = findViewById(R.id.ir_settings_temp_max);

        View temperatureRangeMinSeekBar = findViewById(R.id.ir_settings_min_temp_seekbar_layout);
        View temperatureRangeMaxSeekBar = findViewById(R.id.ir_settings_max_temp_seekbar_layout);

        temperatureRangeMinSeekBar.findViewById(R.id.seekbar_range_left_minus).setOnClickListener(mOnClickListenerMinSeekBar);
        temperatureRangeMinSeekBar.findViewById(R.id.seekbar_range_right_plus).setOnClickListener(mOnClickListenerMinSeekBar);
        mSeekBarMinMax = temperatureRangeMinSeekBar.findViewById(R.id.seekbar_range_seekbar);

        temperatureRangeMaxSeekBar.findViewById(R.id.seekbar_range_left_minus).setOnClickListener(mOnClickListenerMaxSeekBar);
        temperatureRangeMaxSeekBar.findViewById(R.id.seekbar_range_right_plus).setOnClickListener(mOnClickListenerMaxSeekBar);
        mSeekBarMaxMin = temperatureRangeMaxSeekBar.findViewById(R.id.seekbar_range_seekbar);

        // Stored Celsius bounds go into the fields before the bars move, so each listener compares
        // against the other stored bound rather than a stale one.
        int tempMin = AppSettings.getTemperatureRangeMinValue(this);
        int tempMax =  AppSettings.getTemperatureRangeMaxValue(this);
        minTemperature = tempMin;
        maxTemperature = tempMax;

        mSeekBarMinMax.setOnSeekBarChangeListener(null);
        mSeekBarMaxMin.setOnSeekBarChangeListener(null);

        // Both bars start at 0, the position the -30 C / -22 F labels below show, before the
        // listeners are attached. setProgress only notifies the listener when the value actually
        // changes, so any other target updates its label.
        mSeekBarMinMax.setProgress(0);
        mSeekBarMaxMin.setProgress(0);

        switch (AppSettings.getTemperatureTypeIR(this)) {
            case CELSIUS:
                mTemperatureUnitTextView.setText(R.string.celsius);
                temperatureRangeMinText.setText(getString(R.string.minimum_range_camil) + " [-30 C]");
                temperatureRangeMaxText.setText(getString(R.string.maximum_range_camil) + " [-30 C]");
                // 380 steps span -30 to 350 C at one degree per step.
                mSeekBarMinMax.setMax(380);
                mSeekBarMaxMin.setMax(380);
                mSeekBarMinMax.setOnSeekBarChangeListener(mOnSeekChangeListenerMinSeekBar);
                mSeekBarMaxMin.setOnSeekBarChangeListener(mOnSeekChangeListenerMaxSeekBar);
                // Offset by 30 to turn Celsius into progress, e.g. a stored 25 C becomes 55; with
                // listeners attached this stores the value again and refreshes the label.
                mSeekBarMinMax.setProgress(tempMin + 30);
                mSeekBarMaxMin.setProgress(tempMax + 30);
                break;
            case FAHRENHEIT:
                mTemperatureUnitTextView.setText(R.string.fahrenheit);
                temperatureRangeMinText.setText(getString(R.string.minimum_range_camil) + " [-22 F]");
                temperatureRangeMaxText.setText(getString(R.string.maximum_range_camil) + " [-22 F]");
                // 684 steps span -22 to 662 F at one degree per step, the same span as the Celsius
                // scale.
                mSeekBarMinMax.setMax(684);
                mSeekBarMaxMin.setMax(684);
                mSeekBarMinMax.setOnSeekBarChangeListener(mOnSeekChangeListenerMinSeekBar);
                mSeekBarMaxMin.setOnSeekBarChangeListener(mOnSeekChangeListenerMaxSeekBar);
                // The Fahrenheit value is cast to int before the 22 offset, and the listener
                // converts back and casts again when storing.
                mSeekBarMinMax.setProgress((int)AppUtilities.celsiusToFahrenheit(tempMin) + 22);
                mSeekBarMaxMin.setProgress((int)AppUtilities.celsiusToFahrenheit(tempMax) + 22);
                break;
        }
    }

    /**
     * Public entry point that reapplies the mode-based visibility outside this activity's own
     * lifecycle callbacks.
     */
    public void refreshSettingsVisibility() {
        updateSettingsVisibility();
    }

}

/*
 * Shows and edits the app's stored preferences. onCreate binds the views and routes every click,
 * check change and context menu back to this activity, and most handlers write their value
 * straight into AppSettings. onResume reads the stored values back into the labels and checkboxes
 * each time the screen comes to the front. The audio source spinner is written only in onPause.
 * Temperature, units and mode are chosen through context menus opened by a plain click, and the
 * logout row goes through LoginActivity and closes this screen when it returns successfully.
 */
package com.vallalor.tti.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.market.MarketStorage;
import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.tools.moisture.MaterialActivity;
import com.vallalor.tti.user.LoginActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView temperatureText;
    private TextView unitsText;
    private CheckBox saveToCameraBox;
    private CheckBox hideProjectBox;
    private CheckBox timestampBox;
    private CheckBox tutorialBox;
    private TextView feedbackText;
    private TextView logoutText;
    private TextView modeText;
    private Spinner audioSourceSpinner;

    /**
     * Resets the login-skip flag and the skipped product ids together; it is called only after
     * LoginActivity returns RESULT_OK for request 2000.
     */
    private void clearSession() {
        AppSettings.setLoginSkip(this, false);
        AppSettings.clearSkippedProductIds(this);
    }

    /**
     * Prefers the market's privacy policy link and opens it as a PDF in the browser; when the
     * market gives null or an empty string, it falls back to the URL in the app's string
     * resources. The method is static and needs only an Activity.
     */
    public static void openPrivacyPolicy(Activity activity) {
        String policyLink = MarketStorage.loadMarket(activity).getPrivacyPolicyLink();
        if (TextUtils.isEmpty(policyLink)) {
            AppUtilities.openUrl(activity, activity.getString(R.string.privacy_policy_link));
        } else {
            SettingsBaseActivity.openPdfInBrowser(activity, policyLink);
        }
    }

    /**
     * Same fallback rule as openPrivacyPolicy, using the market's terms link and the bundled terms
     * URL.
     */
    public static void openTermsAndConditions(Activity activity) {
        String termsLink = MarketStorage.loadMarket(activity).getTermsLink();
        if (TextUtils.isEmpty(termsLink)) {
            AppUtilities.openUrl(activity, activity.getString(R.string.terms_and_conditions_link));
        } else {
            SettingsBaseActivity.openPdfInBrowser(activity, termsLink);
        }
    }

    // -- Permissions

    private Unit onStoragePermissionGranted() {
        // Runs as the permission-granted callback, so the save-to-album flag is stored only after
        // storage access is granted. It reads the box again rather than assuming true, and returns
        // Unit to fit PermissionHelper's callback type.
        AppSettings.setSaveToPhotoAlbum(this, saveToCameraBox.isChecked());
        return Unit.INSTANCE;
    }

    // -- Audio source methods

    private void setupAudioSourceSpinner() {
        ArrayAdapter<AudioSource> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_layout);
        List<AudioSource> audioSourceList = new ArrayList<>(Arrays.asList(AudioSource.values()));

        // UNPROCESSED is dropped below Android N (API 24), so older devices can never select or
        // store it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // remove not actual values for this api version
            audioSourceList.remove(AudioSource.UNPROCESSED);
        }
        arrayAdapter.addAll(audioSourceList);
        audioSourceSpinner.setAdapter(arrayAdapter);

        int savedSource = AppSettings.getRecordingAudioSource(this);
        // Comparing the int with the Integer field unboxes it, so this is a value comparison. The
        // ids are distinct, so at most one position matches. If the stored id is absent (for
        // example UNPROCESSED restored on an older API), the spinner keeps its default first item,
        // AUTO.
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            if (savedSource == (arrayAdapter.getItem(i)).sourceId) {
                audioSourceSpinner.setSelection(i);
            }
        }
    }

    /**
     * Called from onPause, so the choice is persisted when the screen leaves the foreground rather
     * than on each selection. getSelectedItem returns an AudioSource placed by
     * setupAudioSourceSpinner.
     */
    private void saveAudioSource() {
        AudioSource selectedSource = (AudioSource) audioSourceSpinner.getSelectedItem();
        AppSettings.setRecordingAudioSource(this, selectedSource.sourceId);
    }

    /**
     * Spinner entries that pair a shown label (the enum name, through ArrayAdapter's toString)
     * with the id stored in AppSettings. AUTO uses -1, which is not one of MediaRecorder's source
     * constants.
     */
    enum AudioSource {
        AUTO(-1),
        DEFAULT(MediaRecorder.AudioSource.DEFAULT),
        MIC(MediaRecorder.AudioSource.MIC),
        VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION),
        UNPROCESSED(MediaRecorder.AudioSource.UNPROCESSED);

        public Integer sourceId;

        AudioSource(Integer sourceId) {
            this.sourceId = sourceId;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the LoginActivity started with request 2000 is handled
        // here; the region picker's 2342 result and all others pass straight to super.
        if (resultCode == Activity.RESULT_OK && requestCode == 2000) {
            clearSession();
            // The label is refreshed with the email from UserStorage before finish closes the
            // screen.
            logoutText.setText(getString(R.string.logout) + " (" + UserStorage.loadUser(this).getEmail() + ")");
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each case writes the box's current state to AppSettings at once. These cases also run
        // when onResume's setChecked changes a box's state.
        switch (compoundButton.getId()) {
            case R.id.settings_hideProject:
                AppSettings.setHideProjectName(this, hideProjectBox.isChecked());
                break;
            case R.id.settings_saveToCamera:
                // Turning save-to-album on waits for storage permission, and the value is stored
                // in onStoragePermissionGranted. Turning it off needs no permission and is stored
                // directly.
                if (isChecked) {
                    PermissionHelper.requestPermission(this, PermissionType.STORAGE, this::onStoragePermissionGranted);
                } else {
                    AppSettings.setSaveToPhotoAlbum(this, saveToCameraBox.isChecked());
                }
                break;
            case R.id.settings_timestamp:
                AppSettings.setTimestamp(this, timestampBox.isChecked());
                break;
            case R.id.settings_tutorial:
                AppSettings.setTutorial(this, tutorialBox.isChecked());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_back:
                finish();
                break;
            case R.id.settings_temperature:
            case R.id.settings_unitsOfMeasure:
            case R.id.settings_mode:
                // These three rows have context menus registered in onCreate, so a plain click
                // triggers the long click that opens the menu built in onCreateContextMenu.
                view.performLongClick();
                break;
            case R.id.settings_feedback:
                AppUtilities.showFeedbackDialog(this, false);
                break;
            case R.id.rl_privacy_policy:
                openPrivacyPolicy(this);
                break;
            case R.id.rl_terms_and_cond:
                openTermsAndConditions(this);
                break;
            case R.id.settings_logout:
                // Request code 2000 ties this launch to the handling in onActivityResult.
                startActivityForResult(new Intent(this, LoginActivity.class), 2000);
                break;
            case R.id.rl_region:
                Intent intent = new Intent(this, MaterialActivity.class);
                intent.putExtra("listItemKey", MaterialActivity.MaterialType.REGION);
                // MaterialActivity gets the REGION list type under the listItemKey extra, and the
                // slide-up animation replaces the default transition.
                startActivityForResult(intent, 2342);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_temperature_celcius:
            case R.id.menu_temperature_fahrenheit:
                // The label is set from the chosen item's title and then compared with a string
                // resource to pick the enum, so the stored value depends on the menu titles
                // matching those resources. For example, the item titled like R.string.fahrenheit
                // stores FAHRENHEIT, and any other title stores CELSIUS.
                this.temperatureText.setText(menuItem.getTitle().toString());
                if (this.temperatureText.getText().equals(getString(R.string.fahrenheit))) {
                    AppSettings.setTemperatureType(this, AppSettings.TemperatureType.FAHRENHEIT);
                } else {
                    AppSettings.setTemperatureType(this, AppSettings.TemperatureType.CELSIUS);
                }
                return true;
            case R.id.menu_measure_imperial:
            case R.id.menu_measure_metric:
                // Same title comparison: only the imperial string gives IMPERIAL, and any other
                // title stores METRIC.
                this.unitsText.setText(menuItem.getTitle().toString());
                if (this.unitsText.getText().equals(getString(R.string.imperial))) {
                    AppSettings.setUnitOfMeasure(this, AppSettings.UnitOfMeasure.IMPERIAL);
                } else {
                    AppSettings.setUnitOfMeasure(this, AppSettings.UnitOfMeasure.METRIC);
                }
                return true;
            case R.id.menu_mode_basic:
            case R.id.menu_mode_full:
                // Only the basic string gives BASIC; any other title stores FULL_FEATURE.
                this.modeText.setText(menuItem.getTitle().toString());
                if (this.modeText.getText().equals(getString(R.string.basic))) {
                    AppSettings.setMode(this, AppSettings.OperatingMode.BASIC);
                } else {
                    AppSettings.setMode(this, AppSettings.OperatingMode.FULL_FEATURE);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        this.temperatureText = findViewById(R.id.settings_temperature);
        this.unitsText = findViewById(R.id.settings_unitsOfMeasure);
        this.saveToCameraBox = findViewById(R.id.settings_saveToCamera);
        this.hideProjectBox = findViewById(R.id.settings_hideProject);
        this.timestampBox = findViewById(R.id.settings_timestamp);
        this.modeText = findViewById(R.id.settings_mode);
        this.tutorialBox = findViewById(R.id.settings_tutorial);
        this.feedbackText = findViewById(R.id.settings_feedback);
        this.logoutText = findViewById(R.id.settings_logout);
        this.audioSourceSpinner = findViewById(R.id.audioSourceSpinner);
        LinearLayout llTermsAndConditions = findViewById(R.id.rl_terms_and_cond);
        LinearLayout llPrivacyPolicy = findViewById(R.id.rl_privacy_policy);
        LinearLayout llRegion = findViewById(R.id.rl_region);
        findViewById(R.id.settings_back).setOnClickListener(this);
        TextView headerTv = findViewById(R.id.settings_header);
        headerTv.setText(R.string.application_settings);
        this.temperatureText.setOnClickListener(this);
        this.unitsText.setOnClickListener(this);
        this.modeText.setOnClickListener(this);
        this.saveToCameraBox.setOnCheckedChangeListener(this);
        this.hideProjectBox.setOnCheckedChangeListener(this);
        this.timestampBox.setOnCheckedChangeListener(this);
        this.tutorialBox.setOnCheckedChangeListener(this);
        this.feedbackText.setOnClickListener(this);
        this.logoutText.setOnClickListener(this);
        llTermsAndConditions.setOnClickListener(this);
        llPrivacyPolicy.setOnClickListener(this);
        llRegion.setOnClickListener(this);
        // Registering these views lets the long clicks fired from onClick open a context menu.
        registerForContextMenu(this.temperatureText);
        registerForContextMenu(this.unitsText);
        registerForContextMenu(this.modeText);
        // Needs audioSourceSpinner bound above, since it sets the adapter and the selection on it.
        setupAudioSourceSpinner();

        TextView versionTv = findViewById(R.id.settings_version);
        versionTv.setText(AppUtilities.getAppVersionName(this));
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        MenuInflater menuInflater = getMenuInflater();
        // Picks the menu resource by the view the menu is opened for; any other view gets no
        // items.
        switch (view.getId()) {
            case R.id.settings_mode:
                menuInflater.inflate(R.menu.menu_mode, contextMenu);
                return;
            case R.id.settings_temperature:
                menuInflater.inflate(R.menu.menu_temperature, contextMenu);
                return;
            case R.id.settings_unitsOfMeasure:
                menuInflater.inflate(R.menu.menu_measure, contextMenu);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause, so the selection is stored on every exit from the screen,
        // including finish from the back row or after logout.
        saveAudioSource();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values are reloaded on every resume, not only in onCreate, so the labels show what is
        // stored whenever the screen returns. A type value not named in a switch leaves that label
        // unchanged.
        switch (AppSettings.getTemperatureType(this)) {
            case CELSIUS:
                this.temperatureText.setText(R.string.celsius);
                break;
            case FAHRENHEIT:
                this.temperatureText.setText(R.string.fahrenheit);
                break;
        }
        switch (AppSettings.getUnitOfMeasure(this)) {
            case IMPERIAL:
                this.unitsText.setText(R.string.imperial);
                break;
            case METRIC:
                this.unitsText.setText(R.string.metric);
                break;
        }
        switch (AppSettings.getMode(this)) {
            case BASIC:
                this.modeText.setText(R.string.basic);
                break;
            case FULL_FEATURE:
                this.modeText.setText(R.string.full_feature);
                break;
        }
        // The listeners are already attached, so any box whose state changes here runs
        // onCheckedChanged. A save-to-album box being turned on therefore goes through the
        // permission request.
        this.saveToCameraBox.setChecked(AppSettings.isSaveToPhotoAlbum(this));
        this.hideProjectBox.setChecked(AppSettings.isHideProjectName(this));
        this.timestampBox.setChecked(AppSettings.isTimestamp(this));
        this.tutorialBox.setChecked(AppSettings.isTutorial(this));
    }
}

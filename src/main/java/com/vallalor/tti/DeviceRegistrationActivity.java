/*
 * Shows a registration prompt for one tool, chosen by the header, position and machine id in the
 * launching intent's extras. Activating first sends a user who has neither skipped login nor
 * stored a user id to LoginActivity. Its result comes back through onActivityResult, which either
 * finishes as registered when the product is already stored or goes on to confirmActivation.
 * confirmActivation asks a logged-in user with no network whether to skip, then showThankYou
 * records the machine id as skipped and opens ThankYouActivity. An OK result from the thank-you
 * screen is passed back to the caller and this screen finishes.
 */
package com.vallalor.tti;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.toast.MessageHelper;
import com.vallalor.tti.user.LoginActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.NetworkUtil;
import com.obrenia.phoneworks.R;

public class DeviceRegistrationActivity extends SettingsBaseActivity {

    private AppCompatTextView headerText;
    private ImageView headerImage;
    /**
     * Needed only during onCreate: it is recycled right after the header drawable is read, so it
     * must not be used after that.
     */
    private TypedArray headerImages;
    /**
     * Launch extras kept from onCreate; showThankYou copies them into the thank-you intent, so the
     * header, position and machine id travel on.
     */
    private Bundle extras;
    /**
     * Device id of the tool; it selects the buy link, the video, the skipped-id entry and the sync
     * report.
     */
    private int machineId;
    private ImageView warningImage;

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout.
     */
    private void initViews() {
        headerText = findViewById(R.id.device_header);
        headerImage = findViewById(R.id.header_image);
        warningImage = findViewById(R.id.device_warning);

        View activate = findViewById(R.id.activate_device);
        activate.setOnClickListener(clickListener);
        findViewById(R.id.learn_more).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);
        View buyNow = findViewById(R.id.buy_now);
        buyNow.setOnClickListener(clickListener);
        // In a supported country the buy button is hidden and activate turns yellow; elsewhere buy
        // is shown and activate turns white.
        if(CountryUtil.isSupportedCountry(this)){
            buyNow.setVisibility(View.GONE);
            activate.setBackgroundColor(getResources().getColor(R.color.yellow));
        }else{
            buyNow.setVisibility(View.VISIBLE);
            activate.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * One listener serves all four buttons and switches on the clicked view's id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activate_device: {
                    // Login is required only when login was not skipped in settings and the stored
                    // user id is empty; with skip enabled the flow always goes straight to
                    // confirmation.
                    final boolean loginRequired = !AppSettings.isLoginSkip(DeviceRegistrationActivity.this)
                            && TextUtils.isEmpty(UserStorage.loadUser(DeviceRegistrationActivity.this).getUserId());
                    if (loginRequired) {
                        Intent loginIntent = new Intent();
                        loginIntent.setClass(DeviceRegistrationActivity.this, LoginActivity.class);
                        // request code of the login screen
                        startActivityForResult(loginIntent, 2000);
                    } else {
                        confirmActivation();
                    }
                    break;
                }
                case R.id.buy_now:
                    // The tool is resolved from machineId; a ToolType with no case here opens no
                    // link.
                    switch (ToolType.fromDeviceId(machineId)) {
                        case LASER_LEVEL: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_ll_link)); break;
                        case LASER_POINTER: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_lp_link)); break;
                        case MOISTURE_METER: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_mm_link)); break;
                        case IR_THERMOMETER: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_ir_link)); break;
                        case STUD_FINDER: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_sf_link)); break;
                        case LDM: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_ldm_link)); break;
                        case INSPECTION_SCOPE: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_is_link)); break;
                        case HEAD_PHONES: AppUtilities.openUrl(DeviceRegistrationActivity.this, getString(R.string.buy_now_hp_link)); break;
                        default: break;
                    }
                    break;
                case R.id.learn_more:
                    openVideo(DeviceRegistrationActivity.this, machineId);
                    break;
                case R.id.close:
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    private void showThankYou() {
        // The id is stored as its decimal string, which MenuActivity.openModeSelection checks, so
        // this tool is not offered registration again.
        AppSettings.addSkippedProductId(this, machineId + "");
        Intent thankYouIntent = new Intent(this, ThankYouActivity.class);
        // A copy of the launch extras plus the registered flag, so the thank-you screen gets the
        // same header, position and machine id.
        Bundle bundle = new Bundle(extras);
        bundle.putBoolean("bundle_isDeviceRegistered", true);
        thankYouIntent.putExtras(bundle);
        // request code of the thank-you screen
        startActivityForResult(thankYouIntent, 1000);
        // The sync report is sent only for a logged-in user with a network connection, after the
        // thank-you screen has been started.
        final boolean userNotLoggedIn = TextUtils.isEmpty(UserStorage.loadUser(DeviceRegistrationActivity.this).getUserId());
        if (!userNotLoggedIn && NetworkUtil.isNetworkAvailable(this)) {
            new ProjectSyncReporter(this, machineId).sendReport();
        }
    }

    /**
     * Yes handler of the no-connection dialog; the flow continues exactly as in the online case.
     */
    private void onSkipConfirmed(DialogInterface dialog, int which) {
        showThankYou();
    }

    /**
     * A logged-out user or a user with network goes straight to showThankYou; only an offline
     * logged-in user sees the dialog, where No just dismisses it and leaves this screen open.
     */
    private void confirmActivation(){
        final boolean userNotLoggedIn = TextUtils.isEmpty(UserStorage.loadUser(DeviceRegistrationActivity.this).getUserId());
        // a logged-in user without connection is asked whether to skip the online activation
        if (!userNotLoggedIn && !NetworkUtil.isNetworkAvailable(this)) {
            DialogInterface.OnClickListener onYesClick = (dialog, which) -> onSkipConfirmed(dialog, which);
            DialogInterface.OnClickListener onNoClick = (dialog, which) -> dialog.dismiss();
            MessageHelper.showAlertDialog(this, getString(R.string.no_internet),
                    getString(R.string.do_you_want_to_skip_the_activation) , getString(R.string.yes_caps),
                    getString(R.string.no_caps), onYesClick, onNoClick);
        } else {
            showThankYou();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so backing out of login or the thank-you
        // screen leaves this screen showing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    data.getExtras().getBoolean("bundle_isDeviceRegistered");
                    // The thank-you screen's intent is forwarded to the caller; MenuActivity
                    // continues to mode selection on this OK result.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case 2000:
                    // After login, if the product for this tool is already stored, this screen
                    // returns as registered with no video alert and skips activation. A missing
                    // machine id falls back to -1.
                    if (UserStorage.findProduct(this,
                            ToolType.fromDeviceId(getIntent().getIntExtra("bundle_machine_id", -1)).getDeviceId()) != null) {
                        // The login screen may return no intent, so one is created before the
                        // flags are added.
                        if (data == null) {
                            data = new Intent();
                        }
                        data.putExtra("bundle_isDeviceRegistered", true);
                        data.putExtra("bundle_showVideoAlert", false);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        confirmActivation();
                    }
                    break;
            }
        }
    }

    /**
     * The launcher must supply bundle_header, bundle_position and bundle_machine_id.
     * bundle_position indexes both image arrays; MenuActivity passes the tool's ordinal, so each
     * array needs one entry per ToolType in ordinal order.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_not_connected);
        initViews();
        // Both typed arrays are recycled as soon as their drawables are read.
        headerImages = getResources().obtainTypedArray(R.array.selected_menu_header_images);
        TypedArray warningImages = getResources().obtainTypedArray(R.array.selected_menu_warning_images);
        extras = getIntent().getExtras();
        headerText.setText(extras.getString("bundle_header"));
        headerImage.setImageDrawable(headerImages.getDrawable(extras.getInt("bundle_position")));
        headerImages.recycle();
        warningImage.setBackground(warningImages.getDrawable(extras.getInt("bundle_position")));
        warningImages.recycle();
        machineId = extras.getInt("bundle_machine_id");
    }
}

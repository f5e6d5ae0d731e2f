/*
 * Home screen showing a grid of every tool, where a tool is chosen by tapping its cell or by the
 * headset audio identifying it. Both paths set selectionPending, which blocks further taps and
 * makes later decoded data only stop capture, and both end in openModeSelection. That method
 * refuses a locked tool while the bank is not ready. It sends a tool neither registered nor
 * skipped through DeviceRegistrationActivity, whose OK result (request 3000) runs the same checks
 * again, and otherwise opens ModeSelectionActivity. onResume rebuilds the grid and clears
 * selectionPending.
 */
package com.vallalor.tti;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.byoutline.secretsauce.utils.ViewUtils;
import com.vallalor.tti.adapter.MenuGridAdapter;
import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.audio.DeviceData;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.headset.HeadsetPlugReceiver;
import com.vallalor.tti.mode.ModeSelectionActivity;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.settings.SettingsActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class MenuActivity extends HeadSetActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        HeadSetActivity.DataCallback, HeadSetActivity.PlayerListener {

    private DynamicGridView gridView;
    private MenuGridAdapter gridAdapter;
    private ImageView selectedImage;
    private Animation zoomInAnimation, zoomOutAnimation;
    /**
     * Tool awaiting navigation; read when the zoom-out animation ends and when registration
     * returns with request 3000.
     */
    private ToolType selectedTool = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
     * activity.
     */
    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Set when a tool is picked and cleared by onResume or by detecting a tool outside the allowed
     * list; while set, grid taps are ignored and audio data only stops capture.
     */
    private boolean selectionPending = false;

    private void initViews() {
        gridView = (DynamicGridView) findViewById(R.id.gridView);
        findViewById(R.id.history).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.menu_feedback).setOnClickListener(this);
    }

    private void registerListeners() {
        gridView.setOnItemClickListener(this);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Non-cancelable exit confirmation: OK finishes the activity, Cancel only closes the dialog.
     * The key listener consumes the first search key press and a long-pressed menu key, so neither
     * acts while the dialog is up.
     */
    @Override
    public void appExitAlertDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.drawable.app_icon);
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.dailog_exist_message);
        alert.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onExitConfirmed(dialog, which));
        alert.setNegativeButton(R.string.dialog_cancel, null);
        alert.setCancelable(false);
        alert.create();
        alert.setOnKeyListener((dialog1, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_MENU)
                    && ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS)) {
                return true;
            }

            return false;
        });
        alert.show();
    }

    /**
     * Runs on the UI thread, posted by onDeviceIdentified, because data callbacks arrive on
     * decoding threads.
     */
    private void onUiDeviceIdentified(DeviceData data) {
        openModeSelection(data.deviceType);
    }

    /**
     * Only these six tools open mode selection on detection. Headphones, inspection scope and
     * others open nothing, and selectionPending is cleared so the grid takes taps again.
     */
    private void onDeviceIdentified(DeviceData data) {
        List<ToolType> allowedTools = Arrays.asList(
                ToolType.LASER_LEVEL, ToolType.LASER_POINTER, ToolType.MOISTURE_METER, ToolType.IR_THERMOMETER,
                ToolType.STUD_FINDER, ToolType.LDM);
        if (allowedTools.contains(data.deviceType)) {
            runOnUiThread(()-> onUiDeviceIdentified(data));
        } else {
            selectionPending = false;
        }
    }

    /**
     * Any open dialog is dismissed first. The skipped list holds ids as decimal strings, so id 5
     * is checked as the string 5, matching what DeviceRegistrationActivity stores.
     */
    private void openModeSelection(ToolType tool) {
        dismissDialog();
        // The locked check comes before the registration check, so a locked tool is refused even
        // when unregistered.
        if(!isBankReady() && tool.isLocked()){
            showMessageRes(R.string.hardware_mismatch);
        } else if (UserStorage.findProduct(this, tool.getDeviceId()) == null
                && !AppSettings.getSkippedProductIds(this).contains(tool.getDeviceId() + "")) {
            // A tool neither registered nor skipped is offered for registration first; its result
            // goes on to mode selection.
            selectedTool = tool;
            Intent intent = new Intent(this, DeviceRegistrationActivity.class);
            // The ordinal is what DeviceRegistrationActivity uses to index its header and warning
            // image arrays.
            intent.putExtra("bundle_position", tool.ordinal());
            intent.putExtra("bundle_header", getString(tool.getLabelRes()));
            intent.putExtra("bundle_machine_id", tool.getDeviceId());
            startActivityForResult(intent, 3000);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("module", tool.getDeviceId());
            startActivity(ModeSelectionActivity.class, bundle);
        }
    }

    /**
     * Builds one cell per ToolType.listAll entry in that order. onItemClick maps a position back
     * with fromOrdinal, so this order must match ordinal order. The first call creates the
     * adapter; later calls hand it the new list.
     */
    private void refreshGrid() {
        ArrayList<MeasurementState> gridDOs = new ArrayList<MeasurementState>();
        for (final ToolType tool : ToolType.listAll()) {
                MeasurementState gridDO = new MeasurementState();
                gridDO.setIconRes(tool.getIconRes());
                gridDO.setLabelRes(tool.getLabelRes());
                // Marks the grid cell of the tool currently held in the DataBank.
                gridDO.setSelected(tool == bank.getDeviceType());
                gridDOs.add(gridDO);
        }

        if(gridAdapter == null){
            gridAdapter = new MenuGridAdapter(this, gridDOs);
            gridView.setAdapter(gridAdapter);
        }else{
            gridAdapter.set(gridDOs);
        }
    }

    @Override
    public void onHeadsetAttached() {
        super.onHeadsetAttached();
        refreshGrid();
    }

    @Override
    public void onHeadsetDetached() {
        super.onHeadsetDetached();
        refreshGrid();
    }

    @Override
    public void onStateChanged(ScanMode state) {
        if(selectionPending){
            stopCapture();
            refreshGrid();
        }

        if (!active) {
            active = true;
        }
    }

    @Override
    public void onPlayerStopped() {
    }

    @Override
    public synchronized void onDataReceived(DeviceData data) {
        // The first identify result with a real tool sets selectionPending before navigating, so
        // later data only stops capture; synchronized, as buffers are decoded on several threads.
        if(selectionPending){
            stopCapture();
        }else if(data.audioType == ScanMode.IDENTIFY && data.deviceType != ToolType.NONE){
            selectionPending = true;
            stopAll(true);
            onDeviceIdentified(data);
        }
    }

    @Override
    public void onBackPressed() {
        appExitAlertDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.history:
                startActivity(ProjectsHistoryActivty.class);
                break;
            case R.id.settings:
                startActivity(SettingsActivity.class);
                break;
            case R.id.menu_feedback:
                AppUtilities.showFeedbackDialog(this, false);
                break;

            default:
                break;
        }

    }

    /**
     * Tap animation chain shared by both animations: the end of zoom-in starts zoom-out on the
     * same image, and the end of zoom-out opens mode selection for selectedTool.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (animation.equals(zoomInAnimation)) {
                selectedImage.startAnimation(zoomOutAnimation);
            } else {
                openModeSelection(selectedTool);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Loaded once and reused for every tap; both animations report to the same listener.
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.homeicon_zoom_in_animation);
        zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.homeicon_zoom_out_animation);
        zoomInAnimation.setAnimationListener(animationListener);
        zoomOutAnimation.setAnimationListener(animationListener);

        initViews();
        registerListeners();
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(headsetPlugReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(selectionPending){
            return;
        }
        ToolType tool = ToolType.fromOrdinal(position);
        if(!isBankReady() && tool.isLocked()) {
            showMessageRes(R.string.hardware_mismatch);
        } else if((tool == ToolType.LASER_POINTER && CountryUtil.isSupportedCountry(this))){
            return;
        } else {
            selectedTool = tool;
            selectionPending = true;
            // The image is looked up inside the tapped cell, so the animation runs on that cell
            // only.
            selectedImage = (ImageView) view.findViewById(R.id.menu_grid_image);
            selectedImage.startAnimation(zoomInAnimation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK registration result continues. A cancelled registration just shows the grid
        // again, since onResume clears selectionPending afterwards.
        if (requestCode == 3000 && resultCode == RESULT_OK) {
            openModeSelection(selectedTool);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        active = true;
    }

    @Override
    protected void onResume() {
        // Each time the screen returns, the grid is rebuilt and tapping is unlocked; the history
        // button shows only in FULL_FEATURE mode.
        refreshGrid();
        selectionPending = false;
        super.onResume();
        boolean showHistory = AppSettings.getMode(this) == AppSettings.OperatingMode.FULL_FEATURE;
        ViewUtils.showView(findViewById(R.id.history), showHistory);
    }

}

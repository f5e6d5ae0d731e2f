/*
 * Drives the stud finder screen. Audio frames from the headset device arrive through
 * onDataReceived, READ frames are decoded by ProtocolDecoder using ten adjustable values, and the
 * resulting position codes light up nine indicator slots and the no-stud markers. Calibration can
 * start from the calibrate button or when the base class reports the READ state. It sets
 * isCalibrating, so incoming results are recorded but not drawn, and it animates the slots while a
 * 10-second timer runs. If no READ result arrives before the timer ends, capture stops and a
 * failure message is shown. An adjustments panel lets the user view and overwrite the decoder
 * values at runtime.
 */
package com.vallalor.tti.tools.stud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallalor.tti.HeadSetActivity;
import com.vallalor.tti.audio.DeviceData;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.ProtocolDecoder;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;

public class StudActivity extends HeadSetActivity implements View.OnClickListener, HeadSetActivity.DataCallback, HeadSetActivity.PlayerListener {

    private ImageView noStudImage;

    private ImageView centerTextImage;

    private ImageView thinLeftImage;

    private ImageView thinRightImage;

    private ImageView mediumLeftImage;

    private ImageView mediumRightImage;

    private ImageView nearLeftImage;

    private ImageView nearRightImage;

    private ImageView veryNearRightImage;

    private ImageView veryNearLeftImage;

    private ImageView thickThinImage;

    private ImageView calibrateImage;

    private ImageView noStudLeftImage;

    private ImageView noStudRightImage;

    private TextView calibrateText;

    private LinearLayout adjustmentsLayout;


    /**
     * Puts all nine position slots back to their disabled drawables. The drawable suffixes 1 to 9
     * run left to right with 5 at the centre, which matches codes 0 to 8 in showStudResults and
     * steps 1 to 5 in showCalibrationStep.
     */
    private void resetStudImages() {
        thinLeftImage.setImageResource(R.drawable.stud_left_near_disabled_1);
        mediumLeftImage.setImageResource(R.drawable.stud_left_near_disabled_2);
        nearLeftImage.setImageResource(R.drawable.stud_left_near_disabled_3);
        veryNearLeftImage.setImageResource(R.drawable.stud_left_near_disabled_4);
        centerTextImage.setImageResource(R.drawable.stud_center_grey);
        thickThinImage.setImageResource(R.drawable.stud_center_disabled_5);
        veryNearRightImage.setImageResource(R.drawable.stud_right_near_disabled_6);
        nearRightImage.setImageResource(R.drawable.stud_right_near_disabled_7);
        mediumRightImage.setImageResource(R.drawable.stud_right_near_disabled_8);
        thinRightImage.setImageResource(R.drawable.stud_right_near_disabled_9);
    }

    /**
     * The runnable reads calibrationStep when the UI thread runs it, not when it is posted, so it
     * draws whatever value the field holds at that moment.
     */
    private Runnable createStepUpdater() {
        return () -> showCalibrationStep();
    }

    /**
     * The decoder's static edge flags and the result flag are cleared before isCalibrating is set,
     * so a result received before this call does not count toward the current calibration.
     */
    private void startCalibration() {
        ProtocolDecoder.risingFlag = false;
        ProtocolDecoder.fallingFlag = false;
        resultReceived = false;
        isCalibrating = true;
        showCalibratingState();
    }

    /**
     * Only clears the flag and restores the button. It neither stops capture nor cancels the
     * timer; callers do that themselves where needed.
     */
    private void stopCalibration() {
        isCalibrating = false;
        calibrateImage.setImageResource(R.drawable.stud_calibrate);
        calibrateText.setText(getString(R.string.calibrate));

    }

    /**
     * Ten values passed to ProtocolDecoder.computeCodes on every READ frame. Entry i is shown and
     * edited in the field valueViewIds[i], so both arrays must keep the same length and order.
     */
    private final float[] adjustmentValues = new float[]{110, 120, 130, 140, 25, 1.05f, 1.2f, 400, 150, 400};

    private final int[] valueViewIds = new int[]{R.id.value_1, R.id.value_2, R.id.value_3, R.id.value_4, R.id.value_5,
            R.id.value_6, R.id.value_7, R.id.value_8, R.id.value_9, R.id.value_10};

    /**
     * True from startCalibration until stopCalibration. While it is set, decoded results are not
     * drawn, and the background animation loop keeps running.
     */
    private boolean isCalibrating;

    /**
     * The timer calls this on every tick, so a new animation thread starts about once a second.
     * Resetting the step to 0 lets each run replay steps 0 through 5.
     */
    private void startCalibrationSequence() {
        calibrationStep = 0;
        new Thread(() -> runAnimationLoop()).start();
    }

    /**
     * Called after a READ state change, when the player stops, and on resume. While audio is
     * playing, the button shows the calibrating state; otherwise calibration ends. Only the
     * not-playing branch changes isCalibrating.
     */
    private void refreshCalibrationState() {
        if (isPlayerPlaying()) {
            showCalibratingState();
        } else {
            stopCalibration();
        }
    }

    private void showCalibratingState() {
        calibrateImage.setImageResource(R.drawable.stud_calibrating);
        calibrateText.setText(getString(R.string.calibrating));
    }

    /**
     * Draws one frame: every slot is reset first, then each code lights one slot, and code 4
     * lights both centre images. An empty list turns the no-stud markers red, and any non-empty
     * list turns them grey. Codes outside 0 to 8 are skipped, and code 8 returns at once, so codes
     * after it are not drawn. For example, [3, 4] lights the fourth left slot and the centre, with
     * the no-stud images grey.
     */
    private void showStudResults(ArrayList<Integer> codes) {
        resetStudImages();
        int codeCount = codes.size();

        if (codeCount == 0) {
            noStudLeftImage.setImageResource(R.drawable.no_stud_left_active);
            noStudRightImage.setImageResource(R.drawable.no_stud_right_active);
            noStudImage.setImageResource(R.drawable.stud_no_stud_red);
        } else {
            noStudLeftImage.setImageResource(R.drawable.no_stud_left_inactive);
            noStudRightImage.setImageResource(R.drawable.no_stud_right_inactive);
            noStudImage.setImageResource(R.drawable.stud_no_stud_grey);
        }

        for (int i = 0; i < codeCount; i++) {
            switch (codes.get(i)) {
                case 0:
                    thinLeftImage.setImageResource(R.drawable.stud_left_near_1);
                    break;
                case 1:
                    mediumLeftImage.setImageResource(R.drawable.stud_left_near_2);
                    break;
                case 2:
                    nearLeftImage.setImageResource(R.drawable.stud_left_near_3);
                    break;
                case 3:
                    veryNearLeftImage.setImageResource(R.drawable.stud_left_near_4);
                    break;
                case 4:
                    centerTextImage.setImageResource(R.drawable.stud_center_red);
                    thickThinImage.setImageResource(R.drawable.stud_center_5);
                    break;
                case 5:
                    veryNearRightImage.setImageResource(R.drawable.stud_right_near_6);
                    break;
                case 6:
                    nearRightImage.setImageResource(R.drawable.stud_right_near_7);
                    break;
                case 7:
                    mediumRightImage.setImageResource(R.drawable.stud_right_near_8);
                    break;
                case 8:
                    thinRightImage.setImageResource(R.drawable.stud_right_near_9);
                    return;
            }
        }
    }

    /**
     * Shared with the animation thread, which increments it every 100 ms. startCalibrationSequence
     * resets it to 0 before each run.
     */
    int calibrationStep = 1;
    /**
     * Set by any decoded READ frame, even while calibrating, and cleared by startCalibration. The
     * timer's onFinish treats false as a failed calibration.
     */
    boolean resultReceived = false;

    /**
     * Runs for 10 seconds and ticks about once a second. Every start in this class follows
     * startCalibration, so the flags that onFinish checks have already been reset.
     */
    private final CountDownTimer calibrationTimer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            startCalibrationSequence();
        }

        @Override
        public void onFinish() {
            // Calibration ends whether or not a result came. Only when none came is capture
            // stopped, the timer cancelled and a failure reported, and any exception from these
            // calls is discarded.
            stopCalibration();
            if (!resultReceived) {
                try {
                    stopCapture();
                    calibrationTimer.cancel();
                    showMessage(getString(R.string.calibration_failed));
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Runs on a background thread. Starting from step 0, it makes six iterations of about 100 ms,
     * posting one step each, then posts a slot reset. Clearing isCalibrating ends the loop early,
     * and the reset is still posted.
     */
    private void runAnimationLoop() {
        while (calibrationStep < 6 && isCalibrating) {
            runOnUiThread(createStepUpdater());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            calibrationStep++;
        }
        runOnUiThread(() -> resetStudImages());
    }

    /**
     * Runs on the UI thread. A result is marked as received before the calibration check, so data
     * arriving during calibration makes the timer's onFinish see success even though nothing is
     * drawn.
     */
    private void onStudDataReceived(ArrayList codes) {
        resultReceived = true;
        if (isCalibrating) {
            return;
        }
        showStudResults(codes);
        updateBatteryIcon(batteryView, averageBatteryLevel());
    }

    /**
     * Step 1 lights the outermost pair, and each later step moves one pair inward until step 5
     * lights the centre. Step 0, or any other value, leaves every slot reset.
     */
    private void showCalibrationStep() {
        resetStudImages();
        switch (calibrationStep) {
            case 1:
                thinLeftImage.setImageResource(R.drawable.stud_left_near_1);
                thinRightImage.setImageResource(R.drawable.stud_right_near_9);
                break;
            case 2:
                mediumLeftImage.setImageResource(R.drawable.stud_left_near_2);
                mediumRightImage.setImageResource(R.drawable.stud_right_near_8);
                break;
            case 3:
                nearLeftImage.setImageResource(R.drawable.stud_left_near_3);
                nearRightImage.setImageResource(R.drawable.stud_right_near_7);
                break;
            case 4:
                veryNearLeftImage.setImageResource(R.drawable.stud_left_near_4);
                veryNearRightImage.setImageResource(R.drawable.stud_right_near_6);
                break;
            case 5:
                thickThinImage.setImageResource(R.drawable.stud_center_5);
                centerTextImage.setImageResource(R.drawable.stud_center_red);
                break;
        }
    }

    /**
     * Entering the READ state starts calibration without starting calibrationTimer, so no failure
     * message can follow from this path. The refresh then ends calibration at once if nothing is
     * playing.
     */
    @Override
    public void onStateChanged(ScanMode audioType) {
        if (audioType == ScanMode.READ) {
            startCalibration();
            refreshCalibrationState();
        }
    }

    @Override
    public void onDataReceived(DeviceData data) {

        // An IDENTIFY frame that reports the stud finder stops capture and opens the laser warning
        // instead of being decoded.
        if (data.audioType == ScanMode.IDENTIFY
                && data.deviceType == ToolType.STUD_FINDER) {
            stopCapture();
            AppUtilities.openLaserWarning(this, ToolType.STUD_FINDER);
            return;
        }

        // Decoding runs on the thread that delivers the frame; only the display update is posted
        // to the UI thread.
        if (data.audioType == ScanMode.READ) {
            ArrayList codes = ProtocolDecoder.computeCodes(
                    ProtocolDecoder.parseRawValue(data.bitPattern),
                    adjustmentValues);
            runOnUiThread(() -> onStudDataReceived(codes));
            return;
        }
        // Any other frame stops capture. The mismatch message is shown only while active is false,
        // and active is then set so the message does not repeat.
        stopCapture();
        if (!active) {
            active = true;
            showMessageRes(R.string.hardware_mismatch);
        }
    }

    /**
     * When playback ends, calibration ends if the player no longer reports playing.
     */
    @Override
    public void onPlayerStopped() {
        refreshCalibrationState();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu:
                finish();
                break;
            case R.id.settings:
                startActivity(new Intent(this, StudSettingsActivity.class));
                break;
            case R.id.stud_calibrate:
                // Calibration needs a plugged headset that reports the stud finder. A press during
                // calibration cancels it and stops capture. Otherwise calibration starts together
                // with the timer, and if nothing is playing, playback of the raw audio resource
                // starts first.
                if (isHeadsetPlugged() && getDeviceType() == ToolType.STUD_FINDER) {
                    if (isPlayerPlaying()) {
                        if (isCalibrating) { // calibration is in progress
                            stopCapture();
                            stopCalibration();
                            calibrationTimer.cancel();
                        } else { // calibration is not started yet
                            startCalibration();
                            calibrationTimer.start();
                        }
                    } else {
                        playAudioResource(R.raw.x_100ms_audiofile);
                        startCalibration();
                        calibrationTimer.start();
                    }
                } else {
                    showMessageRes(R.string.plug_in_stud_finder_device);
                }
                break;
            case R.id.bt_adjustments:
                adjustmentsLayout.setVisibility(View.VISIBLE);
                // Each value is copied into its field as text through Float.toString, so 110 shows
                // as "110.0" and 1.05f as "1.05".
                for (int i = 0; i < adjustmentValues.length; i++) {
                    ((EditText) findViewById(valueViewIds[i])).setText(Float.toString(adjustmentValues[i]));
                }
                break;
            // Cancel hides the panel without reading the fields, so values typed since opening it
            // are dropped. Reopening the panel refills the fields from adjustmentValues.
            case R.id.cancel:
                adjustmentsLayout.setVisibility(View.GONE);
                break;
            case R.id.done:
                adjustmentsLayout.setVisibility(View.GONE);
                // Parsed values replace the decoder inputs at once, so the next READ frame is
                // decoded with them.
                for (int i = 0; i < adjustmentValues.length; i++) {
                    // An empty or non-numeric field keeps its current value.
                    try {
                        adjustmentValues[i] = Float.parseFloat(((EditText) findViewById(valueViewIds[i])).getText().toString());
                    } catch (NumberFormatException e) {
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stud);

        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        batteryView = (ImageView) findViewById(R.id.battery_level);

        noStudImage = (ImageView) findViewById(R.id.stud_no_stud);

        centerTextImage = (ImageView) findViewById(R.id.stud_center_text);

        thinLeftImage = (ImageView) findViewById(R.id.stud_thin_left);

        thinRightImage = (ImageView) findViewById(R.id.stud_thin_right);

        mediumLeftImage = (ImageView) findViewById(R.id.stud_medium_left);

        mediumRightImage = (ImageView) findViewById(R.id.stud_medium_right);

        nearLeftImage = (ImageView) findViewById(R.id.stud_near_left);

        nearRightImage = (ImageView) findViewById(R.id.stud_near_right);

        veryNearLeftImage = (ImageView) findViewById(R.id.stud_very_near_left);

        veryNearRightImage = (ImageView) findViewById(R.id.stud_very_near_right);

        thickThinImage = (ImageView) findViewById(R.id.stud_thick_thin);

        calibrateImage = (ImageView) findViewById(R.id.stud_calibrate);

        calibrateText = (TextView) findViewById(R.id.stud_calibrate_text);

        noStudLeftImage = (ImageView) findViewById(R.id.no_stud_left);

        noStudRightImage = (ImageView) findViewById(R.id.no_stud_right);

        calibrateImage.setOnClickListener(this);

        adjustmentsLayout = (LinearLayout) findViewById(R.id.adjustments);

        // Registering a listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views behind it. onClick has no case for this id.
        adjustmentsLayout.setOnClickListener(this);

        Button adjustments = (Button) findViewById(R.id.bt_adjustments);
        adjustments.setOnClickListener(this);

        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // The decoder's static edge flags are cleared at creation, as startCalibration also does.
        ProtocolDecoder.risingFlag = false;
        ProtocolDecoder.fallingFlag = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops the ticks, and onFinish is never reached, so a calibration in
        // progress keeps isCalibrating set until stopCalibration runs, for example from onResume
        // when nothing is playing.
        if (calibrationTimer != null) {
            calibrationTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCalibrationState();
    }
}

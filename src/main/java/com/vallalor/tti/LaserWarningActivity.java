/*
 * Shows a safety warning image for one tool and, once it is closed, opens that tool's screen. The
 * device id comes from the intent extras and defaults to the laser pointer's id. A false
 * warningScreen extra skips the warning at once. OK and back both run onBackPressed, which lets
 * the superclass handle back and then starts the tool activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.vallalor.tti;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.tools.headphone.HeadPhoneActivity;
import com.vallalor.tti.tools.inspectionscope.InspectionScopeActivity;
import com.vallalor.tti.tools.irthermometer.IRThermometerActivity;
import com.vallalor.tti.tools.laserlevel.LaserLevelActivity;
import com.vallalor.tti.tools.laserpointer.LaserPointerActivity;
import com.vallalor.tti.tools.ldm.LDMActivity;
import com.vallalor.tti.tools.moisture.MoistureActivity;
import com.vallalor.tti.tools.stud.StudActivity;
import com.obrenia.phoneworks.R;

public class LaserWarningActivity extends AppCompatActivity {

    /**
     * Read from the extras in onCreate and used by both the layout switch and openToolScreen.
     */
    private int deviceId;

    /**
     * Maps the device id to its tool activity; a ToolType with no case starts nothing. CLEAR_TOP
     * clears any activities above an existing instance of that activity in the task.
     */
    private void openToolScreen() {
        Intent intent = null;
        switch (ToolType.fromDeviceId(deviceId)) {
            case IR_THERMOMETER: intent = new Intent(this, IRThermometerActivity.class); break;
            case LASER_LEVEL: intent = new Intent(this, LaserLevelActivity.class); break;
            case LASER_POINTER: intent = new Intent(this, LaserPointerActivity.class); break;
            case MOISTURE_METER: intent = new Intent(this, MoistureActivity.class); break;
            case STUD_FINDER: intent = new Intent(this, StudActivity.class); break;
            case LDM: intent = new Intent(this, LDMActivity.class); break;
            case INSPECTION_SCOPE: intent = new Intent(this, InspectionScopeActivity.class); break;
            case HEAD_PHONES: intent = new Intent(this, HeadPhoneActivity.class); break;
            default: break;
        }
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void onOkClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        openToolScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Without this extra the laser pointer's device id is used.
        deviceId = bundle.getInt("MODEL NUMBER ES", ToolType.LASER_POINTER.getDeviceId());
        final boolean showWarning = bundle.getBoolean("warningScreen", true);

        // When skipped, onBackPressed runs before any layout is set, so the tool screen opens
        // straight away.
        if (!showWarning) {
            onBackPressed();
            return;
        }

        // Landscape unless a case below clears it; the laser pointer, moisture meter, headphones
        // and any unlisted tool keep the default orientation.
        boolean landscape = true;

        setContentView(R.layout.activity_warning_landscape);

        Button ok = findViewById(R.id.lw_ok);
        ImageView warning = findViewById(R.id.iv_warning_image);
        // The OK button's existing RelativeLayout params are changed in place to align it to the
        // top or bottom, depending on the tool.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ok.getLayoutParams();

        switch (ToolType.fromDeviceId(deviceId)) {
            case LASER_LEVEL:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // In a supported country the gb-suffixed drawable is shown instead.
                warning.setImageResource(CountryUtil.isSupportedCountry(this) ? R.drawable.device_warning_laser_level_gb :
                        R.drawable.device_warning_laser_level);
                break;
            case LASER_POINTER:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                warning.setImageResource(R.drawable.device_warning_laser_pointer);
                landscape = false;
                break;
            // Stud finder and inspection scope share one warning image and both stay landscape.
            case STUD_FINDER:
            case INSPECTION_SCOPE:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                warning.setImageResource(R.drawable.device_warning_studfinder);
                break;
            case IR_THERMOMETER:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                warning.setImageResource(CountryUtil.isSupportedCountry(this) ? R.drawable.device_warning_ir_thermometer_gb :
                        R.drawable.device_warning_ir_thermometer);
                break;
            case LDM:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                warning.setImageResource(CountryUtil.isSupportedCountry(this) ? R.drawable.device_warning_ldm_gb :
                        R.drawable.device_warning_ldm);
                break;
            case MOISTURE_METER:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                warning.setImageResource(R.drawable.device_warning_moisture_meter);
                landscape = false;
                break;
            case HEAD_PHONES:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                warning.setImageResource(R.drawable.device_warning_earphone);
                landscape = false;
                break;
            default:
                landscape = false;
                break;
        }

        ok.setOnClickListener(v -> onOkClicked(v));

        // Orientation is requested last; a change can recreate the activity, which runs onCreate
        // again with the same intent.
        if(landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}

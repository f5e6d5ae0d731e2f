/*
 * Shows one serial-number image: the int extra "bundle_position" indexes the
 * selected_menu_qr_images array resource, that drawable becomes the image view's background, and
 * the back icon finishes the activity.
 */
package com.vallalor.tti;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

public class SerialNumberDisplayActivity extends AppCompatActivity {


    @SuppressLint({"NewApi", "Recycle"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_number_display);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Needs an extras bundle that holds "bundle_position" as an index inside the array
        // resource.
        findViewById(R.id.iv_device_serial_no).setBackground(getResources().obtainTypedArray(R.array.selected_menu_qr_images).getDrawable(getIntent().getExtras().getInt("bundle_position")));
    }
}

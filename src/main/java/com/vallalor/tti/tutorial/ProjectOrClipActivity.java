/*
 * Shows a tutorial sub-screen whose layout resource is chosen by the caller through the "layoutId"
 * extra. The back control just closes it; the header menu control closes it with RESULT_OK and a
 * "closeActivity" flag, so a caller that reads that flag can close as well.
 */
package com.vallalor.tti.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

public class ProjectOrClipActivity extends AppCompatActivity {

    View.OnClickListener clickListener = v -> handleClick(v);

    private void handleClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial_cp_back:
                finish();
                break;
            case R.id.tutorial_header_menu:
                Intent intent = new Intent();
                intent.putExtra("closeActivity", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        int layoutId = bundle.getInt("layoutId", R.layout.activity_tutorial_create_project);

        // Whatever layout is passed must contain both tutorial_cp_back and tutorial_header_menu,
        // because their listeners are attached unconditionally right after.
        setContentView(layoutId);

        findViewById(R.id.tutorial_cp_back).setOnClickListener(clickListener);
        findViewById(R.id.tutorial_header_menu).setOnClickListener(clickListener);
    }
}

/*
 * Reads the "message" string extra, shows it full screen with no title bar, and finishes with
 * RESULT_OK on either button, so the caller must read the boolean extra to learn the answer.
 * Leaving with the back key keeps the platform default result, RESULT_CANCELED, with no data.
 */
package com.vallalor.tti.tools.ldm.drawing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

/*
 * Shows a yes/no confirmation and returns the choice in the "isDelete" extra.
 */
public class DialogActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dialog);

        // getExtras() returns null when the launching intent carries no extras, so callers must
        // always pass "message".
        String message = getIntent().getExtras().getString("message");
        TextView msgTextView = (TextView) findViewById(R.id.dialog_message);
        msgTextView.setText(message);
        findViewById(R.id.dialog_no).setOnClickListener(this);
        findViewById(R.id.dialog_yes).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_yes:
                setResult(Activity.RESULT_OK, new Intent().putExtra("isDelete", true));
                finish();
                break;
            case R.id.dialog_no:
                setResult(Activity.RESULT_OK, new Intent().putExtra("isDelete", false));
                finish();
            default:
                break;
        }

    }

}

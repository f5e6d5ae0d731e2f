/*
 * Shows the result of registering a device. The "bundle_isDeviceRegistered" extra picks a green
 * success message or a red failure message, and on failure it turns the done button into a
 * customer support button with larger text. Either button sets RESULT_OK with the starting intent
 * and finishes the activity, and done first calls customer support when registration failed.
 */
package com.vallalor.tti;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallalor.tti.user.LoginActivity;
import com.obrenia.phoneworks.R;

public class ThankYouActivity extends AppCompatActivity {
    private boolean registered = false;
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from views other than done or close return before the result is set.
            switch (v.getId()) {
                case R.id.done:
                    if (!registered)
                        LoginActivity.callCustomerSupport(ThankYouActivity.this);
                    break;
                case R.id.close:
                    break;
                default:
                    return;
            }
            registered = getIntent().getExtras().
                    getBoolean("bundle_isDeviceRegistered");
            ThankYouActivity.this.setResult(Activity.RESULT_OK, getIntent());
            ThankYouActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);
        String thankYouString;
        int colorToUse;
        TextView text = findViewById(R.id.thank_you);
        Button done = findViewById(R.id.done);
        registered = getIntent().getExtras().getBoolean("bundle_isDeviceRegistered");
        if (registered) {
            colorToUse = getResources().getColor(R.color.yello_green);
            thankYouString = getString(R.string.thank_you_for_registering_your_tool);
        } else {
            thankYouString = getString(R.string.unable_to_register_your_tools);
            colorToUse = getResources().getColor(R.color.red);
            done.setText(getString(R.string.contact_customer_support));
            done.setTextSize(20f);
        }
        Spannable colorizedString = new SpannableString(thankYouString);
        // Colours only the text before the first newline, so both message strings need a line
        // break.
        colorizedString.setSpan(new ForegroundColorSpan(colorToUse), 0, thankYouString.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(colorizedString);
        done.setOnClickListener(buttonClickListener);
        findViewById(R.id.close).setOnClickListener(buttonClickListener);
    }
}

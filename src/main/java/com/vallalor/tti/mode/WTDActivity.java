/*
 * Shows a screen of formatted help text with two exits: a back button that just finishes, and a
 * header menu button that finishes with RESULT_OK and a "closeActivity" extra set to true, so the
 * caller can tell the two apart.
 */
package com.vallalor.tti.mode;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

public class WTDActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.mode_wtd_back:

				finish();
				break;
			case R.id.tutorial_header_menu:
				Intent result = new Intent();
				result.putExtra("closeActivity",true);
				setResult(RESULT_OK,result);
				finish();
				break;
		}

	}

	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wtd);
		findViewById(R.id.mode_wtd_back).setOnClickListener(this);
		findViewById(R.id.tutorial_header_menu).setOnClickListener(this);
		TextView label = (TextView)findViewById(R.id.mode_wtd_text);
		// The string resource is parsed as HTML so its markup shows as styled text.
		label.setText(Html.fromHtml(getString(R.string.mode_difference_text)));
	}
}

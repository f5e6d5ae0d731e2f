package com.vallalor.tti;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.custom.PageLoadingClient;
import com.vallalor.tti.utils.NetworkUtil;
import com.obrenia.phoneworks.R;

/**
 * Shows one page whose address comes from the "WebLink" extra.
 */
public class WebViewActivity extends ProjectActivity implements View.OnClickListener
{
	// ui elements
	private WebView webView;
	private AppCompatTextView headerText;
	private ImageView backButton;

	/*
	 * simply loads the page
	 */
	private void loadPage(String linkToLoad)
	{
		// if empty, return
		if (TextUtils.isEmpty(linkToLoad))
		{
			// A null or empty link loads nothing and leaves the view blank.
			return;
		}

		// Page loading client
		webView.setWebViewClient(new PageLoadingClient(this));

		// load page if connection is available
		if (NetworkUtil.isNetworkAvailable(this))
		{
			// The page loads only when a network connection is reported; otherwise the user is
			// told to check it.
			webView.loadUrl(linkToLoad);
		}
		else
		{
			showToast(R.string.please_check_network_connection);
		}
	}// end of loadPage

	/*
	 * Initializes the views
	 */
	private void initViews()
	{
		// getting reference
		webView = findViewById(R.id.vallalor_nation_webView);

		// enabling javascript
		webView.getSettings().setJavaScriptEnabled(true);

		// reference to the views at the top
		headerText = findViewById(R.id.top_bar_header_text_view);
		headerText.setText(R.string.app_name);
		backButton = findViewById(R.id.back_button);

	}// end of initViews

	/*
	 * registers the click listeners
	 */
	private void setListeners()
	{
		backButton.setOnClickListener(this);
	}// end of setListeners

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back_button:
			finish();
			break;
		}// end of switch
	}// end of onClick

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vallalor_nation);

		// initializing the views
		initViews();

		// setting listeners
		setListeners();

		// loading page
		loadPage(getIntent().getExtras().getString("WebLink"));

	}// end of onCreate
}

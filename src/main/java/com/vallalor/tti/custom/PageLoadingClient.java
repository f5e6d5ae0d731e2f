/*
 * Shows a modal loading dialog while a WebView loads a page: onPageStarted opens it through
 * showProgress, and onPageFinished or the error callback dismisses it. The one dialog is built in
 * the constructor from the given context and reused for every page, so start and finish callbacks
 * work on shared state.
 */
package com.vallalor.tti.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrenia.phoneworks.R;

public class PageLoadingClient extends WebViewClient {

    private final Context context;

    private final ProgressDialog progressDialog;

    public PageLoadingClient(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
    }

    /**
     * Does nothing if the dialog is already up, so repeated page starts do not stack dialogs; any
     * exception raised while showing it is printed and swallowed.
     */
    void showProgress() {

        try {

            if (progressDialog != null && !progressDialog.isShowing()) {
                this.progressDialog.setMessage(context.getResources().getString(R.string.loading));
                this.progressDialog.setCancelable(false);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        showProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}

/*
 * Loads one page, taken from the "URL" extra, into a web view with JavaScript enabled. reloadHtml
 * shows the progress dialog and starts the load. The web view client closes that dialog when the
 * page finishes or fails, and on a failure it picks a dialog by whether a network is present.
 * cancelLoadHtml closes the screen.
 */
package com.dralato.hobot;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "URL" extra in a web view, with the progress HUD while it loads
 * and the no-network or offline dialog when it cannot.
 */
public class WebViewActivity extends HobotBaseActivity {
    WebView webView;
    String URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        URL = getIntent().getStringExtra("URL");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from images, scripts and other sub-resources are ignored. Only an error
                // on the page itself closes the progress dialog and shows a dialog.
                if (!request.isForMainFrame()) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // With no connection the no-network dialog is shown. With a connection but a
                // failing page, the offline dialog is shown.
                if (!checkNetwork(WebViewActivity.this)) {
                    showLoadHtmlNoNetwork();
                } else {
                    showWebOffline();
                }
            }
        });
        reloadHtml();
    }

    @Override
    public void reloadHtml() {
        progressDialog.show();
        webView.loadUrl(URL);
    }

    @Override
    public void cancelLoadHtml() {
        finish();
    }
}

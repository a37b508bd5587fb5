/*
 * Loads the address from the starting intent into an in-app WebView and, when asked, shows a bar
 * of buttons that act on that same view. The WebView is found once in onCreate and kept in a
 * field, so the button listeners created there can reach its history later.
 */
package com.galtarel.android.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ginocapasso.galtarel.R;

/**
 * Opens the "url" extra in a WebView. With "show_controls" true it shows back, forward and close.
 */
public class ExternalWebView extends ActionBarActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_web_view);

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));

        if (getIntent().getBooleanExtra("show_controls", false)) {
            findViewById(R.id.web_controls).setVisibility(View.VISIBLE);
            findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the first page of the history a tap does nothing; only the close button
                    // ends the activity.
                    if (mWebView.canGoBack())
                        mWebView.goBack();
                }
            });
            findViewById(R.id.web_forward).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoForward())
                        mWebView.goForward();
                }
            });
            findViewById(R.id.web_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}

/*
 * Shows one URL from the intent in a full-screen WebView, with JavaScript and DOM storage enabled
 * and an optional title. The screen closes itself when the page navigates to the intent's
 * cleanedUrl.
 */
package com.lottery;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webbridge.WebAppBridge;

// A web page in its own screen; it closes when the page goes back to the web app (cleanedUrl)
public class CommonWebViewActivity extends Activity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        final String cleanedUrl = getIntent().getStringExtra("cleanedUrl");
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (cleanedUrl != null && cleanedUrl.equals(WebAppBridge.stripUrlQuery(url))) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

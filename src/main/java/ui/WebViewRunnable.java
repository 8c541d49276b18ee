package ui;

import android.webkit.WebView;

// Runs a script in the given WebView on the UI thread
public final class WebViewRunnable implements Runnable {
    private final WebView webView;
    private final String script;

    public WebViewRunnable(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(script, null);
    }
}

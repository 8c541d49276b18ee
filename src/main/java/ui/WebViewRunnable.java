package ui;

import android.webkit.WebView;

// Runs a script in the given WebView on the UI thread
public final class WebViewRunnable implements Runnable {
    private final WebView webView;
    private final String script;

    // The int is kept as the callers pass it; running the script needs nothing more
    public WebViewRunnable(WebView webView, String script, int source) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(script, null);
    }
}

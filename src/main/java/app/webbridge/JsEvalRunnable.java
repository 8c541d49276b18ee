package app.webbridge;

// Loads a javascript: URL into the main WebView on the UI thread
final class JsEvalRunnable implements Runnable {
    private final String js;

    // The int is kept as the callers pass it; running the script needs nothing more
    JsEvalRunnable(String js, int source) {
        this.js = js;
    }

    @Override
    public void run() {
        WebAppBridge.activity.webView.loadUrl(js);
    }
}

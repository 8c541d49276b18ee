package app.webbridge;

// Loads a javascript: URL into the main WebView on the UI thread
final class JsEvalRunnable implements Runnable {
    private final String js;

    JsEvalRunnable(String js) {
        this.js = js;
    }

    @Override
    public void run() {
        WebAppBridge.activity.webView.loadUrl(js);
    }
}

package app.webbridge;

// Waits for the answer to requestNotificationPermission
public final class PermissionResultCallback {
    // A refusal faster than this came without a dialog: the user refused for good
    private static final long NO_DIALOG_MILLIS = 500;

    private final WebAppBridge bridge;
    private final String callback;
    private final long startTime;

    public PermissionResultCallback(WebAppBridge bridge, String callback, long startTime) {
        this.bridge = bridge;
        this.callback = callback;
        this.startTime = startTime;
    }

    public void onResult(boolean granted) {
        if (granted) {
            bridge.requestNotificationPermission(callback);
        } else if (System.currentTimeMillis() - startTime < NO_DIALOG_MILLIS) {
            bridge.openNotificationSetting();
        }
    }
}

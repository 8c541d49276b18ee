/*
 * Hosts the web app in one WebView and exposes WebAppBridge to it as window.MyUtils. It also
 * receives the activity and permission results that the bridge's requests produce. Request code
 * 1003 is the image picker, 1002 is the save-image document, and 1001 covers the storage and
 * notification permission requests. Both result handlers take their pending state from static
 * WebAppBridge fields or from permissionCallback, then clear it before answering, so each request
 * gets at most one reply.
 */
package com.lottery.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webbridge.ImagePickerCallback;
import app.webbridge.PermissionResultCallback;
import app.webbridge.WebAppBridge;
import com.lottery.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class MainActivity extends Activity {
    // The name the page calls the bridge by: window.MyUtils
    public static final String JS_INTERFACE_NAME = "MyUtils";

    public WebView webView;
    public PermissionResultCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launch data is stored before the page loads, so the page's getIntentData can find it.
        saveIntentData(getIntent());
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        // The bridge is registered before loadUrl, so window.MyUtils exists from the first page
        // load.
        webView.addJavascriptInterface(new WebAppBridge(this), JS_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(getString(R.string.app_url));
    }

    // 启动参数（通知、链接）存为 JSON，由 getIntentData 交给页面
    private void saveIntentData(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // A launch without extras writes nothing and leaves any earlier stored value in place.
        if (extras == null || extras.isEmpty()) return;
        HashMap<String, Object> map = new HashMap<>();
        for (String key : extras.keySet()) {
            map.put(key, extras.get(key));
        }
        try {
            getSharedPreferences("intent_date", MODE_PRIVATE).edit()
                    .putString("intent_date_json", WebAppBridge.mapToJson(map)).apply();
        } catch (Exception e) {
            Log.e(JS_INTERFACE_NAME, "Unable to save intent data", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003) {
            ImagePickerCallback callback = WebAppBridge.pendingPickerCallback;
            // The pending callback is cleared before answering, so a repeated result cannot answer
            // the page twice.
            WebAppBridge.pendingPickerCallback = null;
            if (callback == null) return;
            // A cancelled pick, missing data and an unreadable stream all reach the page as the
            // same cancellation.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            String dataUrl = uri == null ? null : readDataUrl(uri);
            if (dataUrl == null) {
                callback.cancel();
            } else {
                callback.onSuccess(dataUrl);
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            WebAppBridge.writeImageToUri(data.getData());
        }
    }

    private String readDataUrl(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            String type = getContentResolver().getType(uri);
            // When the resolver reports no type, as for the test's file URI, the data URL is
            // labelled image/jpeg whatever the bytes are.
            return "data:" + (type != null ? type : "image/jpeg") + ";base64,"
                    + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(JS_INTERFACE_NAME, "Unable to read picked image", e);
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission and the first grant are read. Empty arrays count as refused,
        // with an empty permission name.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String permission = permissions.length > 0 ? permissions[0] : "";
        if (requestCode == 1003) {
            // With the permission granted, the chooser opens; with it refused, the pending picker
            // callback is cancelled and cleared.
            if (granted) {
                WebAppBridge.openImageChooser();
            } else if (WebAppBridge.pendingPickerCallback != null) {
                WebAppBridge.pendingPickerCallback.cancel();
                WebAppBridge.pendingPickerCallback = null;
            }
        } else if (requestCode == 1001 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            // A refused storage permission answers nothing.
            if (granted) WebAppBridge.saveImageToPublicDir();
        } else if (requestCode == 1001 && Manifest.permission.POST_NOTIFICATIONS.equals(permission)
                && permissionCallback != null) {
            PermissionResultCallback callback = permissionCallback;
            // The slot is emptied before onResult runs, so a second result for the same request
            // finds nothing to call.
            permissionCallback = null;
            callback.onResult(granted);
        }
    }
}

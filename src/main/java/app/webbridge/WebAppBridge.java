/*
 * Exposes native Android features to a page in the activity's WebView, with results returned
 * directly or by running a script that calls a named window function on the UI thread. The
 * constructor fills static fields that every method and static helper reads, so it must run before
 * any bridge call. Image picking and saving span several calls: a bridge method stores the pending
 * callback or decoded bytes and file name, then starts a permission request or activity (codes
 * 1001 to 1003), and the activity's result handling calls back into the static helpers. Other
 * methods read device identifiers, wrap AdjustTracker, open other WebView activities and manage a
 * shared-preferences store.
 */
package app.webbridge;

import adjust.AdjustEventTokens;
import adjust.AdjustTracker;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lottery.CommonWebViewActivity;
import com.lottery.GameWebViewActivity;
import com.lottery.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import notification.NotificationChannelHelper;
import ui.WebViewRunnable;

public final class WebAppBridge {
    /**
     * Static so the static helpers below can reach the activity; each constructor call replaces
     * it, so the latest bridge instance's activity wins.
     */
    public static MainActivity activity;
    public static Context appContext;

    // Image picker and image save state
    public static ImagePickerCallback pendingPickerCallback;
    /**
     * Decoded image held between savaBase64Img and whichever helper finally writes it, possibly
     * after a permission or save-dialog round trip; each save overwrites it.
     */
    public static byte[] imageBytes;
    public static String imageFileName;

    public WebAppBridge(MainActivity a) {
        activity = a;
        appContext = a.getApplicationContext();
    }

    /**
     * Sends a JSON payload to a page function; silently does nothing when the bridge is not
     * initialised, the name is null or empty, or the activity has no WebView yet.
     */
    public static void runCallback(String callbackName, JSONObject payload) {
        if (activity == null || appContext == null || callbackName == null || callbackName.isEmpty()) {
            return;
        }

        WebView webView = activity.webView;
        if (webView == null) {
            return;
        }

        // String.valueOf turns a null payload into the literal null, so the page function still
        // gets called, with null.
        String script = callbackScript(callbackName, String.valueOf(payload));

        // Bridge methods run on a WebView background thread, while WebView calls belong on the UI
        // thread, hence the hop.
        activity.runOnUiThread(new WebViewRunnable(webView, script));
    }

    // 按名称（支持 a.b.c 形式）在 window 上查找回调函数并以给定参数调用
    private static String callbackScript(String callbackName, String argument) {
        // Resolves the name first as one window property, then as a dotted path: for
        // "app.onResult" the lookup window["app.onResult"] fails, the split gives
        // ["app","onResult"], and the loop walks window.app.onResult. The argument is spliced in
        // unquoted, so callers must pass a valid JavaScript expression (JSON text, a quoted
        // string). A missing function or property errors are swallowed, so nothing runs and no
        // error reaches the page. The name is quoted with JSONObject.quote, so quotes in it cannot
        // break out of the string literal.
        return "(function(){"
                + "var callbackName=" + JSONObject.quote(callbackName == null ? "" : callbackName) + ";"
                + "var payload=" + argument + ";"
                + "var fn=null;"
                + "try{fn=window[callbackName];}catch(e){}"
                + "if(typeof fn!=='function'){"
                + "fn=window;var parts=callbackName.split('.');"
                + "for(var i=0;i<parts.length&&fn!=null;i++){try{fn=fn[parts[i]];}catch(e){fn=null;}}"
                + "}"
                + "if(typeof fn==='function'){fn(payload);}"
                + "})()";
    }

    // 将 Map 转为 JSON 字符串
    public static String mapToJson(HashMap<String, Object> map) throws JSONException {
        // With org.json, putting a null value removes the key, so null map entries are absent from
        // the output.
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj.toString();
    }

    // ===================== Image Picker =====================

    @JavascriptInterface
    public void openImagePicker(String callback) {
        if (activity == null) return;
        // Stored before the permission check so the callback is still available after the
        // asynchronous permission result or chooser result arrives.
        pendingPickerCallback = new ImagePickerCallback(callback);

        // On Android 13 and above the chooser opens without requesting READ_EXTERNAL_STORAGE;
        // below that, a missing grant triggers a request with code 1003 instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||  // Android 13+ 用新权限
                activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openImageChooser();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                openImageChooser();
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
            }
        }
    }

    public static void openImageChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Intent chooser = Intent.createChooser(intent, "选择图片");
            // The chooser result comes back to the activity under request code 1003, the same code
            // the permission request in openImagePicker uses.
            activity.startActivityForResult(chooser, 1003);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有找到图片选择应用", Toast.LENGTH_SHORT).show();
            // With no app to pick images, the pending callback is cancelled and cleared so the
            // page is not left waiting.
            if (pendingPickerCallback != null) {
                pendingPickerCallback.cancel();
                pendingPickerCallback = null;
            }
        }
    }

    // 移除 URL 查询参数
    public static String stripUrlQuery(String url) {
        // Rebuilds the URI from scheme, authority and path only, so both query and fragment are
        // dropped; a URL with path /p and query a=1 comes back ending in /p.
        if (url == null) return null;
        try {
            Uri uri = Uri.parse(url);
            return new Uri.Builder()
                    .scheme(uri.getScheme())
                    .authority(uri.getAuthority())
                    .path(uri.getPath())
                    .build()
                    .toString();
        } catch (Exception e) {
            // Fallback cuts at the first '?'; when '?' is absent or the very first character, the
            // input comes back unchanged.
            int qIdx = url.indexOf('?');
            return qIdx > 0 ? url.substring(0, qIdx) : url;
        }
    }

    @JavascriptInterface
    public boolean areNotificationsEnabled() {
        return checkNotificationPermission();
    }

    @JavascriptInterface
    public boolean checkNotificationPermission() {
        // Returns false at the first failed gate: runtime permission on Android 13+, then the
        // app-wide notification switch, then the channel set to IMPORTANCE_NONE on Android 8+.
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState = appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            Log.d("test", "POST_NOTIFICATIONS = " + permissionState);
            Log.d("test", "PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                Log.d("test", "PERMISSION_GRANTEDinvoke = ");
                return false;
            }
        }
        Log.d("test", "PERMISSION_GRANTEDinvoke999");
        boolean enabled = notificationManager.areNotificationsEnabled();
        if (!enabled) { return false; }
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelHelper.getChannel(notificationManager);
            // A null channel from the helper counts as enabled, so only an explicitly silenced
            // channel fails this check.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    @JavascriptInterface
    public void openNotificationSetting() {
        Log.e("1111","openNotificationSetting: ");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ the system reports a rationale after an earlier denial, and in that
            // case the permission dialog is shown again instead of opening settings.
            boolean rationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            if (rationale) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                return;
            }
        }
        // Android 8+ has a per-app notification settings screen; older versions fall back to the
        // general app details page.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivityForResult(settingsIntent, 1001);
        }else{
            Intent detailsIntent = new Intent();
            detailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            detailsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(detailsIntent, 1001);
        }
    }

    @JavascriptInterface
    public void requestNotificationPermission(final String callback) {
        // 旧系统或已授权时直接回调成功
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
            // Android below 13 has no runtime notification permission, so success is reported at
            // once, as the JavaScript string literal 'success'.
            String js = "javascript:" + callbackScript(callback, "'success'");
            activity.runOnUiThread(new JsEvalRunnable(js));
            return;
        }
        // The request time is kept in the callback object alongside the page callback name, for
        // use when the permission result arrives.
        long startTime = System.currentTimeMillis();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        activity.permissionCallback = new PermissionResultCallback(this, callback, startTime);
    }

    @JavascriptInterface
    public void getFireBaseToken(final String callbackId) {
        // Only a success listener is registered, so a failed token fetch produces no callback to
        // the page.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new ImagePickerCallback(callbackId));
    }

    @JavascriptInterface
    public String getGID() {
        if (appContext == null) {
            Log.w("MyUtils", "getGID called before context initialization");
            return "";
        }

        // Skipping the lookup when Play services is unavailable avoids the exception path below
        // for the common case of devices without it.
        int availability = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(appContext, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        if (availability != ConnectionResult.SUCCESS) {
            Log.i("MyUtils", "Google Play services unavailable, skip GAID lookup: " + availability);
            return "";
        }

        try {
            // This call blocks, which the bridge's background thread tolerates; an ID is returned
            // only when the user has not limited ad tracking, otherwise the empty string.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            if (info != null && !info.isLimitAdTrackingEnabled()) {
                return info.getId();
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.i("MyUtils", "Unable to read GAID because Google Play services is unavailable", e);
        } catch (IOException e) {
            Log.w("MyUtils", "Unable to read GAID due to transient I/O issue", e);
        } catch (Exception e) {
            Log.e("MyUtils", "Unexpected getGID failure", e);
        }
        return "";
    }

    @JavascriptInterface
    public String getAndroidId() {
        // Never returns null to the page; a missing ANDROID_ID becomes the empty string.
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    @JavascriptInterface
    public void openInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the activity is started from the application context rather than from an
        // activity.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(browserIntent);
    }

    @JavascriptInterface
    public void initAdjust(final String appToken, final String environment, final String callback) {
        JSONObject result;
        // Locking on AdjustTracker.class serialises initialisation with trackAdjustEventById,
        // which takes the same lock.
        synchronized (AdjustTracker.class) {
            // Used as is when the context is null; otherwise replaced by a non-empty saved
            // "default_tracker" and trimmed, so a saved value of only spaces ends up as the empty
            // string.
            String defaultTracker = "YOUR_DEFAULT_TRACKER";
            if (appContext != null) {
                String savedTracker = appContext.getApplicationContext()
                        .getSharedPreferences("adjust_config", Context.MODE_PRIVATE)
                        .getString("default_tracker", "");
                if (!TextUtils.isEmpty(savedTracker)) {
                    defaultTracker = savedTracker;
                }
                defaultTracker = defaultTracker == null ? "" : defaultTracker.trim();
            }
            result = AdjustTracker.init(appContext, appToken, environment, defaultTracker);
        }
        // The callback runs outside the lock, after AdjustTracker.init has built the result
        // object.
        runCallback(callback, result);
    }

    @JavascriptInterface
    public boolean isAdjustInitialized() {
        return AdjustTracker.initialized;
    }

    @JavascriptInterface
    public String getAdjustStatus() {
        // Built from AdjustTracker's static state; a JSONException while filling it is ignored,
        // returning whatever fields were already set.
        JSONObject status = AdjustTracker.createResult(true);
        try {
            status.put("initialized", AdjustTracker.initialized);
            status.put("appToken", AdjustTracker.appToken);
            status.put("environment", AdjustTracker.environment);
            status.put("defaultTracker", AdjustTracker.defaultTracker);
            status.put("attribution", AdjustTracker.attribution);
            // Wraps the configured token map in a new JSONObject, so the page receives it as a
            // nested object.
            status.put("eventTokens", new JSONObject(AdjustEventTokens.configuredTokens));
        } catch (JSONException ignored) {
        }
        return status.toString();
    }

    @JavascriptInterface
    public String getAdjustEventTokens() {
        return new JSONObject(AdjustEventTokens.configuredTokens).toString();
    }

    @JavascriptInterface
    public void trackAdjustEventByName(String eventName, String params, String callback) {
        // Name-to-token lookup and params parsing happen inside AdjustTracker; the result object
        // is forwarded unchanged to the page callback.
        JSONObject result = AdjustTracker.trackEventByName(eventName, params);
        runCallback(callback, result);
    }

    @JavascriptInterface
    public void trackAdjustEvent(String eventToken, String params, String callback) {
        JSONObject result = AdjustTracker.trackEvent(eventToken, params);
        runCallback(callback, result);
    }

    @JavascriptInterface
    public void trackAdjustEventById(int eventId, double revenue, String currency) {
        JSONObject result;
        synchronized (AdjustTracker.class) {
            result = AdjustTracker.createResult(false);
            String eventName;
            // Only ids 0 to 3 map to event names; any other id leaves the name empty and is
            // rejected below.
            switch (eventId) {
                case 0:
                    eventName = "register";
                    break;
                case 1:
                    eventName = "login";
                    break;
                case 2:
                    eventName = "purchase";
                    break;
                case 3:
                    eventName = "first_deposit";
                    break;
                default:
                    eventName = "";
                    break;
            }
            if (TextUtils.isEmpty(eventName)) {
                AdjustTracker.fail("unknown eventId: " + eventId, result);
            } else {
                JSONObject params = new JSONObject();
                try {
                    if (eventId == 2 || eventId == 3) {
                        // Purchase and first deposit need a finite revenue above zero, so NaN,
                        // infinity, 0 and negatives are all rejected before currency is checked.
                        if (Double.isNaN(revenue) || Double.isInfinite(revenue) || revenue <= 0) {
                            AdjustTracker.fail("amount must be a finite positive number", result);
                        } else {
                            // Trimmed and upper-cased with Locale.ROOT so the check does not
                            // depend on the device locale; a null currency becomes empty and fails
                            // the three-letter test.
                            String normalizedCurrency = currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
                            if (!normalizedCurrency.matches("[A-Z]{3}")) {
                                AdjustTracker.fail("currency must be a three-letter currency code", result);
                            } else {
                                params.put("revenue", revenue);
                                params.put("currency", normalizedCurrency);
                                result = AdjustTracker.trackEventByName(eventName, params.toString());
                                result.put("eventId", eventId);
                            }
                        }
                    } else {
                        // Register and login are tracked with an empty params object.
                        result = AdjustTracker.trackEventByName(eventName, params.toString());
                        result.put("eventId", eventId);
                    }
                } catch (JSONException e) {
                    AdjustTracker.fail(e.getMessage(), result);
                }
            }
        }
        // A result without a success field counts as rejected.
        if (result.optBoolean("success", false)) {
            Log.d("MyUtils", "Adjust event submitted: " + result);
        } else {
            Log.e("MyUtils", "Adjust event rejected: " + result);
        }
    }

    @JavascriptInterface
    public void openCommonActivity(String url, String title, String cleanedUrl) {
        Log.i("test", "openCommonActivity: " + url);
        if (appContext == null) {
            Log.e("MyUtils", "Context not initialized!");
            return;
        }
        Intent intent = new Intent(appContext, CommonWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("cleanedUrl", cleanedUrl);
        // Starting from the application context needs a new task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openGameActivity(String url, String isVertical, String cleanedUrl, String ShowDialog) {
        Log.i("test", "openGameActivity: " + url);
        if (appContext == null) {
            Log.e("MyUtils", "Context not initialized!");
            return;
        }
        Intent intent = new Intent(appContext, GameWebViewActivity.class);
        intent.putExtra("url", url);
        // Both flags arrive as strings and are parsed to ints, e.g. "1" becomes 1; a non-numeric
        // value throws NumberFormatException and no activity starts.
        intent.putExtra("isVertical", Integer.parseInt(isVertical));
        intent.putExtra("cleanedUrl", cleanedUrl);
        intent.putExtra("ShowDialog", Integer.parseInt(ShowDialog));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @JavascriptInterface
    public String getStringInPrefs(String key) {
        // Missing keys read as the empty string, so the page cannot tell an absent key from one
        // stored as empty.
        return appContext.getSharedPreferences("domain_config", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    @JavascriptInterface
    public void setStringInPrefs(String key, String value) {
        appContext.getSharedPreferences("domain_config", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public String getStorageKeys() {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("domain_config", Context.MODE_PRIVATE);
            Set<String> allKeys = prefs.getAll().keySet();
            JSONArray arr = new JSONArray();
            for (String key : allKeys) {
                // Keys whose value is an empty string are left out; a non-string value makes
                // getString throw, and the catch returns "[]".
                String val = prefs.getString(key, "");
                if (!val.isEmpty()) arr.put(key);
            }
            return arr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "[]";
    }

    @JavascriptInterface
    public void removeStorageKey(String key) {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("domain_config", Context.MODE_PRIVATE);
            prefs.edit().remove(key).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void clearAllStorage() {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("domain_config", Context.MODE_PRIVATE);
            // apply writes asynchronously, so the in-memory store is cleared at once while the
            // disk write follows later.
            prefs.edit().clear().apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getAppVersion() {
        try {
            // Any failure reading package info yields the fixed fallback JSON below; a failure
            // reading only the label keeps the other fields and sets appName to "unknown".
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            JSONObject obj = new JSONObject();
            obj.put("versionName", pInfo.versionName);
            obj.put("versionCode", pInfo.versionCode);
            obj.put("packageName", pInfo.packageName);
            String appName;
            try {
                final PackageManager pm = appContext.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(appContext.getPackageName(), 0);
                appName = pm.getApplicationLabel(ai).toString();
            } catch (Exception e) {
                e.printStackTrace();
                appName = "unknown";
            }
            obj.put("appName", appName);
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{\"versionName\":\"unknown\",\"versionCode\":0,\"packageName\":\"unknown\",\"appName\":\"unknown\"}";
    }

    @JavascriptInterface
    public void getIntentData(final String callback) {
        if (activity == null) {
            return;
        }
        // The stored value is read and then overwritten with the empty string, so the data is
        // delivered once and later calls receive "".
        SharedPreferences sp = activity.getSharedPreferences("intent_date", Context.MODE_PRIVATE);
        String data = sp.getString("intent_date_json", "");
        sp.edit().putString("intent_date_json", "").apply();
        // JSONObject.quote turns the stored text into a JavaScript string literal, so it reaches
        // the page function as a string, not parsed JSON.
        String js = "javascript:" + callbackScript(callback, JSONObject.quote(data));
        activity.runOnUiThread(new JsEvalRunnable(js));
    }

    @JavascriptInterface
    public void getInstallData() {
    }

    @JavascriptInterface
    public void savaBase64Img(String base64Data) {
        try {
            // 解析Base64
            String base64 = base64Data;
            // Strips a data URL header: everything up to and including the seven-character
            // "base64," marker is skipped; input without the marker is decoded whole.
            int startIndex = base64Data.indexOf("base64,");
            if (startIndex != -1) {
                base64 = base64Data.substring(startIndex + 7);
            }

            final byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // The name uses the current time in milliseconds with a .jpg suffix, regardless of the
            // actual image format.
            final String fileName = "image_" + System.currentTimeMillis() + ".jpg";

            // On Android 13+ the bytes and name are held until the save dialog returns a URI under
            // request code 1002.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+: 保存对话框不需要权限
                imageBytes = bytes;
                imageFileName = fileName;
                launchSaveDialog();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10-12: 使用 MediaStore 不需要权限
                imageBytes = bytes;
                // On Android 10 to 12 the write happens at once through MediaStore, using the name
                // passed directly.
                saveImageToMediaStore(fileName);
            } else {
                // Android 9 及以下: 需要 WRITE_EXTERNAL_STORAGE
                imageBytes = bytes;
                imageFileName = fileName;
                // On Android 9 and below, when the write permission is missing, the bytes stay in
                // the static fields until the permission result, code 1001, which the notification
                // requests also use.
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1001);
                } else {
                    saveImageToPublicDir();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Save failed!", Toast.LENGTH_SHORT).show();
        }
    }

    // ===================== Helper Methods =====================

    // Android 13+: 调起系统保存对话框
    public static void launchSaveDialog() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, imageFileName);
        try {
            // Only starts the dialog; the chosen URI is delivered to the activity under code 1002
            // and is expected to reach writeImageToUri.
            activity.startActivityForResult(intent, 1002);
        } catch (Exception e) {
            Toast.makeText(activity, "Save failed!", Toast.LENGTH_SHORT).show();
        }
    }

    // Android 9 及以下: 直接保存到公共目录（Android 10+ 改用 MediaStore）
    public static void saveImageToPublicDir() {
        try {
            // Guards against reaching the direct file path on Android 10+, where writes go through
            // MediaStore instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveImageToMediaStore(imageFileName);
                return;
            }
            File picDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File appDir = new File(picDir, "LotteryApp");
            // Saves into an app subfolder of the public Pictures directory, creating it if needed
            // and aborting when creation fails.
            if (!appDir.exists() && !appDir.mkdirs()) {
                Toast.makeText(activity, "Save failed!", Toast.LENGTH_SHORT).show();
                return;
            }
            File file = new File(appDir, imageFileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(imageBytes);
                Toast.makeText(activity, "Image saved!", Toast.LENGTH_SHORT).show();
                // 通知媒体库扫描新文件
                Intent scanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The media scan broadcast makes the new file show up in gallery apps.
                scanIntent.setData(Uri.fromFile(file));
                activity.sendBroadcast(scanIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Save failed!", Toast.LENGTH_SHORT).show();
        }
    }

    // 把图片写入给定的 URI
    public static void writeImageToUri(Uri uri) {
        try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
            // openOutputStream may return null, in which case nothing is written and no toast is
            // shown.
            if (os != null) {
                os.write(imageBytes);
                Toast.makeText(activity, "Image saved!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Save failed!", Toast.LENGTH_SHORT).show();
        }
    }

    // Android 10+: MediaStore 保存（不需要权限）
    public static void saveImageToMediaStore(String fileName) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH places the entry in the same Pictures subfolder that
            // saveImageToPublicDir uses on older versions.
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/LotteryApp");

            Uri uri = activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert failed; nothing is written and no message is shown.
            if (uri != null) {
                writeImageToUri(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Save failed!", Toast.LENGTH_SHORT).show();
        }
    }

}

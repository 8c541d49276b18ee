/*
 * Starts MainActivity from the package's launch intent under Robolectric, then takes the
 * WebAppBridge registered as "MyUtils" and calls it as the page would. Answers are checked by
 * parsing the script last handed to the main WebView, whether it was evaluated directly or loaded
 * as a javascript: URL. Activity results are fed back through the activity's shadow, and
 * permission answers go straight into onRequestPermissionsResult. Adjust tests reset the static
 * SDK and tracker state before each run, and the web page and game screens are built from the
 * intents the bridge starts.
 */
package com.lottery.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import adjust.AdjustEventTokens;
import adjust.AdjustTracker;
import app.webbridge.WebAppBridge;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.LogLevel;
import com.lottery.CommonWebViewActivity;
import com.lottery.GameWebViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The bridge as the page calls it, on a MainActivity started as Android starts it
@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    private MainActivity activity;
    private WebAppBridge bridge;

    @Before
    public void start() {
        // Each test gets a fresh activity and bridge, but static bridge and tracker fields carry
        // over between tests unless a test resets them.
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lottery"));
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("MyUtils");
    }

    // What a script handed to the page passes to the callback
    private static Object payload(String script, String callback) throws Exception {
        // The callback name is checked first, so a payload meant for another callback fails the
        // test instead of being parsed.
        assertTrue(script, script.contains("var callbackName=\"" + callback + "\";var payload="));
        // The 12 skipped characters are "var payload=". The text up to ";var fn=" is parsed as one
        // JSON value, so it can be an object or a string. For example, "var
        // payload=\"success\";var fn=" yields "success".
        String rest = script.substring(script.indexOf("var payload=") + 12);
        return new JSONTokener(rest.substring(0, rest.indexOf(";var fn="))).nextValue();
    }

    private JSONObject answer(String callback) throws Exception {
        return (JSONObject) payload(shadowOf(activity.webView).getLastEvaluatedJavascript(), callback);
    }

    private String loadedUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private IntentForResult nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startOpensTheWebAppWithTheBridge() {
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage("com.lottery").getComponent().getClassName());
        // MainActivity loads R.string.app_url, so this string is that value in the test build.
        assertEquals("http://localhost:8080/", loadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void pageStorage() {
        bridge.setStringInPrefs("a", "1");
        bridge.setStringInPrefs("b", "2");
        assertEquals("1", bridge.getStringInPrefs("a"));
        assertEquals("", bridge.getStringInPrefs("missing"));
        // The pattern accepts the two keys in either order.
        assertTrue(bridge.getStorageKeys().matches("\\[\"(a\",\"b|b\",\"a)\"]"));
        bridge.removeStorageKey("a");
        assertEquals("[\"b\"]", bridge.getStorageKeys());
        bridge.clearAllStorage();
        assertEquals("[]", bridge.getStorageKeys());
    }

    @Test
    public void appInfoDeviceIdAndBrowser() throws Exception {
        JSONObject version = new JSONObject(bridge.getAppVersion());
        // Only these four fields are copied into a new object and compared, so other fields in the
        // version answer do not matter.
        assertEquals("{\"appName\":\"Lottery\",\"packageName\":\"com.lottery\",\"versionCode\":1,\"versionName\":\"1.0\"}",
                new JSONObject(version, new String[]{"appName", "packageName", "versionCode", "versionName"}).toString());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", bridge.getAndroidId());
        bridge.openInBrowser("https://example.org/page");
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
    }

    @Test
    public void launchDataReachesThePageOnce() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).putExtra("type", "news").putExtra("id", 7));
        bridge.getIntentData("cb");
        // This answer arrives as a javascript: URL rather than through evaluateJavascript.
        assertTrue(loadedUrl().startsWith("javascript:"));
        // The payload is a JSON string that holds the saved extras, so it is parsed a second time.
        // The int extra 7 survives as a number.
        JSONObject data = new JSONObject((String) payload(loadedUrl(), "cb"));
        assertEquals("news", data.getString("type"));
        assertEquals(7, data.getInt("id"));
        bridge.getIntentData("cb");
        // The second request gets an empty string, which shows the launch data is handed over only
        // once.
        assertEquals("", payload(loadedUrl(), "cb"));
    }

    @Test
    public void pickImageOrCancel() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File file = new File(activity.getCacheDir(), "pick.png");
        Files.write(file.toPath(), image);
        bridge.openImagePicker("onPick");
        IntentForResult chooser = nextForResult();
        assertEquals(1003, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The file URI has no resolver type, so the expected data URL is labelled image/jpeg.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP), answer("onPick").getString("data"));

        bridge.openImagePicker("onPick");
        // A cancelled pick with no data must answer the cancellation and leave no pending callback
        // behind.
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"success\":false,\"message\":\"cancelled\"}", answer("onPick").toString());
        assertNull(WebAppBridge.pendingPickerCallback);
    }

    @Test
    public void saveImage() throws Exception {
        // Two images of different lengths are saved in turn, so the second save must write its own
        // bytes to its own document.
        for (byte[] image : new byte[][]{{1, 2, 3, 4, 5}, {6, 7}}) {
            File file = new File(activity.getCacheDir(), "saved" + image.length + ".jpg");
            bridge.savaBase64Img("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP));
            IntentForResult dialog = nextForResult();
            assertEquals(1002, dialog.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            assertArrayEquals(image, Files.readAllBytes(file.toPath()));
            assertEquals("Image saved!", ShadowToast.getTextOfLatestToast());
        }
        // A body that is not valid Base64 ends in the failure toast, and no document is requested.
        bridge.savaBase64Img("data:image/png;base64,A");
        assertEquals("Save failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsOn() {
        // POST_NOTIFICATIONS is not granted at start, so the check is false.
        assertFalse(bridge.checkNotificationPermission());
        shadowOf(activity.getApplication()).grantPermissions(NOTIFICATIONS);
        assertTrue(bridge.areNotificationsEnabled());
        activity.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "fcm_fallback_notification_channel", "Push", NotificationManager.IMPORTANCE_NONE));
        // The test expects a push channel with importance NONE to make the check false again, even
        // though the permission is granted.
        assertFalse(bridge.checkNotificationPermission());
    }

    @Test
    public void notificationSettings() {
        bridge.openNotificationSetting();
        IntentForResult settings = nextForResult();
        // The settings screen is started for result with request 1001.
        assertEquals(1001, settings.requestCode);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.intent.getAction());
        assertEquals("com.lottery", settings.intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void askForNotifications() throws Exception {
        bridge.requestNotificationPermission("onPerm");
        assertArrayEquals(new String[]{NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(NOTIFICATIONS);
        // The grant reaches PermissionResultCallback, which asks again through the bridge; this
        // time the permission is already held, so the page gets "success".
        activity.onRequestPermissionsResult(1001, new String[]{NOTIFICATIONS}, new int[]{PERMISSION_GRANTED});
        assertEquals("success", payload(loadedUrl(), "onPerm"));
        assertNull(activity.permissionCallback);

        // Already granted, asked on the bridge's thread: the answer waits for the UI thread
        Thread page = new Thread(() -> bridge.requestNotificationPermission("again"));
        page.start();
        page.join();
        // After join, the last URL still carries the first answer, because the second is only
        // posted to the main looper.
        assertEquals("success", payload(loadedUrl(), "onPerm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", payload(loadedUrl(), "again"));
    }

    @Test
    public void refusedNotifications() throws Exception {
        bridge.requestNotificationPermission("onPerm");
        nextForResult(); // the system's permission dialog
        // 600 ms is longer than PermissionResultCallback's 500 ms limit, so this refusal counts as
        // one made in the dialog and opens nothing.
        Thread.sleep(600); // the user read it
        activity.onRequestPermissionsResult(1001, new String[]{NOTIFICATIONS}, new int[]{PERMISSION_DENIED});
        assertNull(nextForResult());

        bridge.requestNotificationPermission("onPerm");
        nextForResult();
        // This refusal comes at once, under 500 ms, so it is taken as a permanent refusal and the
        // notification settings open.
        activity.onRequestPermissionsResult(1001, new String[]{NOTIFICATIONS}, new int[]{PERMISSION_DENIED});
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextForResult().intent.getAction());
        // A refusal sends the page no answer, so the last loaded URL is still the app's start
        // page.
        assertEquals("http://localhost:8080/", loadedUrl());
    }

    @Test
    public void pushToken() throws Exception {
        bridge.getFireBaseToken("onToken");
        shadowOf(Looper.getMainLooper()).idle(); // the task's listeners run on the main thread
        String token = answer("onToken").getString("data");
        assertFalse(token.isEmpty());
        bridge.getFireBaseToken("onToken");
        shadowOf(Looper.getMainLooper()).idle();
        // A second request must return the same token.
        assertEquals(token, answer("onToken").getString("data"));
    }

    @Test
    public void advertisingId() {
        // The host has no Google-signed Play services: no id, as on a device without them
        assertEquals("", bridge.getGID());
    }

    // The SDK and the tracker are static: each Adjust test starts them anew
    private void resetAdjust() {
        AdjustTestOptions reset = new AdjustTestOptions();
        reset.teardown = true;
        reset.context = activity;
        Adjust.setTestOptions(reset);
        // Without this, AdjustTracker.init would return early and never configure the freshly
        // torn-down SDK.
        AdjustTracker.initialized = false;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void adjustSetUp() throws Exception {
        resetAdjust();
        // An empty app token makes the config invalid, so init fails and leaves the tracker
        // uninitialized for the next call.
        bridge.initAdjust("", "sandbox", "onInit");
        assertFalse(answer("onInit").getBoolean("success"));
        bridge.initAdjust("abcdefghijkl", "sandbox", "onInit");
        assertTrue(answer("onInit").getBoolean("success"));
        assertTrue(bridge.isAdjustInitialized());
        JSONObject status = new JSONObject(bridge.getAdjustStatus());
        assertEquals("abcdefghijkl", status.getString("appToken"));
        assertEquals("sandbox", status.getString("environment"));
        // The status embeds the same event tokens the bridge returns on their own.
        assertEquals(bridge.getAdjustEventTokens(), status.getJSONObject("eventTokens").toString());
    }

    @Test
    public void adjustEvents() throws Exception {
        resetAdjust();
        // The level is locked at DEBUG so the SDK logs each tracked event under the "Adjust" tag.
        AdjustFactory.getLogger().setLogLevel(LogLevel.DEBUG, false);
        AdjustFactory.getLogger().lockLogLevel();
        bridge.initAdjust("abcdefghijkl", "sandbox", null);
        bridge.trackAdjustEventByName("login", "{}", "onEvent");
        assertTrue(answer("onEvent").getBoolean("success"));
        bridge.trackAdjustEvent("abc123", "{\"revenue\":2.5,\"currency\":\"EUR\",\"order\":\"7\"}", "onEvent");
        assertTrue(answer("onEvent").getBoolean("success"));
        for (String tracked : new String[]{"(event'" + AdjustEventTokens.configuredTokens.get("login") + "')",
                "(event(2.50000 EUR, 'abc123'))"}) {
            // Tracking finishes after the bridge call returns, so the log is polled every 50 ms,
            // up to 200 times or about 10 seconds. Revenue 2.5 with EUR is logged as "2.50000
            // EUR".
            for (int i = 0; !ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.endsWith(tracked)); i++) {
                assertTrue("not tracked: " + tracked, i < 200);
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void adjustRefusals() throws Exception {
        resetAdjust();
        bridge.trackAdjustEventByName("login", "{}", "onEvent");
        // "login" is a known name, so the uninitialized check is the one that fails.
        assertEquals("Adjust not initialized", answer("onEvent").getString("message"));
        bridge.initAdjust("abcdefghijkl", "sandbox", null);
        bridge.trackAdjustEventByName("unknown", "{}", "onEvent");
        assertEquals("unknown event name: unknown", answer("onEvent").getString("message"));
        bridge.trackAdjustEvent("abc123", "[1]", "onEvent");
        assertEquals("params must be a JSON object", answer("onEvent").getString("message"));
        // The log is cleared so that only the three rejections from trackAdjustEventById are
        // counted.
        ShadowLog.clear();
        bridge.trackAdjustEventById(9, 0, null);
        bridge.trackAdjustEventById(2, 0, "EUR");
        bridge.trackAdjustEventById(3, 10, "us");
        // The three calls must be rejected for an unknown id, a bad amount and a bad currency,
        // each logged under the bridge's tag.
        assertEquals(3, ShadowLog.getLogsForTag("MyUtils").stream().filter(l -> l.msg.startsWith("Adjust event rejected")
                && l.msg.matches(".*(unknown eventId: 9|amount must be|currency must be).*")).count());
    }

    private static WebView webViewOf(Activity screen) {
        // setContentView put the WebView as the only child of the content frame.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void webPageScreenClosesOnReturnToTheApp() {
        bridge.openCommonActivity("https://web.test/help?a=1", "Help", "https://web.test/home");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        CommonWebViewActivity screen = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        WebView page = webViewOf(screen);
        assertEquals("https://web.test/help?a=1", shadowOf(page).getLastLoadedUrl());
        assertEquals("Help", screen.getTitle());
        // A URL whose path differs from cleanedUrl loads normally and leaves the screen open.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://web.test/other?x=1"));
        assertFalse(screen.isFinishing());
        // The same path with an added query matches cleanedUrl, so the screen closes and the load
        // is stopped.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://web.test/home?token=1"));
        assertTrue(screen.isFinishing());
    }

    private GameWebViewActivity openGame(String isVertical, String showDialog) {
        // The bridge takes orientation and dialog flags as strings and passes them on to the game
        // screen.
        bridge.openGameActivity("https://web.test/game", isVertical, "https://web.test/home", showDialog);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(GameWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void gameScreen() {
        GameWebViewActivity game = openGame("0", "0");
        assertEquals("https://web.test/game", shadowOf(webViewOf(game)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        game.onBackPressed();
        assertTrue(game.isFinishing());
        // A flag that is not a number makes the bridge throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> openGame("x", "0"));
    }

    @Test
    public void gameBackAsksBeforeLeaving() {
        GameWebViewActivity game = openGame("1", "1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            game.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Idling the main looper lets the button's click handling run before isFinishing is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Stay keeps the game open; only the leave button finishes it.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, game.isFinishing());
        }
    }
}

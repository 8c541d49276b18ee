/*
 * Wraps the Adjust SDK for the web bridge, and every method returns a JSON result object that
 * always carries a "success" flag. init must succeed before any event is tracked. It starts the
 * SDK, hooks Adjust's resume and pause calls to every activity, and records the configuration in
 * static fields. trackEventByName maps a name to its token through AdjustEventTokens and then uses
 * the same path as trackEvent. All three entry points are synchronized on the class, so init and
 * tracking never interleave; trackEventByName can call trackEvent because the lock is reentrant.
 */
package adjust;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// The app's wrapper around the Adjust SDK, as the web bridge reads it
public final class AdjustTracker {
    /**
     * Becomes true only at the end of a successful init, so a failed init leaves it false and the
     * next call can try again.
     */
    public static boolean initialized;
    public static String appToken;
    public static String environment;
    public static String defaultTracker;
    /**
     * Set by the SDK's attribution listener and stays null until the SDK reports an attribution.
     */
    public static JSONObject attribution;

    private AdjustTracker() {
    }

    public static JSONObject createResult(boolean success) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Changes the given object in place, forcing "success" to false and adding the message, then
     * returns that same object.
     */
    public static JSONObject fail(String message, JSONObject result) {
        try {
            result.put("success", false);
            result.put("message", message);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static synchronized JSONObject init(Context context, String token, String env, String tracker) {
        JSONObject result = createResult(true);
        // A second call after success returns success at once and ignores the new token,
        // environment and tracker.
        if (initialized) {
            return result;
        }
        AdjustConfig config = new AdjustConfig(context, token, env);
        if (!config.isValid()) {
            return fail("invalid Adjust config: check the app token and the environment (sandbox or production)", result);
        }
        if (!TextUtils.isEmpty(tracker)) {
            config.setDefaultTracker(tracker);
        }
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution a) {
                try {
                    attribution = new JSONObject().put("trackerToken", a.trackerToken).put("trackerName", a.trackerName)
                            .put("network", a.network).put("campaign", a.campaign).put("adgroup", a.adgroup)
                            .put("creative", a.creative).put("clickLabel", a.clickLabel).put("adid", a.adid);
                } catch (JSONException ignored) {
                }
            }
        });
        // The SDK is started before the lifecycle hook is registered, so no resume or pause
        // reaches Adjust ahead of onCreate.
        Adjust.onCreate(config);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Lifecycle());
        Adjust.onResume(); // the page that calls this is already in the foreground
        // The fields are written only once the SDK is running, so they describe a live
        // configuration.
        appToken = token;
        environment = env;
        defaultTracker = tracker;
        initialized = true;
        return result;
    }

    public static synchronized JSONObject trackEvent(String eventToken, String paramsJson) {
        JSONObject result = createResult(true);
        if (!initialized) {
            return fail("Adjust not initialized", result);
        }
        JSONObject params;
        try {
            // A null or empty string counts as no parameters, while text that is not a JSON
            // object, such as "[1]", is refused.
            params = TextUtils.isEmpty(paramsJson) ? new JSONObject() : new JSONObject(paramsJson);
        } catch (JSONException e) {
            return fail("params must be a JSON object", result);
        }
        AdjustEvent event = new AdjustEvent(eventToken);
        if (!event.isValid()) {
            return fail("invalid event token: " + eventToken, result);
        }
        // optDouble gives NaN for a value that is not a number, and a missing currency is passed
        // as null. For example, {"revenue":2.5,"currency":"EUR"} becomes a revenue of 2.5 EUR.
        if (params.has("revenue")) {
            event.setRevenue(params.optDouble("revenue"), params.optString("currency", null));
        }
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // revenue and currency are already used above, so they are not also sent as callback
            // parameters. Every other key, such as "order":"7", is sent as text.
            if (!key.equals("revenue") && !key.equals("currency")) {
                event.addCallbackParameter(key, params.optString(key));
            }
        }
        Adjust.trackEvent(event);
        try {
            result.put("eventToken", eventToken);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static synchronized JSONObject trackEventByName(String eventName, String paramsJson) {
        String token = AdjustEventTokens.configuredTokens.get(eventName);
        // An unknown name fails before initialization is checked, so this message can appear even
        // when Adjust is not set up.
        if (token == null) {
            return fail("unknown event name: " + eventName, createResult(false));
        }
        JSONObject result = trackEvent(token, paramsJson);
        try {
            // The name is added to whatever trackEvent returned, including a failure result.
            result.put("eventName", eventName);
        } catch (JSONException ignored) {
        }
        return result;
    }

    // Adjust's documented integration: it is told when each of the app's activities resumes and pauses
    private static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

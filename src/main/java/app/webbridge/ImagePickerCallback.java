/*
 * Sends the page one answer for a named callback through WebAppBridge.runCallback. Because it
 * implements OnSuccessListener, it can be handed directly to a task that produces a string. A
 * value produces {"success":true,"data":value}, and cancel produces
 * {"success":false,"message":"cancelled"}.
 */
package app.webbridge;

import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

// Answers the page's callback with a value (a picked image, a push token) or a cancellation
public final class ImagePickerCallback implements OnSuccessListener<String> {
    private final String callback;

    public ImagePickerCallback(String callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String value) {
        answer(true, "data", value);
    }

    public void cancel() {
        answer(false, "message", "cancelled");
    }

    private void answer(boolean success, String key, String value) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("success", success);
            payload.put(key, value);
        } catch (JSONException ignored) {
        }
        WebAppBridge.runCallback(callback, payload);
    }
}

package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannelHelper {
    // The app creates no channel: push notifications arrive on Firebase Messaging's default one
    public static final String PUSH_CHANNEL_ID = "fcm_fallback_notification_channel";

    private NotificationChannelHelper() {
    }

    // The push channel, or null while none was created
    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(PUSH_CHANNEL_ID);
    }
}

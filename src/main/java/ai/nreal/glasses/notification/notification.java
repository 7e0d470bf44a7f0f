/*
 * Builds the notification that keeps the Acceptor service in the foreground. It creates its
 * low-importance channel on every call before building; creating a channel whose id already exists
 * does not create a second one.
 */
package ai.nreal.glasses.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification that keeps the Acceptor service in the foreground.
 */
public class notification {
    private static final String CHANNEL_ID = "ai.nreal.glasses.notification";
    private static final int NOTIFICATION_ID = 1;

    public static int getNotificationId() {
        // The id is fixed, so every use of this notification posts under the same id.
        return NOTIFICATION_ID;
    }

    public static Notification getNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Glasses connection",
                NotificationManager.IMPORTANCE_LOW));
        // Android requires a small icon on a notification, so one from the platform is set.
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Glasses connection")
                .build();
    }
}

// Stand-in for androidx.core's NotificationManagerCompat (served only as an AAR): asks the
// platform's NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context.getSystemService(NotificationManager.class));
    }

    /**
     * Unlike AndroidX, which checks app ops below API 24, this stub doesn't.
     */
    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}

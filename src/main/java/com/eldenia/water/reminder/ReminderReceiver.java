/*
 * Builds and posts the reminder notification on each broadcast. The channel is registered first
 * where the platform needs one. A tap action back to the splash screen is then attached, and the
 * notice clears itself once tapped.
 */
package com.eldenia.water.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.eldenia.water.R;
import com.eldenia.water.SplashActivity;

/**
 * Fired by ReminderScheduler's alarm; posts one drinking reminder. A new reminder replaces the
 * previous one, since the notification id is fixed.
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "water_reminder";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists with the same id does no harm, so this can
            // run on every broadcast. Before Android 8 there are no channels, and the builder
            // ignores the channel id.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "饮水提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is needed because a receiver's context has no activity task. CLEAR_TOP reuses a
        // splash screen already in the task instead of stacking another.
        Intent open = new Intent(context, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no extras, so every reminder shares one PendingIntent. Newer Android
        // versions require a mutability flag, which is why FLAG_IMMUTABLE is set.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("该喝水啦")
                        .setContentText("记得补充水分，保持健康")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build());
    }
}

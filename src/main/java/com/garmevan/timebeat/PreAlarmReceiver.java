/*
 * Handles a broadcast carrying an alarm_id by looking up the stored alarm and posting a reminder
 * on its own default-importance channel. It returns without posting when the alarm is absent,
 * disabled or has no positive lead time, or when API 33+ notification permission is missing. The
 * tap opens MainActivity, and the STOP action is delivered to AlarmActionReceiver. createChannel
 * is static and package-visible, so other classes can register the same channel.
 */
package com.garmevan.timebeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Posts an "Alarm in N min" notification with the alarm time and a
 * STOP action that sends a SKIP action to AlarmActionReceiver.
 */
public class PreAlarmReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "timebeat_prealarm";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // An absent extra yields -1, and whether that matches anything is left to AlarmStore.find.
        long id = intent.getLongExtra("alarm_id", -1);
        AlarmItem a = AlarmStore.find(ctx, id);
        if (a == null || !a.enabled || a.preNotifyMin <= 0) return;

        createChannel(ctx);

        // For example, a lead time of 10 gives "Alarm in 10 min"; the body is the alarm's time
        // text, followed by a middle dot and the label only when the label is non-empty.
        String title = "Alarm in " + a.preNotifyMin + " min";
        String body = a.timeText()
            + (a.label != null && !a.label.isEmpty() ? " \u00b7 " + a.label : "");

        // Tapping the notification opens the app.
        Intent open = new Intent(ctx, MainActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The cast keeps only the low 32 bits of the id. For id 5, the notification id and content
        // request code are 12 and the STOP request code is 14. Reusing notifId lets a repeat for
        // the same alarm replace the earlier notification.
        int notifId = ((int) id) + 7;
        PendingIntent contentPi = PendingIntent.getActivity(ctx, notifId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // STOP button: handled by AlarmActionReceiver as a SKIP action.
        Intent stop = new Intent(ctx, AlarmActionReceiver.class)
            .setAction("com.garmevan.timebeat.act.SKIP")
            .putExtra("alarm_id", id);
        // The request code comes from the alarm id, so each alarm gets its own STOP PendingIntent
        // instead of overwriting another alarm's extras.
        PendingIntent stopPi = PendingIntent.getBroadcast(ctx, ((int) id) + 9, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentPi)
            .setAutoCancel(true)
            .setOngoing(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .addAction(R.drawable.ic_notif_stop, "STOP", stopPi)
            .build();

        // The notification is built first, but on API 33+ without the grant it is discarded
        // silently.
        if (Build.VERSION.SDK_INT >= 33
                && !(ContextCompat.checkSelfPermission(ctx,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifId, n);
    }

    /**
     * Safe to call repeatedly: an existing channel keeps the user's settings, and only the name
     * and description are refreshed.
     */
    static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Alarm reminders",
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Notification shown a few minutes before an alarm rings");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }
}

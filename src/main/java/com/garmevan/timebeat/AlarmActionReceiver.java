package com.garmevan.timebeat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Single receiver for the notification-button actions (stop / snooze / skip /
 * cancel-snooze).
 *
 * Stop and snooze act on the *ringing* alarm and are forwarded to {@link AlarmRingService}.
 * Skip and cancel-snooze are handled right here.
 */
public class AlarmActionReceiver extends BroadcastReceiver {

    public static final String ACTION_STOP = "com.garmevan.timebeat.act.STOP";
    public static final String ACTION_SNOOZE = "com.garmevan.timebeat.act.SNOOZE";
    public static final String ACTION_SKIP = "com.garmevan.timebeat.act.SKIP";
    public static final String ACTION_CANCEL_SNOOZE = "com.garmevan.timebeat.act.CANCEL_SNOOZE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        // A missing extra gives -1, which every branch below treats as "no id".
        long id = intent.getLongExtra("alarm_id", -1L);

        switch (action) {
            case ACTION_STOP:
            case ACTION_SNOOZE:
                // No id on the intent → fall back to the alarm currently ringing.
                if (id <= 0) id = AlarmRingService.ringingId;
                if (id > 0) {
                    String target = ACTION_STOP.equals(action)
                            ? "com.garmevan.timebeat.DISMISS" : "com.garmevan.timebeat.SNOOZE";
                    Intent svc = new Intent(ctx, AlarmRingService.class)
                            .setAction(target).putExtra("alarm_id", id);
                    // Plain start while an alarm is ringing, foreground start otherwise;
                    // retry as a foreground start on failure, and as a last resort
                    // stop the alarm directly.
                    try {
                        // startService is tried first only while ringingId > 0; with no ring in
                        // progress the service is started in the foreground.
                        if (AlarmRingService.ringingId > 0) ctx.startService(svc);
                        else ContextCompat.startForegroundService(ctx, svc);
                    } catch (Exception e) {
                        // Only stop has a direct fallback; a snooze whose service cannot be
                        // started is dropped.
                        try { ContextCompat.startForegroundService(ctx, svc); }
                        catch (Exception e2) { if (ACTION_STOP.equals(action)) fallbackStop(ctx, id); }
                    }
                }
                break;
            case ACTION_SKIP:
                skipOneRing(ctx, id);
                break;
            case ACTION_CANCEL_SNOOZE:
                cancelSnooze(ctx, id);
                break;
        }
    }

    /** Turn off just the upcoming ring. One-shot → off; repeating → this ring
     *  only, and the next scheduled occurrence still fires. */
    private void skipOneRing(Context ctx, long id) {
        AlarmItem a = AlarmStore.find(ctx, id);
        // Notification ids are the low 32 bits of the alarm id plus a fixed offset per kind (+7
        // pre-notify, +11 snooze pending, +17 info), so these offsets must stay distinct.
        int nid = (int) id;
        cancelNotif(ctx, nid + 7);            // pre-notify notification
        if (a == null) return;
        // Read before snoozeUntil is cleared, so a pending snooze is the ring being skipped.
        // Example: next ring 07:00 gives skipUntil 07:01, so the following occurrence still fires.
        // If resume is 0, skipUntil is left as it was.
        long resume = a.nextTriggerAt(System.currentTimeMillis());
        if (a.repeats()) {
            // Suppress occurrences up to and including the next one (+60s margin).
            if (resume > 0) a.skipUntil = resume + 60_000L;
        } else {
            a.enabled = false;                // one-shot: this ring was the only one
            a.skipUntil = 0L;
        }
        a.snoozeUntil = 0L;
        a.snoozesUsed = 0;
        AlarmStore.update(ctx, a);
        // Runs after update so the scheduler sees the stored state.
        AlarmScheduler.rescheduleAll(ctx);
        // Confirm what happened.
        String msg = a.timeText() + (a.repeats() ? " \u00b7 rings again as scheduled" : " \u00b7 turned off");
        AlarmRingService.postInfo(ctx, "Alarm skipped", msg, nid + 17);
    }

    /** Kill a pending snooze: clear it and let the normal schedule stand
     *  (one-shot goes back to off). */
    private void cancelSnooze(Context ctx, long id) {
        AlarmItem a = AlarmStore.find(ctx, id);
        cancelNotif(ctx, (int) id + 11);      // snooze-pending notification
        if (a == null) return;
        a.snoozeUntil = 0L;
        a.snoozesUsed = 0;
        if (!a.repeats()) a.enabled = false;  // a one-shot that was only snoozing → off
        AlarmStore.update(ctx, a);
        AlarmScheduler.rescheduleAll(ctx);
    }

    /** Last-resort path when the service could not be started: update the stored
     *  alarm as a dismiss would, reschedule, clear the ringing notification and
     *  announce that the alarm is done. */
    private void fallbackStop(Context ctx, long id) {
        AlarmItem a = AlarmStore.find(ctx, id);
        if (a != null) {
            a.snoozeUntil = 0L;
            a.snoozesUsed = 0;
            // Alarms set to delete after ringing are removed, not disabled.
            if (a.deleteAfterRing) AlarmStore.remove(ctx, id);
            else { if (!a.repeats()) a.enabled = false; AlarmStore.update(ctx, a); }
            AlarmScheduler.rescheduleAll(ctx);
        }
        // Cleared even when the alarm is no longer stored.
        cancelNotif(ctx, AlarmRingService.NOTIF_ID);
        // AlarmActivity closes itself when it receives this broadcast.
        sendDoneBroadcast(ctx);
    }

    private void cancelNotif(Context ctx, int nid) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(nid);
        } catch (Exception ignored) {}
    }

    private void sendDoneBroadcast(Context ctx) {
        try {
            ctx.sendBroadcast(new Intent("com.garmevan.timebeat.ALARM_DONE")
                    .setPackage(ctx.getPackageName()));
        } catch (Exception ignored) {}
    }
}

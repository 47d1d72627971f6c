package com.garmevan.timebeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

/**
 * Schedules alarms with AlarmManager using {@code setAlarmClock}.
 *
 * Also schedules an optional pre-alarm notification at
 * {alarmTime - preNotifyMin} via a separate PendingIntent.
 */
public class AlarmScheduler {

    public static final String EXTRA_ID = "alarm_id";
    /**
     * 0x40000000 is 2^30: for ids below that, a pre-alarm code id + 2^30 never equals any fire
     * code.
     */
    private static final int PRE_OFFSET = 0x40000000; // keeps request codes distinct per alarm

    /** Wipe & re-register every enabled alarm. */
    public static void rescheduleAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        List<AlarmItem> all = AlarmStore.load(ctx);
        // Cancel everything first so removed/disabled alarms truly stop.
        for (AlarmItem a : all) cancel(ctx, am, a.id);
        for (AlarmItem a : all) if (a.enabled) scheduleOne(ctx, am, a);
    }

    public static void scheduleOne(Context ctx, AlarmManager am, AlarmItem a) {
        long now = System.currentTimeMillis();
        long trigger = a.nextTriggerAt(now);
        // A value of 0 or less means no future time, and nothing is registered.
        if (trigger <= 0) return;

        PendingIntent fire = firePi(ctx, a.id);
        PendingIntent show = showPi(ctx);

        // On Android 12+ setAlarmClock needs the exact-alarm permission: if it is missing use
        // the inexact fallback, and fall back as well on a thrown SecurityException.
        try {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, fire);
            } else {
                // The show intent opens MainActivity from the system's next-alarm display.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, show), fire);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, fire);
        }

        // Pre-alarm heads-up, a few minutes before.
        if (a.preNotifyMin > 0) {
            // The long multiply avoids int overflow; 15 min before a 07:00 trigger gives 06:45.
            long pre = trigger - a.preNotifyMin * 60_000L;
            // A heads-up whose time has already passed is skipped, not fired late.
            if (pre > now) {
                PendingIntent preFire = prePi(ctx, a.id);
                // Exact when allowed, inexact otherwise.
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pre, preFire);
                } catch (SecurityException e) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pre, preFire);
                }
            }
        }
    }

    public static void cancel(Context ctx, AlarmManager am, long id) {
        if (am == null) am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancel matches on request code plus Intent action and component, so firePi and prePi
        // must build exactly what scheduleOne registered.
        am.cancel(firePi(ctx, id));
        am.cancel(prePi(ctx, id));
    }

    /** Earliest next trigger across all enabled alarms, or 0 if none. */
    public static long nextTriggerOverall(Context ctx) {
        long now = System.currentTimeMillis();
        long best = 0;
        for (AlarmItem a : AlarmStore.load(ctx)) {
            if (!a.enabled) continue;
            long t = a.nextTriggerAt(now);
            // 0 doubles as "none", so only positive triggers count.
            if (t > 0 && (best == 0 || t < best)) best = t;
        }
        return best;
    }

    private static PendingIntent firePi(Context ctx, long id) {
        // The id in the action keeps alarms distinct even when (int) truncation gives two ids the
        // same request code.
        Intent i = new Intent(ctx, AlarmReceiver.class)
                .setAction("com.garmevan.timebeat.FIRE." + id)
                .putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(ctx, (int) id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent prePi(Context ctx, long id) {
        Intent i = new Intent(ctx, PreAlarmReceiver.class)
                .setAction("com.garmevan.timebeat.PRE." + id)
                .putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(ctx, (int) id + PRE_OFFSET, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent showPi(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 0x00067932, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

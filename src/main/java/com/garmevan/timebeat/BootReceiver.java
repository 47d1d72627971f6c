/*
 * Asks AlarmScheduler to reschedule alarms for any broadcast received, discarding exceptions so a
 * failure does not escape onReceive.
 */
package com.garmevan.timebeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try { AlarmScheduler.rescheduleAll(ctx); } catch (Exception ignored) {}
    }
}

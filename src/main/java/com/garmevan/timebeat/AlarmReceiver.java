package com.garmevan.timebeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receives the broadcast AlarmScheduler registers for an alarm's next ring or pending snooze
 * (action com.garmevan.timebeat.FIRE.&lt;id&gt;) and hands the ring to {@link AlarmRingService}.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        long id = intent.getLongExtra(AlarmScheduler.EXTRA_ID, -1L);
        ContextCompat.startForegroundService(ctx, new Intent(ctx, AlarmRingService.class)
                .setAction(AlarmRingService.ACTION_RING)
                .putExtra(AlarmScheduler.EXTRA_ID, id));
    }
}

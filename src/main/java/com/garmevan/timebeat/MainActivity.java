/*
 * Hosts the Capacitor bridge with two plugins and turns system alarm-clock intents into alarm
 * changes. Set-alarm intents build an AlarmItem, store it, reschedule and tell the web layer.
 * Dismiss and snooze intents are forwarded to AlarmRingService for the alarm currently ringing,
 * and show-alarms only raises a web event. Web notification goes through window JS events, and
 * failures there are swallowed.
 */
package com.garmevan.timebeat;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that picks them
        // up.
        registerPlugin(BackgroundPlugin.class);
        registerPlugin(AlarmPlugin.class);
        // super.onCreate loads the bridge, which hands the launch intent to onNewIntent, so it is
        // handled there like the intents delivered to a running activity.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAlarmIntent(intent);
    }

    /** Handle system alarm-clock intents, then notify the web layer
     *  so the UI reflects the change. */
    private void handleAlarmIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        if (android.provider.AlarmClock.ACTION_SET_ALARM.equals(action)) {
            // A set-alarm intent without an hour is ignored entirely.
            if (intent.hasExtra(android.provider.AlarmClock.EXTRA_HOUR)) {
                AlarmItem a = new AlarmItem();
                // The id comes from the current time in milliseconds, so two alarms created in the
                // same millisecond would share an id.
                a.id = System.currentTimeMillis();
                a.hour = intent.getIntExtra(android.provider.AlarmClock.EXTRA_HOUR, 7);
                a.minute = intent.getIntExtra(android.provider.AlarmClock.EXTRA_MINUTES, 0);
                a.label = intent.getStringExtra(android.provider.AlarmClock.EXTRA_MESSAGE);
                if (a.label == null) a.label = "";
                a.vibrate = intent.getBooleanExtra(android.provider.AlarmClock.EXTRA_VIBRATE, true);
                try {
                    ArrayList<Integer> days =
                        intent.getIntegerArrayListExtra(android.provider.AlarmClock.EXTRA_DAYS);
                    // EXTRA_DAYS uses Calendar day numbers 1..7, mapped to index d-1, so Monday
                    // (2) sets days[1]; nulls and values outside 1..7 are skipped, and a mistyped
                    // extra is caught below.
                    if (days != null) for (Integer d : days)
                        if (d != null && d >= 1 && d <= 7) a.days[d - 1] = true;
                } catch (Exception ignored) {}
                String ring = intent.getStringExtra(android.provider.AlarmClock.EXTRA_RINGTONE);
                // A missing, empty or silent ringtone leaves the alarm's ringtone fields
                // untouched.
                if (ring != null && !ring.isEmpty()
                        && !android.provider.AlarmClock.VALUE_RINGTONE_SILENT.equals(ring)) {
                    a.ringtoneUri = ring;
                    a.ringtoneName = "Alarm sound";
                }
                // The alarm is stored before rescheduling so the scheduler sees it, and the web
                // layer is told last so it reads the updated store.
                AlarmStore.update(this, a);
                AlarmScheduler.rescheduleAll(this);
                notifyWeb("tbAlarmsChanged");
            }
        } else if (android.provider.AlarmClock.ACTION_DISMISS_ALARM.equals(action)) {
            // A ringingId of 0 or less means nothing is ringing, so the dismiss request is
            // dropped.
            if (AlarmRingService.ringingId > 0)
                startService(new Intent(this, AlarmRingService.class)
                    .setAction("com.garmevan.timebeat.DISMISS")
                    .putExtra("alarm_id", AlarmRingService.ringingId));
        } else if (android.provider.AlarmClock.ACTION_SNOOZE_ALARM.equals(action)) {
            if (AlarmRingService.ringingId > 0)
                startService(new Intent(this, AlarmRingService.class)
                    .setAction("com.garmevan.timebeat.SNOOZE")
                    .putExtra("alarm_id", AlarmRingService.ringingId));
        } else if (android.provider.AlarmClock.ACTION_SHOW_ALARMS.equals(action)) {
            notifyWeb("tbShowAlarms");
        }
    }

    private void notifyWeb(String event) {
        try {
            // The bridge may not exist yet, and any dispatch error is discarded rather than thrown
            // into intent handling.
            if (getBridge() != null) getBridge().triggerWindowJSEvent(event);
        } catch (Exception ignored) {}
    }
}

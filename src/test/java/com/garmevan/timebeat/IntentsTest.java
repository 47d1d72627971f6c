/*
 * Drives MainActivity with the AlarmClock intents other apps send, both at launch and as a new
 * intent to a running activity, and checks the alarm store, the AlarmManager schedule, the ring
 * service and the script the page last received.
 */
package com.garmevan.timebeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.AlarmClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The system AlarmClock intents that other apps send to MainActivity. */
public class IntentsTest extends AppHostBase {

    /**
     * The last script the bridge evaluated in its WebView; events meant for the page show up here.
     */
    private static String lastPageScript(ActivityController<MainActivity> main) {
        return shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void setAlarmStoresOneAlarmOnLaunchAndOnARunningActivity() {
        Intent set = new Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 30)
            .putExtra(AlarmClock.EXTRA_MESSAGE, "gym").putExtra(AlarmClock.EXTRA_VIBRATE, false)
            .putExtra(AlarmClock.EXTRA_DAYS, new ArrayList<>(List.of(Calendar.MONDAY, Calendar.FRIDAY)))
            .putExtra(AlarmClock.EXTRA_RINGTONE, "content://media/internal/audio/media/7");
        // The launch intent alone stores and schedules the alarm.
        ActivityController<MainActivity> main = launch(set);
        List<AlarmItem> stored = AlarmStore.load(app);
        assertEquals(1, stored.size());
        AlarmItem a = stored.get(0);
        assertEquals("06:30 gym", a.timeText() + " " + a.label);
        // Calendar.MONDAY is 2 and Calendar.FRIDAY is 6, so they land at indexes 1 and 5: days is
        // indexed from Sunday at 0.
        assertEquals("[false, true, false, false, false, true, false]", java.util.Arrays.toString(a.days));
        assertFalse(a.vibrate);
        assertEquals("content://media/internal/audio/media/7", a.ringtoneUri);
        assertEquals(a.nextTriggerAt(System.currentTimeMillis()), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);

        main.newIntent(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 8)
            .putExtra(AlarmClock.EXTRA_RINGTONE, AlarmClock.VALUE_RINGTONE_SILENT));
        idle();
        assertEquals(2, AlarmStore.load(app).size());
        // The silent ringtone value becomes an empty ringtoneUri.
        assertEquals("", AlarmStore.load(app).get(1).ringtoneUri);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        // A running page is told of the change through the tbAlarmsChanged event.
        assertTrue(lastPageScript(main).contains("triggerEvent(\"tbAlarmsChanged\""));

        // Minutes without an hour add nothing: the store still holds two alarms.
        main.newIntent(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_MINUTES, 5));
        idle();
        assertEquals(2, AlarmStore.load(app).size());
    }

    @Test
    public void dismissAndSnoozeReachOnlyARingingAlarm() {
        storeAlarm(5, 7, 0);
        ActivityController<MainActivity> main = launch(new Intent(AlarmClock.ACTION_DISMISS_ALARM));
        // With nothing ringing, a dismiss intent starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        ServiceController<AlarmRingService> ring = ring(5);
        main.newIntent(new Intent(AlarmClock.ACTION_SNOOZE_ALARM));
        idle();
        // deliver hands the snooze command the activity started to the ringing service; one snooze
        // is counted and the ring ends.
        deliver(ring);
        assertEquals(1, AlarmStore.find(app, 5).snoozesUsed);
        assertEquals(-1, AlarmRingService.ringingId);

        ring = ring(5);
        main.newIntent(new Intent(AlarmClock.ACTION_DISMISS_ALARM));
        idle();
        deliver(ring);
        AlarmItem dismissed = AlarmStore.find(app, 5);
        // Dismissing turns the alarm off and resets the snoozes it had used.
        assertFalse(dismissed.enabled);
        assertEquals(0, dismissed.snoozesUsed);
        assertEquals(-1, AlarmRingService.ringingId);
    }

    @Test
    public void showAlarmsReachesThePage() {
        ActivityController<MainActivity> main = launch(new Intent(Intent.ACTION_MAIN));
        main.newIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        idle();
        // Show-alarms only raises tbShowAlarms on the window.
        assertTrue(lastPageScript(main).contains("triggerEvent(\"tbShowAlarms\", \"window\")"));
    }
}

/*
 * Robolectric tests that drive AlarmItem, AlarmStore and AlarmScheduler through the app, alarm
 * manager and storeAlarm helper supplied by AppHostBase. Ring-time checks use fixed local times
 * built by december(), so the expected values do not depend on when the tests run. The store and
 * scheduler tests write alarms through the store first, because the scheduler registers whatever
 * the store holds and the shadow alarm manager is then read back.
 */
package com.garmevan.timebeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The app's rules: when an alarm rings, snooze limits, JSON, the store and the scheduler. */
public class RulesTest extends AppHostBase {

    /** December 2026 at the given day and time, local; the 16th is a Wednesday. */
    private static long december(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so the result matches the whole-minute
        // times that nextTriggerAt returns.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void nextTriggerAtFollowsScheduleSkipAndSnooze() {
        // Wednesday 16 December at 08:00 is the fixed "now" for every case below.
        long now = december(16, 8, 0);
        AlarmItem a = new AlarmItem();
        a.hour = 7;
        a.minute = 30;
        // A one-shot whose time has passed today rings tomorrow, and so does one at this very minute.
        assertEquals(december(17, 7, 30), a.nextTriggerAt(now));
        a.hour = 8;
        a.minute = 0;
        assertEquals(december(17, 8, 0), a.nextTriggerAt(now));
        a.hour = 7;
        a.minute = 30;
        // Repeating on Mondays and Fridays: Friday; with that ring skipped, the Monday after.
        a.days[Calendar.MONDAY - 1] = true;
        a.days[Calendar.FRIDAY - 1] = true;
        assertEquals(december(18, 7, 30), a.nextTriggerAt(now));
        // Putting skipUntil one minute past Friday's ring drops that ring, and the next Monday is
        // the 21st.
        a.skipUntil = december(18, 7, 31);
        assertEquals(december(21, 7, 30), a.nextTriggerAt(now));
        // A skipped one-shot has no ring at all.
        Arrays.fill(a.days, false);
        // Tomorrow's one-shot ring at 07:30 falls before this skipUntil, and a return of 0 means
        // no ring at all.
        a.skipUntil = december(17, 7, 31);
        assertEquals(0, a.nextTriggerAt(now));
        // A pending snooze wins over the schedule and the skip.
        a.snoozeUntil = december(16, 8, 10);
        assertEquals(december(16, 8, 10), a.nextTriggerAt(now));
    }

    @Test
    public void snoozeIsAllowedWithinItsLimitAndOnlyWhenOn() {
        AlarmItem a = new AlarmItem();
        // A new AlarmItem carries a snooze limit of 3, so 2 used still allows a snooze and 3 does
        // not.
        a.snoozesUsed = 2;
        assertTrue(a.canSnoozeAgain());
        a.snoozesUsed = 3;
        assertFalse(a.canSnoozeAgain());
        // With a negative count, snoozing is allowed again even after 3 uses.
        a.snoozeCount = -1;
        assertTrue(a.canSnoozeAgain());
        // A snooze length of 0 forbids snoozing whatever the count says.
        a.snoozeMin = 0;
        assertFalse(a.canSnoozeAgain());
    }

    @Test
    public void fromJsonFillsDefaultsClampsAndIgnoresBadDays() throws Exception {
        // With no "id" in the JSON, the id is taken to be no earlier than the moment before
        // parsing.
        long before = System.currentTimeMillis();
        AlarmItem d = AlarmItem.fromJson(new JSONObject("{}"));
        assertTrue(d.id >= before);
        assertEquals("07:00", d.timeText());
        assertTrue(d.enabled && d.vibrate && d.gradual);
        assertEquals("Default alarm", d.ringtoneName);
        assertEquals(List.of(80, 5, 10, 3, 0), List.of(d.volume, d.autoSilenceMin, d.snoozeMin, d.snoozeCount, d.preNotifyMin));
        assertFalse(d.repeats());

        // Out-of-range values are clamped: hour 30 becomes 23, minute -5 becomes 0, volume 150
        // becomes 100, autoSilenceMin 120, snoozeMin 60 and preNotifyMin 180, while snoozeCount -4
        // is kept. In days, -1, 7 and "x" are ignored, and the repeated 2 sets index 2 only once.
        AlarmItem c = AlarmItem.fromJson(new JSONObject("{\"id\":4,\"hour\":30,\"minute\":-5,\"volume\":150,"
            + "\"autoSilenceMin\":500,\"snoozeMin\":99,\"snoozeCount\":-4,\"preNotifyMin\":999,\"days\":[-1,7,2,2,\"x\"]}"));
        assertEquals(4, c.id);
        assertEquals("23:00", c.timeText());
        assertEquals(List.of(100, 120, 60, -4, 180), List.of(c.volume, c.autoSilenceMin, c.snoozeMin, c.snoozeCount, c.preNotifyMin));
        assertEquals("[false, false, true, false, false, false, false]", Arrays.toString(c.days));
    }

    @Test
    public void storeReplacesByIdRemovesAndReadsBadJsonAsEmpty() {
        storeAlarm(1, 6, 0);
        storeAlarm(2, 7, 0);
        // Storing id 1 again replaces the earlier entry in place, so it stays first with the new
        // 09:00 time and the count stays at 2.
        storeAlarm(1, 9, 0);
        List<AlarmItem> all = AlarmStore.load(app);
        assertEquals(2, all.size());
        assertEquals("09:00", all.get(0).timeText());
        AlarmStore.remove(app, 1);
        assertNull(AlarmStore.find(app, 1));
        assertNotNull(AlarmStore.find(app, 2));

        // Writes truncated JSON straight into the preferences file and key that the store reads;
        // load then returns an empty list rather than failing.
        app.createDeviceProtectedStorageContext().getSharedPreferences("timebeat_alarms", Context.MODE_PRIVATE)
            .edit().putString("list", "[{\"id\":3},").commit();
        assertTrue(AlarmStore.load(app).isEmpty());
    }

    @Test
    public void schedulerRegistersExactOrInexactRemindsOnlyAheadAndDropsDisabled() {
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        AlarmItem later = storeAlarm(5, inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE));
        later.preNotifyMin = 15;
        AlarmStore.update(app, later);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        // Rings in ten minutes, while the other alarm rings in an hour with its reminder due 45
        // minutes from now.
        AlarmItem near = storeAlarm(6, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        near.preNotifyMin = 15;   // its reminder time has passed: none
        AlarmStore.update(app, near);

        // Each pass reschedules under a different exact-alarm permission, and the count of three
        // shows that earlier registrations are replaced rather than added to.
        for (boolean exact : new boolean[] {true, false}) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exact);
            AlarmScheduler.rescheduleAll(app);
            List<ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
            long now = System.currentTimeMillis();
            long laterRing = later.nextTriggerAt(now);
            long reminder = laterRing - 15 * 60_000L;
            // In time order: the near ring at about +10 minutes, the reminder at +45 and the later
            // ring at +60.
            assertEquals(List.of(near.nextTriggerAt(now), reminder, laterRing),
                scheduled.stream().map(s -> s.triggerAtTime).sorted().toList());
            // An alarm clock shows in the system only when exact alarms are allowed; a reminder never.
            for (ScheduledAlarm s : scheduled)
                assertEquals(exact && s.triggerAtTime != reminder, s.getAlarmClockInfo() != null);
        }

        // Disabling the alarm removes both its ring and its reminder, so only the near alarm
        // remains.
        later.enabled = false;
        AlarmStore.update(app, later);
        AlarmScheduler.rescheduleAll(app);
        List<ScheduledAlarm> left = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(near.nextTriggerAt(System.currentTimeMillis()), left.get(0).triggerAtTime);
    }
}

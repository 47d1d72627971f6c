/*
 * Takes alarms through their whole ring: a scheduled ring fires AlarmReceiver, AlarmRingService
 * rings, snoozes, dismisses or ends a ring as missed, AlarmActivity shows it, reminders come
 * before it and can skip it, and a boot registers alarms again. Commands reach the running service
 * through deliver, and the tests read the outcome from AlarmStore, the static ringingId, the
 * scheduled alarms, the posted notifications and the media players created meanwhile.
 */
package com.garmevan.timebeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingTest extends AppHostBase {

    /**
     * Each MediaPlayer created during the test, in order; the last one belongs to the ring that
     * started most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void alarmSoundIsPlayable() {
        // Gives ShadowMediaPlayer media info for the default alarm sound, 60000 ms long with no
        // preparation delay, so a ring playing it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records every player the code creates, so tests can check whether it plays or was
        // released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void firedAlarmRingsInTheForeground() throws Exception {
        storeAlarm(5, 7, 0);
        // rescheduleAll registers alarm 5; sending its operation does what AlarmManager does at
        // the trigger time.
        AlarmScheduler.rescheduleAll(app);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idle();

        // peek leaves the intent queued, so startNextService can still take it and start the
        // service with it.
        Intent ringIntent = shadowOf(app).peekNextStartedService();
        assertEquals(AlarmRingService.ACTION_RING, ringIntent.getAction());
        assertEquals(5, ringIntent.getLongExtra(AlarmScheduler.EXTRA_ID, -1));
        ServiceController<AlarmRingService> ring = startNextService();
        // The running service records the ringing alarm in the static ringingId.
        assertEquals(5, AlarmRingService.ringingId);
        Notification shown = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals("07:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("STOP", shown.actions[0].title.toString());
        assertEquals("Snooze 10 min", shown.actions[1].title.toString());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // The ring also starts AlarmActivity.
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The posted notifications with this title. */
    private List<Notification> posted(String title) {
        // String.valueOf turns a missing title into "null", so notifications without a title never
        // match.
        return shadowOf(notificationManager).getAllNotifications().stream()
            .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).toList();
    }

    private List<String> texts(String title) {
        return posted(title).stream().map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).toList();
    }

    /**
     * Seven days all true makes a repeating alarm, all false a one-shot; the alarm is stored again
     * after the days are filled so the change is saved.
     */
    private AlarmItem stored(long id, boolean repeating) {
        AlarmItem a = storeAlarm(id, 7, 0);
        Arrays.fill(a.days, repeating);
        AlarmStore.update(app, a);
        return a;
    }

    @Test
    public void ringingScreenShowsTheAlarmAndItsButtonsSendTheAction() {
        // The screen asks to dismiss the keyguard, which Robolectric allows only while it is locked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        AlarmItem a = storeAlarm(5, 6, 5);
        a.label = "Wake";
        AlarmStore.update(app, a);
        // The id goes in as a long: getLongExtra ignores an int extra and returns its default.
        Intent open = new Intent(app, AlarmActivity.class).putExtra(AlarmScheduler.EXTRA_ID, 5L);
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        assertEquals("06:05", ((TextView) screen.findViewById(R.id.alarm_time)).getText().toString());
        assertEquals("Wake", ((TextView) screen.findViewById(R.id.alarm_label)).getText().toString());
        // The date line shows today's weekday, day of month and short month name in English.
        assertEquals(new SimpleDateFormat("EEEE, d MMM", Locale.ENGLISH).format(new Date()),
            ((TextView) screen.findViewById(R.id.alarm_now)).getText().toString());
        TextView snooze = screen.findViewById(R.id.btn_snooze);
        assertEquals("Snooze 10 min", snooze.getText().toString());
        // Snooze sends ACTION_SNOOZE for this alarm to the ring service and closes the screen.
        snooze.performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(AlarmRingService.ACTION_SNOOZE, sent.getAction());
        assertEquals(5, sent.getLongExtra(AlarmScheduler.EXTRA_ID, -1));
        assertTrue(screen.isFinishing());

        // No label and no snooze left: both are hidden; Dismiss sends DISMISS.
        a.label = "";
        // snoozesUsed equal to snoozeCount means no snooze is left.
        a.snoozesUsed = a.snoozeCount;
        AlarmStore.update(app, a);
        screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_label).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_snooze).getVisibility());
        screen.findViewById(R.id.btn_dismiss).performClick();
        assertEquals(AlarmRingService.ACTION_DISMISS, shadowOf(app).getNextStartedService().getAction());
        assertTrue(screen.isFinishing());

        // The ring ended elsewhere: the screen closes itself.
        screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        // The done broadcast is limited to this package, and the open screen closes when it
        // arrives.
        app.sendBroadcast(new Intent(AlarmRingService.ACTION_DONE_BROADCAST).setPackage(app.getPackageName()));
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void snoozeRingsAgainAfterSnoozeMinUntilTheLimitDismisses() throws Exception {
        AlarmItem a = storeAlarm(5, 7, 0);
        // One snooze allowed: the first snooze is counted, the second ends the alarm.
        a.snoozeCount = 1;
        AlarmStore.update(app, a);
        ServiceController<AlarmRingService> ring = ring(5);
        // actions[1] is the notification's Snooze button; its intent reaches the service only once
        // deliver hands it over.
        shadowOf(ring.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        deliver(ring);
        AlarmItem snoozed = AlarmStore.find(app, 5);
        assertEquals(1, snoozed.snoozesUsed);
        // snoozeUntil is about ten minutes from now; five seconds of slack cover the time the test
        // itself takes.
        assertTrue(Math.abs(System.currentTimeMillis() + 10 * 60_000L - snoozed.snoozeUntil) < 5_000L);
        assertEquals(snoozed.snoozeUntil, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(-1, AlarmRingService.ringingId);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // The Snoozed notice shows the time, a middle dot and when it rings again.
        assertEquals(List.of("07:00 \u00b7 rings again in 10 min"), texts("Snoozed"));

        // The snooze fires; with the one allowed snooze used, there is no Snooze button and a snooze dismisses.
        ring = ring(5);
        assertEquals(1, shadowOf(ring.get()).getLastForegroundNotification().actions.length);
        // The broadcast names AlarmActionReceiver directly, with no button to tap; with no snooze
        // left the snooze dismisses instead.
        app.sendBroadcast(new Intent(app, AlarmActionReceiver.class)
            .setAction(AlarmActionReceiver.ACTION_SNOOZE).putExtra(AlarmScheduler.EXTRA_ID, 5L));
        idle();
        deliver(ring);
        assertFalse(AlarmStore.find(app, 5).enabled);
        // Ending the alarm also clears snoozeUntil.
        assertEquals(0, AlarmStore.find(app, 5).snoozeUntil);
    }

    @Test
    public void dismissEndsTheRingAndKeepsOnlyARepeatingAlarm() throws Exception {
        stored(5, false);
        stored(6, true);
        AlarmItem deleting = stored(7, false);
        // Alarm 7 is a one-shot set to be deleted once it has rung.
        deleting.deleteAfterRing = true;
        AlarmStore.update(app, deleting);
        ServiceController<AlarmRingService> ring = ring(7);
        app.startService(new Intent(app, AlarmRingService.class)
            .setAction(AlarmRingService.ACTION_DISMISS).putExtra(AlarmScheduler.EXTRA_ID, 7L));
        deliver(ring);
        // A dismissed deleteAfterRing alarm is removed from the store rather than turned off.
        assertNull(AlarmStore.find(app, 7));

        // STOP on the ringing notification
        ring = ring(5);
        // Held before STOP, since the checks below need this ring's player after it is released.
        MediaPlayer player = players.get(players.size() - 1);
        shadowOf(ring.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        deliver(ring);
        assertFalse(AlarmStore.find(app, 5).enabled);
        assertEquals(-1, AlarmRingService.ringingId);
        // STOP releases the player, stops the vibration, leaves the foreground and broadcasts that
        // the ring is done.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(ring.get()).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(i -> AlarmRingService.ACTION_DONE_BROADCAST.equals(i.getAction())));

        // Swiping the ringing notification away: a repeating alarm moves to its next day.
        ring = ring(6);
        // deleteIntent is what the system sends when the notification is swiped away.
        shadowOf(ring.get()).getLastForegroundNotification().deleteIntent.send();
        idle();
        deliver(ring);
        AlarmItem daily = AlarmStore.find(app, 6);
        assertTrue(daily.enabled);
        // Only alarm 6 is still registered: 5 is off and 7 was deleted.
        List<ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(daily.nextTriggerAt(System.currentTimeMillis()), scheduled.get(0).triggerAtTime);
    }

    @Test
    public void anotherAlarmRingingEndsTheFirstAsMissed() {
        AlarmItem first = storeAlarm(5, 7, 0);
        // A one-minute auto-silence on the first alarm, to check that its timer does not end the
        // second ring.
        first.autoSilenceMin = 1;
        AlarmStore.update(app, first);
        storeAlarm(6, 7, 30);
        ServiceController<AlarmRingService> ring = ring(5);
        MediaPlayer firstPlayer = players.get(players.size() - 1);
        // A second RING while alarm 5 still rings; deliver hands it to the same service.
        app.startService(new Intent(app, AlarmRingService.class)
            .setAction(AlarmRingService.ACTION_RING).putExtra(AlarmScheduler.EXTRA_ID, 6L));
        deliver(ring);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());
        assertFalse(AlarmStore.find(app, 5).enabled);
        // The interrupted alarm is released, turned off and reported under Missed alarm with its
        // time.
        assertEquals(List.of("07:00"), texts("Missed alarm"));
        // The second alarm rings on, past the first one's auto-silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(6, AlarmRingService.ringingId);
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertFalse(shadowOf(ring.get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .noneMatch(i -> AlarmRingService.ACTION_DONE_BROADCAST.equals(i.getAction())));
        assertEquals("07:30", shadowOf(ring.get()).getLastForegroundNotification()
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void stickyRestartInANewProcessRingsOn() {
        storeAlarm(5, 7, 0);
        ring(5);
        // The process dies: static state is lost, and the system restarts the service with no intent.
        AlarmRingService.ringingId = -1;
        ServiceController<AlarmRingService> restarted = Robolectric.buildService(AlarmRingService.class).create();
        // Called directly with a null intent, as the system restarts a sticky service; the
        // controller's startCommand would pass an intent.
        restarted.get().onStartCommand(null, 0, 1);
        idle();
        assertEquals(5, AlarmRingService.ringingId);
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertFalse(shadowOf(restarted.get()).isStoppedBySelf());
    }

    @Test
    public void autoSilenceDismissesAndPostsMissedAlarm() {
        AlarmItem a = storeAlarm(5, 7, 0);
        a.label = "Gym";
        a.autoSilenceMin = 1;
        AlarmStore.update(app, a);
        ring(5);
        // Running the main looper one minute ahead reaches the auto-silence time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The missed notice joins the time and the label with a middle dot.
        assertEquals(List.of("07:00 \u00b7 Gym"), texts("Missed alarm"));
        assertEquals(-1, AlarmRingService.ringingId);
        assertFalse(AlarmStore.find(app, 5).enabled);
    }

    /** An alarm an hour ahead with a 15-minute reminder; fires the reminder as AlarmManager does. */
    private Notification fireReminder(long id, boolean repeating) throws Exception {
        Calendar inAnHour = Calendar.getInstance();
        // Calendar.add carries past midnight, so the hour and minute always lie one hour ahead of
        // now.
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        AlarmItem a = storeAlarm(id, inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE));
        Arrays.fill(a.days, repeating);
        a.label = "Gym";
        a.preNotifyMin = 15;
        AlarmStore.update(app, a);
        AlarmScheduler.rescheduleAll(app);
        // The earliest registration is the reminder, 15 minutes before the ring.
        ScheduledAlarm reminder = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(a.nextTriggerAt(System.currentTimeMillis()) - 15 * 60_000L, reminder.triggerAtTime);
        reminder.operation.send();
        idle();
        // The reminder notice, found by its title.
        return posted("Alarm in 15 min").get(0);
    }

    @Test
    public void reminderComesPreNotifyMinBeforeTheAlarm() throws Exception {
        Notification reminder = fireReminder(5, false);
        assertEquals(AlarmStore.find(app, 5).timeText() + " \u00b7 Gym",
            reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("STOP", reminder.actions[0].title.toString());
    }

    @Test
    public void stopOnTheReminderSkipsOnlyTheNextRing() throws Exception {
        long now = System.currentTimeMillis();
        // STOP on a repeating alarm's reminder keeps it enabled but marks the next ring skipped.
        fireReminder(5, true).actions[0].actionIntent.send();
        idle();
        AlarmItem daily = AlarmStore.find(app, 5);
        assertTrue(daily.enabled);
        assertTrue(daily.isSkipping(now));
        Calendar dayAfter = Calendar.getInstance();
        // skipUntil lies one minute past the skipped ring; going back that minute and ahead one
        // day gives the following daily ring.
        dayAfter.setTimeInMillis(daily.skipUntil - 60_000L);
        dayAfter.add(Calendar.DAY_OF_YEAR, 1);
        // The ring after the skipped one, and its reminder.
        long next = dayAfter.getTimeInMillis();
        // Exactly two registrations remain, that ring and its reminder 15 minutes before, and the
        // reminder notice is gone.
        assertEquals(List.of(next - 15 * 60_000L, next),
            shadowOf(alarmManager).getScheduledAlarms().stream().map(s -> s.triggerAtTime).sorted().toList());
        assertTrue(posted("Alarm in 15 min").isEmpty());

        fireReminder(6, false).actions[0].actionIntent.send();
        idle();
        // On a one-shot alarm the same STOP turns the alarm off.
        assertFalse(AlarmStore.find(app, 6).enabled);
        String time = daily.timeText();
        // Sorted, since the test does not fix the order in which the two notices are posted.
        assertEquals(List.of(time + " \u00b7 rings again as scheduled", time + " \u00b7 turned off"),
            texts("Alarm skipped").stream().sorted().toList());
    }

    @Test
    public void stopOnTheSnoozedNoticeCancelsTheSnooze() throws Exception {
        stored(5, true);
        stored(6, false);
        // Each alarm is rung, snoozed through a SNOOZE command, and then STOP is pressed on its
        // Snoozed notice.
        for (long id : new long[] {5, 6}) {
            ServiceController<AlarmRingService> ring = ring(id);
            app.startService(new Intent(app, AlarmRingService.class)
                .setAction(AlarmRingService.ACTION_SNOOZE).putExtra(AlarmScheduler.EXTRA_ID, id));
            deliver(ring);
            posted("Snoozed").get(0).actions[0].actionIntent.send();
            idle();
            // STOP removes the notice and clears the pending snooze time.
            assertTrue(posted("Snoozed").isEmpty());
            assertEquals(0, AlarmStore.find(app, id).snoozeUntil);
        }
        // The repeating alarm keeps its normal schedule; the one-shot goes off.
        AlarmItem daily = AlarmStore.find(app, 5);
        assertFalse(AlarmStore.find(app, 6).enabled);
        List<ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
        // One registration is left, the repeating alarm's regular next ring; the one-shot is off.
        assertEquals(1, scheduled.size());
        assertEquals(daily.nextTriggerAt(System.currentTimeMillis()), scheduled.get(0).triggerAtTime);
    }

    @Test
    public void bootRegistersEveryEnabledAlarmAgain() {
        stored(5, false);
        AlarmItem off = stored(6, false);
        off.enabled = false;
        AlarmStore.update(app, off);
        for (String boot : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED}) {
            // Both the normal and the locked boot broadcast must register the enabled alarm.
            app.sendBroadcast(new Intent(boot));
            idle();
            // getNextScheduledAlarm removes the registration it returns, so the peek after it
            // proves that alarm 6 was not registered and the next broadcast starts from none.
            ScheduledAlarm only = shadowOf(alarmManager).getNextScheduledAlarm();
            assertEquals(AlarmStore.find(app, 5).nextTriggerAt(System.currentTimeMillis()), only.triggerAtTime);
            assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        }
    }
}

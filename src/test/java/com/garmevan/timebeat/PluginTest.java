/*
 * Calls the Alarm and Background plugins through the bridge's JavaScript interface, as the page
 * would, and checks what reaches the store, AlarmManager, BgService, the window, the vibrator, the
 * notification manager and the permission request. Each test launches its own MainActivity to get
 * a bridge.
 */
package com.garmevan.timebeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class PluginTest extends AppHostBase {

    /**
     * A plain main-intent launch, so no AlarmClock intent changes the store before the plugin
     * calls.
     */
    private Bridge bridge() {
        return launch(new Intent(Intent.ACTION_MAIN)).get().getBridge();
    }

    @Test
    public void alarmPluginListsSavesAndRemovesAsThePageCalls() throws Exception {
        Bridge bridge = bridge();
        // Without an id the alarm is new; the answer's data carries the id it was given, and save
        // reschedules at once.
        JSONObject saved = call(bridge, "Alarm", "save", "{\"hour\":6,\"minute\":30,\"label\":\"gym\"}");
        long id = saved.getJSONObject("data").getLong("id");
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // Saving the same id again replaces the alarm.
        call(bridge, "Alarm", "save", "{\"id\":" + id + ",\"hour\":7,\"minute\":15,\"label\":\"run\"}");

        JSONObject listed = call(bridge, "Alarm", "list", "{}").getJSONObject("data");
        assertEquals(1, listed.getJSONArray("alarms").length());
        JSONObject alarm = listed.getJSONArray("alarms").getJSONObject(0);
        assertEquals("run", alarm.getString("label"));
        assertEquals(15, alarm.getInt("minute"));
        // next in each listed alarm is the same time AlarmManager holds, and with one alarm the
        // overall next equals it.
        assertEquals(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime, alarm.getLong("next"));
        assertEquals(alarm.getLong("next"), listed.getLong("next"));
        assertFalse(alarm.getBoolean("skipping"));

        // A remove without an id is rejected, so success is false and the store is untouched.
        assertFalse(call(bridge, "Alarm", "remove", "{}").getBoolean("success"));
        assertEquals(1, AlarmStore.load(app).size());
        assertTrue(call(bridge, "Alarm", "remove", "{\"id\":" + id + "}").getBoolean("success"));
        assertTrue(AlarmStore.load(app).isEmpty());
        // remove cancels the registration as well as deleting the alarm, leaving AlarmManager
        // empty.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void backgroundServiceRunsWithItsTextUntilStopped() throws Exception {
        Bridge bridge = bridge();
        call(bridge, "Background", "start", "{\"text\":\"Counting\"}");
        // The plugin only asks for the service; the test creates BgService with the intent it
        // passed and runs its start command.
        ServiceController<BgService> service =
            Robolectric.buildService(BgService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("TimeBeat", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Counting", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        call(bridge, "Background", "update", "{\"text\":\"Half way\"}");
        // update re-posts under the foreground notification's id, so the same notification now
        // shows the new text.
        Notification updated = shadowOf(notificationManager).getNotification(shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Half way", updated.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        call(bridge, "Background", "stop", "{}");
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stop only records a stop request; destroying the service is what removes its ongoing
        // notification.
        service.destroy();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void screenVibrationAlertAndPermissionCallsReachTheDevice() throws Exception {
        ActivityController<MainActivity> main = launch(new Intent(Intent.ACTION_MAIN));
        Bridge bridge = main.get().getBridge();
        call(bridge, "Background", "keepScreenOn", "{\"on\":true}");
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // keepScreenOn toggles FLAG_KEEP_SCREEN_ON on the activity's window; the mask keeps other
        // flags out of the check.
        assertEquals(keepOn, main.get().getWindow().getAttributes().flags & keepOn);
        call(bridge, "Background", "keepScreenOn", "{\"on\":false}");
        assertEquals(0, main.get().getWindow().getAttributes().flags & keepOn);

        JSONObject report = call(bridge, "Background", "vibrate", "{\"ms\":5000,\"amplitude\":128}").getJSONObject("data");
        assertTrue(report.getBoolean("ok"));
        assertTrue(report.getBoolean("hasVibrator"));
        assertTrue(report.has("amplitudeControl"));
        // The report gives 3000 for ms although 5000 was asked, and amplitudeControl only has to
        // be present.
        assertEquals(3000, report.getInt("ms"));
        assertEquals(35, report.getInt("api"));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        call(bridge, "Background", "notify", "{\"title\":\"Tea\",\"body\":\"Ready\"}");
        // notify posts a separate notification with the page's title and body.
        Notification alert = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Tea", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ready", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the notification permission denied, requestPermissions asks the activity for
        // POST_NOTIFICATIONS.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call(bridge, "Background", "requestPermissions", "{}");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
    }
}

package com.garmevan.timebeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingTest extends AppHostBase {

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void alarmSoundIsPlayable() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void firedAlarmRingsInTheForeground() throws Exception {
        storeAlarm(5, 7, 0);
        AlarmScheduler.rescheduleAll(app);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idle();

        Intent ringIntent = shadowOf(app).peekNextStartedService();
        assertEquals(AlarmRingService.ACTION_RING, ringIntent.getAction());
        assertEquals(5, ringIntent.getLongExtra(AlarmScheduler.EXTRA_ID, -1));
        ServiceController<AlarmRingService> ring = startNextService();
        assertEquals(5, AlarmRingService.ringingId);
        Notification shown = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals("07:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("STOP", shown.actions[0].title.toString());
        assertEquals("Snooze 10 min", shown.actions[1].title.toString());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

package com.garmevan.timebeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/**
 * Runs while an alarm rings: opens AlarmActivity, plays the sound, vibrates, runs gradual
 * wake-up and auto-silence, and keeps itself alive with a foreground "ringing" notification
 * with STOP / SNOOZE buttons.
 */
public class AlarmRingService extends Service {

    public static final String CHANNEL_ID = "timebeat_alarm_ring";
    static final int NOTIF_ID = 42;

    public static final String ACTION_RING = "com.garmevan.timebeat.RING";
    public static final String ACTION_SNOOZE = "com.garmevan.timebeat.SNOOZE";
    public static final String ACTION_DISMISS = "com.garmevan.timebeat.DISMISS";

    /** Broadcast when a ring session fully ends. */
    public static final String ACTION_DONE_BROADCAST = "com.garmevan.timebeat.ALARM_DONE";

    /** id of the alarm currently ringing, -1 if none. */
    public static volatile long ringingId = -1;

    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private Runnable autoSilence;
    private Runnable fadeTick;
    private float targetVolume = 1f;
    private float currentVolume = 1f;
    private AlarmItem alarm;
    /** True while a new RING ends the alarm that is still ringing. */
    private boolean replacing;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart; it is treated as RING for the id saved when
        // the ring started, because the restart comes in a new process where ringingId is -1.
        String action = intent == null ? ACTION_RING : intent.getAction();
        // Without EXTRA_ID, SNOOZE and DISMISS apply to the alarm that is already ringing.
        long id = (intent == null) ? ringPrefs().getLong("ringing_id", -1)
                : intent.getLongExtra(AlarmScheduler.EXTRA_ID, ringingId);
        if (ACTION_SNOOZE.equals(action)) {
            snooze(id);
            return START_NOT_STICKY;
        }
        if (ACTION_DISMISS.equals(action)) {
            dismiss(id, false);
            return START_NOT_STICKY;
        }
        // RING
        alarm = AlarmStore.find(this, id);
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Another alarm still ringing ends as missed, as auto-silence would end it; the service,
        // its foreground notification and the ringing screen carry on with this ring.
        if (ringingId != -1 && ringingId != id) { replacing = true; dismiss(ringingId, true); replacing = false; }
        ringingId = id;
        ringPrefs().edit().putLong("ringing_id", id).apply();
        // Clears the notification kept under id + 7 for this alarm; the offset must match wherever
        // that notification is posted.
        cancelNotif((int) id + 7);
        if (alarm.skipUntil > 0) { alarm.skipUntil = 0; AlarmStore.update(this, alarm); } // one-shot skip consumed
        createChannel();
        // Foreground status goes up before prepare() and the activity launch, because a service
        // started with startForegroundService must call startForeground within a few seconds.
        startForegroundSafely(buildNotification(alarm));
        acquireWakeLock();
        startSound(alarm);
        startVibration(alarm);
        scheduleAutoSilence(alarm);

        // Open the full-screen ringing UI.
        Intent ui = new Intent(this, AlarmActivity.class)
                .putExtra(AlarmScheduler.EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Background activity starts can be refused or throw; the full-screen intent on the
        // ringing notification remains the route to the UI.
        try { startActivity(ui); } catch (Exception ignored) {}
        // START_STICKY lets the system restart a killed ring session with a null intent, which is
        // handled as RING above for the saved id.
        return START_STICKY;
    }

    private void startSound(AlarmItem a) {
        // Try the chosen ringtone first, then the alarm / ringtone / notification fallbacks so
        // we always make a sound (a missing or unreadable sound must never leave the alarm mute).
        Uri chosen = TextUtils.isEmpty(a.ringtoneUri) ? null : Uri.parse(a.ringtoneUri);
        Uri[] candidates = new Uri[]{
                chosen,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        };
        for (Uri u : candidates) {
            if (u == null) continue;
            if (tryPlay(a, u)) return;
        }
        // Every candidate failed: the alarm rings with vibration only, and stopEverything and
        // onDestroy skip the player.
        player = null;
    }

    private boolean tryPlay(AlarmItem a, Uri uri) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, uri);
            player.setLooping(true); // keep ringing until we stop it
            // volume is a 0–100 percentage; 70 gives 0.7, and out-of-range values clamp, so 150
            // gives 1.0.
            targetVolume = Math.max(0f, Math.min(1f, a.volume / 100f));
            // Gradual ringing starts at 0.08, or at the target if that is lower, so 5 % starts and
            // stays at 0.05.
            currentVolume = a.gradual ? Math.min(0.08f, targetVolume) : targetVolume;
            player.setVolume(currentVolume, currentVolume);
            player.prepare();
            player.start();
            // There is no fade when the starting volume already equals the target.
            if (a.gradual && targetVolume > currentVolume) startFade();
            return true;
        } catch (Exception e) {
            // A player that failed in setDataSource or prepare is released before the next
            // candidate, so only one instance is ever held.
            try { if (player != null) player.release(); } catch (Exception ignored) {}
            player = null;
            return false;
        }
    }

    /** Fade volume smoothly over ~45 seconds.  */
    private void startFade() {
        final long fadeTotalMs = 45000L;   // total fade duration
        final long stepMs = 1200L;         // interval between volume bumps
        // 45000 / 1200 is integer division, giving 37 steps; fading 0.08 to 1.0 adds 0.92 / 37 ≈
        // 0.025 every 1.2 s and reaches the target after about 44 s.
        final float delta = (targetVolume - currentVolume) / (fadeTotalMs / stepMs);

        fadeTick = new Runnable() {
            @Override
            public void run() {
                // Stops quietly once the player has been released.
                if (player == null) return;
                currentVolume = Math.min(targetVolume, currentVolume + delta);
                try { player.setVolume(currentVolume, currentVolume); } catch (Exception ignored) {}
                // Float rounding can leave the volume just under the target; the min() above caps
                // that extra step.
                if (currentVolume < targetVolume) {
                    handler.postDelayed(this, stepMs);
                }
            }
        };
        handler.postDelayed(fadeTick, stepMs);
    }

    private void startVibration(AlarmItem a) {
        if (!a.vibrate) return;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Starts at once, vibrates 600 ms, pauses 900 ms; repeat index 0 loops the whole pattern
        // until cancel().
        long[] pattern = {0, 600, 900};
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                VibrationEffect ve = VibrationEffect.createWaveform(pattern, 0);
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                vibrator.vibrate(ve, aa);
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception ignored) {}
    }

    private void scheduleAutoSilence(AlarmItem a) {
        if (a.autoSilenceMin <= 0) return; // 0 = never
        autoSilence = new Runnable() {
            @Override
            public void run() {
                // Reads ringingId when it fires, not the id at scheduling time.
                dismiss(ringingId, true); // missed path
            }
        };
        // Converts minutes to ms in long arithmetic, so 10 min posts 600000 ms.
        handler.postDelayed(autoSilence, a.autoSilenceMin * 60_000L);
    }

    private void snooze(long id) {
        AlarmItem a = AlarmStore.find(this, id);
        if (a == null) { stopEverything(); return; }
        if (!a.canSnoozeAgain()) { dismiss(id, false); return; } // limit reached -> dismiss
        a.snoozesUsed++;
        // snoozeMin counts from the press, not from the original ring; a 9 min snooze pressed at
        // 07:02 rings again at 07:11.
        a.snoozeUntil = System.currentTimeMillis() + a.snoozeMin * 60_000L;
        AlarmStore.update(this, a);
        // Must follow update() because it reloads from AlarmStore.
        AlarmScheduler.rescheduleAll(this); // nextTriggerAt now points at the snooze time
        // The request code and notification id are the int-truncated alarm id plus an offset: +3
        // for the cancel-snooze broadcast, +11 for this info notification.
        int code = (int) id;
        // A STOP button on the info notification cancels this snooze before it fires.
        PendingIntent cancelSnooze = PendingIntent.getBroadcast(this, code + 3,
                new Intent(this, AlarmActionReceiver.class)
                        .setAction("com.garmevan.timebeat.act.CANCEL_SNOOZE")
                        .putExtra(AlarmScheduler.EXTRA_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postInfo(this, "Snoozed", a.timeText() + " · rings again in " + a.snoozeMin + " min",
                code + 11, R.drawable.ic_notif_stop, "STOP", cancelSnooze);
        // The snooze is stored and scheduled before teardown, so anything reacting to the done
        // broadcast already sees it.
        stopEverything();
    }

    private void dismiss(long id, boolean missed) {
        AlarmItem a = AlarmStore.find(this, id);
        if (a != null) {
            // Every end of a ring resets the snooze count and the pending snooze, so the next ring
            // starts fresh.
            a.snoozesUsed = 0;
            a.snoozeUntil = 0;
            // One-shot "ring once": remove it after it rings.
            if (a.deleteAfterRing) {
                AlarmStore.remove(this, id);
            } else {
                if (!a.repeats()) a.enabled = false; // one-shot doesn't repeat
                AlarmStore.update(this, a);
            }
            // Reloads from the store, so it must follow the update or remove above.
            AlarmScheduler.rescheduleAll(this);
            // Only the auto-silence runnable passes missed = true.
            if (missed) {
                postInfo(this, "Missed alarm",
                        a.timeText() + (TextUtils.isEmpty(a.label) ? "" : " · " + a.label),
                        (int) id + 13);
            }
        }
        // Runs even when the alarm is no longer stored, so a ring for a deleted alarm still stops.
        stopEverything();
    }

    private void stopEverything() {
        // Cleared first so the auto-silence runnable and later commands no longer see this alarm
        // as ringing.
        ringingId = -1;
        if (autoSilence != null) handler.removeCallbacks(autoSilence);
        if (fadeTick != null) handler.removeCallbacks(fadeTick);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
        // A new RING takes the service over; acquireWakeLock frees the old lock.
        if (replacing) return;
        // Announce that the ring session is over.
        sendBroadcast(new Intent(ACTION_DONE_BROADCAST).setPackage(getPackageName()));
        releaseWakeLock();
        stopForeground(true);
        stopSelf();
    }

    // ---------- notification ----------

    private Notification buildNotification(AlarmItem a) {
        Intent show = new Intent(this, AlarmActivity.class)
                .putExtra(AlarmScheduler.EXTRA_ID, a.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes id, id + 1 and id + 2 keep the full-screen, STOP and SNOOZE PendingIntents
        // apart for one alarm; FLAG_UPDATE_CURRENT refreshes their extras on each ring.
        PendingIntent full = PendingIntent.getActivity(this, (int) a.id,
                show, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent stop = PendingIntent.getBroadcast(this, (int) a.id + 1,
                new Intent(this, AlarmActionReceiver.class)
                        .setAction("com.garmevan.timebeat.act.STOP")
                        .putExtra(AlarmScheduler.EXTRA_ID, a.id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(TextUtils.isEmpty(a.label) ? "Alarm" : a.label)
                .setContentText(a.timeText())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSilent(true) // sound comes from the MediaPlayer, not the notification
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // Removing the notification sends the same STOP action.
                .setDeleteIntent(stop)
                .addAction(R.drawable.ic_notif_stop, "STOP", stop);

        // The SNOOZE button is left out once the limit is reached, matching the check in snooze().
        if (a.canSnoozeAgain()) {
            PendingIntent snooze = PendingIntent.getBroadcast(this, (int) a.id + 2,
                    new Intent(this, AlarmActionReceiver.class)
                            .setAction("com.garmevan.timebeat.act.SNOOZE")
                            .putExtra(AlarmScheduler.EXTRA_ID, a.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(R.drawable.ic_notif_snooze, "Snooze " + a.snoozeMin + " min", snooze);
        }
        return b.build();
    }

    private void startForegroundSafely(Notification n) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ the service type is passed explicitly; if the platform rejects it,
                // the untyped call below is tried.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // A second failure is swallowed, and the alarm then rings without foreground status.
            try { startForeground(NOTIF_ID, n); } catch (Exception ignored) {}
        }
    }

    static void postInfo(Context ctx, String title, String text, int id) {
        postInfo(ctx, title, text, id, 0, null, null);
    }

    /**
     * Small auto-dismissing info/action notification on the pre-alarm channel.
     * If {@code actionTitle} and {@code actionIntent} are both non-null, a tappable action button
     * is added.
     */
    static void postInfo(Context ctx, String title, String text, int id,
                         int actionIcon, String actionTitle, PendingIntent actionIntent) {
        // The channel must exist before posting on API 26+; repeat calls keep the existing
        // channel.
        PreAlarmReceiver.createChannel(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "timebeat_prealarm")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Both must be set; the four-argument overload passes nulls and gets no button.
        if (actionIntent != null && actionTitle != null) {
            b.addAction(actionIcon, actionTitle, actionIntent);
        }
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }

    private void cancelNotif(int id) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(id);
        } catch (Exception ignored) {}
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "Ringing alarm", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Shown while an alarm is ringing");
            // Sound and vibration come from MediaPlayer and Vibrator, so the channel itself stays
            // silent.
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setBypassDnd(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                releaseWakeLock(); // a lock still held from an earlier RING is freed, not dropped
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimeBeat::alarm");
                // Not reference-counted, so the single release() in releaseWakeLock frees it
                // however often acquire ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60 * 60 * 1000L); // hard cap of 1h just in case
            }
        } catch (Exception ignored) {}
    }

    // Device-protected like AlarmStore, so a restart before the first unlock can read it.
    private SharedPreferences ringPrefs() {
        return createDeviceProtectedStorageContext().getSharedPreferences("timebeat_ring", MODE_PRIVATE);
    }

    private void releaseWakeLock() {
        // isHeld() is false once the 1 h timeout has expired, and the reference is then just
        // dropped.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        // Mirrors stopEverything for a system-initiated stop, without the done broadcast or
        // stopSelf.
        if (autoSilence != null) handler.removeCallbacks(autoSilence);
        if (fadeTick != null) handler.removeCallbacks(fadeTick);
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
        if (vibrator != null) { try { vibrator.cancel(); } catch (Exception ignored) {} }
        releaseWakeLock();
        ringingId = -1;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

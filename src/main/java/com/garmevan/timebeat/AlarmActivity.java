/*
 * Shows the ringing alarm over the lock screen and passes the user's choice to AlarmRingService.
 * onCreate takes the alarm id from the intent, or AlarmRingService.ringingId when the intent has
 * none. It fills in the time, label and an optional snooze button from the stored AlarmItem, and
 * starts a date line that refreshes every 30 seconds. An ALARM_DONE broadcast, such as the one
 * AlarmActionReceiver sends after a fallback stop, also closes the screen. onDestroy stops the
 * refresh and unregisters that receiver.
 */
package com.garmevan.timebeat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Full-screen alarm UI shown over the lock screen while an alarm rings.
 * Big time, label, and two actions: Snooze (if allowed) and Dismiss.
 * Both just fire an intent to {@link AlarmRingService} and finish.
 */
public class AlarmActivity extends Activity {

    /**
     * Set once in onCreate; send() forwards it so the service acts on the alarm this screen shows.
     */
    private long alarmId = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable clockTick;
    private BroadcastReceiver doneReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the window can appear over the keyguard and turn the screen on.
        showOverLockScreen();
        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        alarmId = intent.getLongExtra("alarm_id", AlarmRingService.ringingId);
        AlarmItem a = AlarmStore.find(this, alarmId);

        TextView time = findViewById(R.id.alarm_time);
        TextView label = findViewById(R.id.alarm_label);
        TextView now = findViewById(R.id.alarm_now);
        Button snooze = findViewById(R.id.btn_snooze);
        Button dismiss = findViewById(R.id.btn_dismiss);

        // If the alarm is no longer stored, the texts and both buttons stay as the layout defines
        // them.
        if (a != null) {
            time.setText(a.timeText());
            if (TextUtils.isEmpty(a.label)) label.setVisibility(View.GONE);
            else label.setText(a.label);
            // Hidden once snoozeMin is 0 or snoozesUsed reaches snoozeCount; e.g. a count of 3
            // with 3 used hides it, while a negative count keeps it whenever snoozeMin is above 0.
            if (a.canSnoozeAgain()) snooze.setText("Snooze " + a.snoozeMin + " min");
            else snooze.setVisibility(View.GONE);
        }

        clockTick = new Runnable() {
            @Override public void run() {
                now.setText(new SimpleDateFormat("EEEE, d MMM", Locale.ENGLISH)
                        .format(new Date()));
                // Re-posts itself on the main looper every 30 s until onDestroy removes it.
                handler.postDelayed(this, 30000);
            }
        };
        clockTick.run();

        snooze.setOnClickListener(v -> { send("com.garmevan.timebeat.SNOOZE"); finishAndRemoveTask(); });
        dismiss.setOnClickListener(v -> { send("com.garmevan.timebeat.DISMISS"); finishAndRemoveTask(); });

        // If something else dismisses the alarm, close ourselves.
        doneReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { finishAndRemoveTask(); }
        };
        // Not exported, so the ALARM_DONE broadcast it waits for has to come from within this app.
        ContextCompat.registerReceiver(this, doneReceiver,
                new IntentFilter("com.garmevan.timebeat.ALARM_DONE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void send(String action) {
        Intent i = new Intent(this, AlarmRingService.class)
                .setAction(action).putExtra("alarm_id", alarmId);
        // A failed start is swallowed; the screen still closes.
        try { startService(i); } catch (Exception ignored) {}
    }

    private void showOverLockScreen() {
        // From API 27 the activity methods replace the window flags; FLAG_KEEP_SCREEN_ON below is
        // added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onBackPressed() { /* swallow — must dismiss or snooze */ }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }

    @Override protected void onDestroy() {
        // Removing the pending tick stops the handler from running it after the activity is gone.
        if (clockTick != null) handler.removeCallbacks(clockTick);
        if (doneReceiver != null) {
            try { unregisterReceiver(doneReceiver); } catch (Exception ignored) {}
            doneReceiver = null;
        }
        super.onDestroy();
    }
}

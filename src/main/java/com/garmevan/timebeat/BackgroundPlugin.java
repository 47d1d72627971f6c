/*
 * Bridges the web layer to Android services for the "Background" plugin. It starts, updates and
 * stops the BgService foreground service, toggles the keep-screen-on window flag, runs a vibration
 * that reports what the device could do, posts a high-priority alert notification and asks for
 * notification permission. Only the serviceRunning flag is shared between calls: start sets it,
 * stop clears it, and update does nothing unless start came first. Every plugin method resolves
 * its call even when nothing was done, so callers cannot tell a skipped action from a completed
 * one.
 */
package com.garmevan.timebeat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Background")
public class BackgroundPlugin extends Plugin {

    /**
     * Must match the channel that createAlertChannel registers, because notify builds its
     * notifications against this id.
     */
    private static final String ALERT_CHANNEL_ID = "timebeat_alerts";
    /**
     * Reflects only start and stop calls on this plugin instance, not whether BgService is
     * actually alive.
     */
    private boolean serviceRunning = false;

    @PluginMethod
    public void start(PluginCall call) {
        String text = call.getString("text", "Running");
        Context ctx = getContext();
        Intent intent = new Intent(ctx, BgService.class);
        intent.putExtra("text", text);
        // A service started with startForegroundService on API 26+ must call startForeground soon
        // after, or the system stops it.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
        serviceRunning = true;
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Defaults to an empty string, so an update without text clears the shown text rather than
        // keeping it.
        String text = call.getString("text", "");
        // Before start, or after stop, an update is dropped, but the call still resolves.
        if (serviceRunning) {
            BgService.update(getContext(), text);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, BgService.class));
        serviceRunning = false;
        call.resolve();
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // getBoolean returns a Boolean that may be null, and comparing against Boolean.TRUE turns
        // null into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags must be changed on the UI thread; the call resolves before this runnable
        // has run.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    /**
     * Haptics bridge. Uses the system Vibrator directly and reports what the
     * device did (hardware present, amplitude control, call succeeded, error text).
     * amplitude 0/omitted = default amplitude; 1..255 tunes intensity.
     */
    @PluginMethod
    public void vibrate(PluginCall call) {
        int ms = call.getInt("ms", 40);
        int amp = call.getInt("amplitude", 0);
        // Clamps the duration to 1..3000 ms, so 0 becomes 1 and 5000 becomes 3000; the amplitude
        // is not clamped here.
        if (ms < 1) ms = 1;
        if (ms > 3000) ms = 3000;

        JSObject out = new JSObject();
        out.put("api", Build.VERSION.SDK_INT);
        out.put("ms", ms);

        Vibrator vib = null;
        // A failure to fetch the service is reported the same way as a missing service.
        try { vib = vibrator(); } catch (Exception ignored) {}
        if (vib == null) {
            out.put("ok", false);
            out.put("hasVibrator", false);
            out.put("error", "no vibrator service");
            call.resolve(out);
            return;
        }

        boolean hasVib = false;
        try { hasVib = vib.hasVibrator(); } catch (Exception ignored) {}
        out.put("hasVibrator", hasVib);

        boolean amplitudeControl = false;
        // hasAmplitudeControl exists only from API 26, so older devices always report false.
        if (Build.VERSION.SDK_INT >= 26) {
            try { amplitudeControl = vib.hasAmplitudeControl(); } catch (Exception ignored) {}
        }
        out.put("amplitudeControl", amplitudeControl);

        if (!hasVib) {
            out.put("ok", false);
            out.put("error", "device has no vibrator");
            call.resolve(out);
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // Only amplitudes from 1 to 255 are used as given; 0, 300 or -5 fall back to
                // DEFAULT_AMPLITUDE.
                VibrationEffect effect = VibrationEffect.createOneShot(
                    ms, (amp >= 1 && amp <= 255) ? amp : VibrationEffect.DEFAULT_AMPLITUDE);
                // API 33+ uses vibration attributes; below that, audio attributes.
                if (Build.VERSION.SDK_INT >= 33) {
                    vib.vibrate(effect, new VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_ALARM).build());
                } else {
                    vib.vibrate(effect, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                }
            } else {
                //noinspection deprecation
                vib.vibrate(ms);
            }
            out.put("ok", true);
        } catch (Exception e) {
            out.put("ok", false);
            // Passes the exception type and message back to the caller instead of failing the
            // call.
            out.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        call.resolve(out);
    }

    @SuppressWarnings("deprecation")
    private Vibrator vibrator() {
        // From API 31 the default vibrator comes from VibratorManager, and the older
        // VIBRATOR_SERVICE path is used below that; either branch may yield null.
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @PluginMethod
    public void notify(PluginCall call) {
        // Raises a high-priority notification with default sound and vibration.
        String title = call.getString("title", "TimeBeat");
        String body = call.getString("body", "");
        Context ctx = getContext();
        // Runs on every call; registering an existing channel id again does not reset the
        // importance the user chose.
        createAlertChannel(ctx);

        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT means every alert reuses one
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On API 26+ the channel's importance governs how the alert behaves, and the priority and
        // defaults set here apply to older versions.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setDefaults(Notification.DEFAULT_ALL);

        // Without permission the notification is silently skipped, and the call still resolves
        // with no indication.
        if (hasNotifPermission(ctx)) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed notification id means each new alert replaces the previous one instead of
            // stacking.
            nm.notify(2, b.build());
        }
        call.resolve();
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Only API 33+ has a runtime notification permission; the call resolves before the user
        // answers, so the outcome is not reported through it.
        if (Build.VERSION.SDK_INT >= 33 && !hasNotifPermission(getContext())) {
            ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9001);
        }
        call.resolve();
    }

    private boolean hasNotifPermission(Context ctx) {
        // Below API 33 posting notifications needs no runtime grant, so it counts as granted.
        if (Build.VERSION.SDK_INT < 33) return true;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void createAlertChannel(Context ctx) {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(ALERT_CHANNEL_ID, "Alerts",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Timer finished and other alerts");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(ch);
        }
    }
}

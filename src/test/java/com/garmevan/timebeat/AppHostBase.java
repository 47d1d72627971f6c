package com.garmevan.timebeat;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** The tests' host: Robolectric stands in for the device and starts the app's parts as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHostBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    protected final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @Before
    public void setUpHost() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A static field: a ring that another test left open must not reach this one.
        AlarmRingService.ringingId = -1;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity as the launcher or another app does; the bridge needs a WebView package. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }

    /** Calls a plugin method as the page does, through the bridge's JavaScript interface; returns the answer. */
    static JSONObject call(Bridge bridge, String plugin, String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(10, SECONDS);
        idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Stores an alarm with AlarmItem's defaults at the given time. */
    AlarmItem storeAlarm(long id, int hour, int minute) {
        AlarmItem a = new AlarmItem();
        a.id = id;
        a.hour = hour;
        a.minute = minute;
        AlarmStore.update(app, a);
        return a;
    }

    /** Rings an alarm as AlarmReceiver does: a RING command to AlarmRingService. */
    ServiceController<AlarmRingService> ring(long id) {
        app.startService(new Intent(app, AlarmRingService.class)
            .setAction(AlarmRingService.ACTION_RING).putExtra(AlarmScheduler.EXTRA_ID, id));
        return startNextService();
    }

    /** Hands the intent that the app last passed to startService to the running AlarmRingService. */
    void deliver(ServiceController<AlarmRingService> ring) {
        ring.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
    }

    /** Starts AlarmRingService with the intent that the app last handed to startService. */
    ServiceController<AlarmRingService> startNextService() {
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<AlarmRingService> service = Robolectric.buildService(AlarmRingService.class, started);
        service.create().startCommand(0, 1);
        idle();
        return service;
    }
}

package com.garmevan.timebeat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/** The web page's way to the stored alarms: list, save and remove. */
@CapacitorPlugin(name = "Alarm")
public class AlarmPlugin extends Plugin {

    @PluginMethod
    public void list(PluginCall call) {
        long now = System.currentTimeMillis();
        JSArray alarms = new JSArray();
        try {
            for (AlarmItem a : AlarmStore.load(getContext())) {
                // Each alarm's own next ring and whether a skip suppresses it.
                JSONObject o = a.toJson();
                o.put("next", a.nextTriggerAt(now));
                o.put("skipping", a.isSkipping(now));
                alarms.put(o);
            }
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("alarms", alarms);
        out.put("next", AlarmScheduler.nextTriggerOverall(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void save(PluginCall call) {
        try {
            // fromJson applies the defaults and clamps; without an id the alarm is new.
            AlarmItem a = AlarmItem.fromJson(call.getData());
            AlarmStore.update(getContext(), a);
            AlarmScheduler.rescheduleAll(getContext());
            call.resolve(JSObject.fromJSONObject(a.toJson()));
        } catch (JSONException e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        Long id = call.getLong("id");
        if (id == null) {
            call.reject("id is required");
            return;
        }
        // Cancelled first: rescheduleAll only cancels alarms that are still stored.
        AlarmScheduler.cancel(getContext(), null, id);
        AlarmStore.remove(getContext(), id);
        call.resolve();
    }
}

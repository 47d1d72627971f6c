package com.garmevan.timebeat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One alarm, with its JSON round-trip. */
public class AlarmItem {
    /**
     * fromJson uses the current time in ms when the JSON has no id.
     */
    public long id;                 // defaults to the current time in ms
    public int hour, minute;        // 24h
    public boolean enabled = true;
    public String label = "";
    public boolean[] days = new boolean[7]; // index 0=Sun..6=Sat; all-false = one-shot
    public String ringtoneUri = "";
    public String ringtoneName = "Default alarm";
    public int volume = 80;           // 0..100
    public boolean gradual = true;    // fade-in ramp
    public boolean vibrate = true;
    public int autoSilenceMin = 5;    // 0..120 minutes
    public int snoozeMin = 10;        // 0 = snooze disabled
    public int snoozeCount = 3;       // max snoozes per ring; negative = unlimited
    public boolean deleteAfterRing = false;
    public int preNotifyMin = 0;      // 0 = off; remind this many minutes before
    public int snoozesUsed = 0;       // runtime: snoozes used for current ring
    public long snoozeUntil = 0;      // runtime: next snooze fire time, 0 = none pending
    public long skipUntil = 0;        // runtime: a ring at/before this is skipped

    public static AlarmItem fromJson(JSONObject o) throws JSONException {
        AlarmItem a = new AlarmItem();
        // Every field has a default, so partial JSON still loads.
        a.id = o.optLong("id", System.currentTimeMillis());
        a.hour = clamp(o.optInt("hour", 7), 0, 23);
        a.minute = clamp(o.optInt("minute", 0), 0, 59);
        a.enabled = o.optBoolean("enabled", true);
        a.label = o.optString("label", "");
        JSONArray d = o.optJSONArray("days");
        if (d != null) for (int i = 0; i < d.length(); i++) {
            int dd = d.optInt(i, -1);
            // Indices outside 0..6 are ignored, and repeated indices have no extra effect.
            if (dd >= 0 && dd <= 6) a.days[dd] = true;
        }
        a.ringtoneUri = o.optString("ringtoneUri", "");
        a.ringtoneName = o.optString("ringtoneName", "Default alarm");
        a.volume = clamp(o.optInt("volume", 80), 0, 100);
        a.gradual = o.optBoolean("gradual", true);
        a.vibrate = o.optBoolean("vibrate", true);
        a.autoSilenceMin = clamp(o.optInt("autoSilenceMin", 5), 0, 120);
        // Snooze length is capped at 60 min. snoozeCount is not clamped, so any negative value
        // means unlimited.
        a.snoozeMin = clamp(o.optInt("snoozeMin", 10), 0, 60);
        a.snoozeCount = o.optInt("snoozeCount", 3);
        a.deleteAfterRing = o.optBoolean("deleteAfterRing", false);
        a.preNotifyMin = clamp(o.optInt("preNotifyMin", 0), 0, 180);
        a.snoozesUsed = o.optInt("snoozesUsed", 0);
        a.snoozeUntil = o.optLong("snoozeUntil", 0);
        a.skipUntil = o.optLong("skipUntil", 0);
        return a;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("hour", hour);
        o.put("minute", minute);
        o.put("enabled", enabled);
        o.put("label", label == null ? "" : label);
        JSONArray d = new JSONArray();
        // Days are written as a list of indices. Example: Mon and Fri give [1,5].
        for (int i = 0; i < 7; i++) if (days[i]) d.put(i);
        o.put("days", d);
        o.put("ringtoneUri", ringtoneUri == null ? "" : ringtoneUri);
        o.put("ringtoneName", ringtoneName == null ? "Default alarm" : ringtoneName);
        o.put("volume", volume);
        o.put("gradual", gradual);
        o.put("vibrate", vibrate);
        o.put("autoSilenceMin", autoSilenceMin);
        o.put("snoozeMin", snoozeMin);
        o.put("snoozeCount", snoozeCount);
        o.put("deleteAfterRing", deleteAfterRing);
        o.put("preNotifyMin", preNotifyMin);
        o.put("snoozesUsed", snoozesUsed);
        o.put("snoozeUntil", snoozeUntil);
        o.put("skipUntil", skipUntil);
        return o;
    }

    public boolean repeats() {
        for (boolean b : days) if (b) return true;
        return false;
    }

    /** Next fire time strictly after nowMs, or 0 if none. A pending snooze takes
     *  precedence; a one-shot whose time has passed today moves to tomorrow, and
     *  an occurrence at/before skipUntil is not returned. */
    public long nextTriggerAt(long nowMs) {
        // A pending snooze wins over both the schedule and skipUntil.
        if (snoozeUntil > nowMs) return snoozeUntil;
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(nowMs);
        base.set(Calendar.HOUR_OF_DAY, hour);
        base.set(Calendar.MINUTE, minute);
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);
        if (!repeats()) {
            // Example: at 08:00, a 07:30 one-shot moves to 07:30 tomorrow. An equal time also
            // moves, so the result is strictly after nowMs.
            if (base.getTimeInMillis() <= nowMs) base.add(Calendar.DAY_OF_YEAR, 1);
            long t = base.getTimeInMillis();
            // A skipped one-shot has no later occurrence, so 0 is returned.
            if (skipUntil > 0 && t <= skipUntil) return 0;
            return t;
        }
        // 15 days covers every weekday at least twice, so when the next occurrence is skipped, the
        // same weekday a week later is still found.
        for (int i = 0; i < 15; i++) {
            Calendar c = (Calendar) base.clone();
            c.add(Calendar.DAY_OF_YEAR, i);
            // DAY_OF_WEEK runs 1..7 from Sunday, which maps onto the days indices 0..6.
            int dow = c.get(Calendar.DAY_OF_WEEK) - 1; // Calendar.SUNDAY == 1
            long t = c.getTimeInMillis();
            if (days[dow] && t > nowMs) {
                // Pass over occurrences suppressed by skip-next-ring.
                if (skipUntil <= 0 || t > skipUntil) return t;
            }
        }
        return 0;
    }

    /** True while a skip-next-ring flag is suppressing the upcoming ring. */
    public boolean isSkipping(long nowMs) { return skipUntil > nowMs; }

    /** Whether another snooze is allowed for the current ring. Snooze must be
     *  enabled (min > 0); the count caps total snoozes for the ring.
     *  snoozeCount < 0 = unlimited. */
    public boolean canSnoozeAgain() {
        if (snoozeMin <= 0) return false;
        if (snoozeCount < 0) return true;
        // Example: with snoozeCount 3, snoozing is allowed while snoozesUsed is 0, 1 or 2.
        return snoozesUsed < snoozeCount;
    }

    public String timeText() {
        // Pads to two digits. Example: 7:05 gives "07:05".
        String h = (hour < 10 ? "0" : "") + hour;
        String m = (minute < 10 ? "0" : "") + minute;
        return h + ":" + m;
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}

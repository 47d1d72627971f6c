/*
 * Keeps every alarm as one JSON array string under a single preferences key, in device-protected
 * storage that can be read before the first unlock. Updates and removals load the whole list,
 * change it in memory and write it all back through save. These steps are synchronized on the
 * class, so read-modify-write sequences do not interleave.
 */
package com.garmevan.timebeat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists {@link AlarmItem}s as a JSON array in SharedPreferences. All writes synchronized. */
public class AlarmStore {

    private static final String PREF = "timebeat_alarms";
    private static final String KEY = "list";

    // Alarms live in device-protected storage; existing prefs are moved there once.
    private static Context storageCtx(Context ctx) {
        Context dp = ctx.createDeviceProtectedStorageContext();
        // The move is tried once per process; the flag is set even if the move throws, so a failed
        // move is not retried.
        if (!migrated) {
            try { dp.moveSharedPreferencesFrom(ctx, PREF); } catch (Exception ignored) {}
            migrated = true;
        }
        return dp;
    }
    private static volatile boolean migrated = false;

    public static synchronized List<AlarmItem> load(Context ctx) {
        List<AlarmItem> out = new ArrayList<>();
        String raw = storageCtx(ctx).getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY, "[]");
        // If the text cannot be parsed, the list holds only the items read before the failure, or
        // nothing.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(AlarmItem.fromJson(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized void save(Context ctx, List<AlarmItem> list) {
        JSONArray arr = new JSONArray();
        for (AlarmItem a : list) {
            // An item whose toJson throws is skipped, so this save removes it from storage.
            try { arr.put(a.toJson()); } catch (Exception ignored) {}
        }
        storageCtx(ctx).getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply();
    }

    public static AlarmItem find(Context ctx, long id) {
        for (AlarmItem a : load(ctx)) if (a.id == id) return a;
        return null;
    }

    /** Replace (by id) or insert an alarm. */
    public static synchronized void update(Context ctx, AlarmItem item) {
        List<AlarmItem> list = load(ctx);
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == item.id) { list.set(i, item); replaced = true; break; }
        }
        // An unknown id is added at the end.
        if (!replaced) list.add(item);
        save(ctx, list);
    }

    public static synchronized void remove(Context ctx, long id) {
        List<AlarmItem> list = load(ctx);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == id) { list.remove(i); break; }
        }
        save(ctx, list);
    }

    /** True if no alarms are stored yet. */
    public static boolean isEmpty(Context ctx) {
        String raw = storageCtx(ctx).getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY, "");
        // A missing key gives "", and an empty array "[]" has two characters, so both count as
        // empty.
        return raw.trim().length() < 3;
    }
}

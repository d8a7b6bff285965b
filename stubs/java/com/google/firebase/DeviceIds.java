// Stand-in helper (not part of Firebase) for the ids the Firebase stand-ins make on this device:
// random UUIDs kept in the app's SharedPreferences so they survive restarts. The app never passes
// a Context to these calls (the real SDK gets one from its own content provider), so the running
// Application is found through ActivityThread.currentApplication() by reflection, as nothing else
// works; without one the ids are kept in memory for this process only.
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DeviceIds {

    private static final Map<String, String> inMemory = new HashMap<>();

    private DeviceIds() {
    }

    /** The id kept under key, made on first use. */
    public static synchronized String get(String key) {
        SharedPreferences preferences = preferences();
        String id = preferences != null ? preferences.getString(key, null) : inMemory.get(key);
        return id != null ? id : renew(key);
    }

    /** Replaces the id kept under key with a new random one. */
    public static synchronized String renew(String key) {
        String id = UUID.randomUUID().toString();
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putString(key, id).apply();
        } else {
            inMemory.put(key, id);
        }
        return id;
    }

    private static SharedPreferences preferences() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences("firebase_device_ids", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

// Stand-in for Firebase Analytics: events are written to android.util.Log (tag "FirebaseAnalytics")
// and the recent ones kept in memory for tests; the real SDK uploads them to Google's servers.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final int MAX_EVENTS = 200;
    private static final List<Event> recentEvents = new ArrayList<>();
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
        synchronized (recentEvents) {
            recentEvents.add(new Event(name, params == null ? null : new Bundle(params)));
            if (recentEvents.size() > MAX_EVENTS) {
                recentEvents.remove(0);
            }
        }
    }

    /** Test hook: a copy of the last logged events, oldest first. */
    public static List<Event> getRecentEvents() {
        synchronized (recentEvents) {
            return new ArrayList<>(recentEvents);
        }
    }

    /** Test hook: forgets the logged events. */
    public static void clearRecentEvents() {
        synchronized (recentEvents) {
            recentEvents.clear();
        }
    }

    /** One logged event: its name and a copy of its parameters (may be null). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}

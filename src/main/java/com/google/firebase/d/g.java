package com.google.firebase.d;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Heartbeat storage in SharedPreferences named from the key: each user agent holds the set of days
 * it was seen, and one string entry holds the last day a global heartbeat was sent.
 */
class g {
    private static final String GLOBAL = "fire-global";
    private final SharedPreferences preferences;
    private String pendingGlobalDay;

    g(Context context, String key) {
        this.preferences = context.getSharedPreferences("FirebaseHeartBeat" + key, Context.MODE_PRIVATE);
    }

    private static String dayOf(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    // Records the day of the time under the user agent; a day already recorded stays once.
    synchronized void a(long millis, String agent) {
        Set<String> dates = new HashSet<>(this.preferences.getStringSet(agent, new HashSet<>()));
        dates.add(dayOf(millis));
        this.preferences.edit().putStringSet(agent, dates).commit();
    }

    @SuppressWarnings("unchecked")
    synchronized List<h> b() {
        List<h> heartBeats = new ArrayList<>();
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                heartBeats.add(new h(entry.getKey(), new ArrayList<>(new TreeSet<>((Set<String>) entry.getValue()))));
            }
        }
        return heartBeats;
    }

    // Deletes every stored heartbeat; the day of the last global heartbeat stays.
    synchronized void a() {
        SharedPreferences.Editor editor = this.preferences.edit();
        for (h heartBeat : b()) {
            editor.remove(heartBeat.a());
        }
        editor.commit();
    }

    // True when no global heartbeat was sent yet on the time's day; that day is kept for c().
    synchronized boolean b(long millis) {
        String day = dayOf(millis);
        if (day.equals(this.preferences.getString(GLOBAL, null))) {
            return false;
        }
        this.pendingGlobalDay = day;
        return true;
    }

    synchronized void c() {
        this.preferences.edit().putString(GLOBAL, this.pendingGlobalDay).commit();
    }
}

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
    private final SharedPreferences a;
    private String b;

    g(Context context, String key) {
        this.a = context.getSharedPreferences("FirebaseHeartBeat" + key, Context.MODE_PRIVATE);
    }

    private static String d(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    // Records the day of the time under the user agent; a day already recorded stays once.
    synchronized void a(long millis, String agent) {
        Set<String> dates = new HashSet<>(this.a.getStringSet(agent, new HashSet<>()));
        dates.add(d(millis));
        this.a.edit().putStringSet(agent, dates).commit();
    }

    @SuppressWarnings("unchecked")
    synchronized List<h> b() {
        List<h> heartBeats = new ArrayList<>();
        for (Map.Entry<String, ?> entry : this.a.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                heartBeats.add(new h(entry.getKey(), new ArrayList<>(new TreeSet<>((Set<String>) entry.getValue()))));
            }
        }
        return heartBeats;
    }

    // Deletes every stored heartbeat; the day of the last global heartbeat stays.
    synchronized void a() {
        SharedPreferences.Editor editor = this.a.edit();
        for (h heartBeat : b()) {
            editor.remove(heartBeat.a());
        }
        editor.commit();
    }

    // True when no global heartbeat was sent yet on the time's day; that day is kept for c().
    synchronized boolean b(long millis) {
        String day = d(millis);
        if (day.equals(this.a.getString(GLOBAL, null))) {
            return false;
        }
        this.b = day;
        return true;
    }

    synchronized void c() {
        this.a.edit().putString(GLOBAL, this.b).commit();
    }
}

/*
 * Records heartbeat entries in a storage object and later packs them into a compressed payload,
 * served through interfaces e and f and registered as a Firebase component by c(). a() and b()
 * each first check that the Android user is unlocked, then run e() or d() on a one-thread
 * background executor; e() writes the current time and user agent, and d() reads the stored
 * entries and serializes them. d(), e() and a(String) all lock on this, so on one instance they
 * never interleave.
 */
package com.google.firebase.d;

import android.content.Context;
import android.util.Base64OutputStream;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Dependency;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class b implements e, f {
    /**
     * Gives each background thread the fixed name heartbeat-information-executor.
     */
    private static final ThreadFactory THREAD_FACTORY = runnable -> a(runnable);
    private final Context context;
    private final Executor backgroundExecutor;
    private final com.google.firebase.inject.Provider<com.google.firebase.platforminfo.UserAgentPublisher> userAgentProvider;
    private final Set<c> consumers;
    private final com.google.firebase.inject.Provider<g> storageProvider;

    private b(final Context context, final String key, Set<c> consumers, com.google.firebase.inject.Provider<com.google.firebase.platforminfo.UserAgentPublisher> versionProvider) {
        // Default wiring: the storage lambda builds a new g from the context and persistence key
        // on each get(). The pool has no core threads, at most one thread and an unbounded queue,
        // so tasks run one at a time in submission order, and the idle thread exits after 30
        // seconds.
        this(() -> a(context, key), consumers, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY), versionProvider, context);
    }

    /**
     * Takes the storage provider and executor from the caller, so other ones can be passed in
     * instead of the defaults.
     */
    b(com.google.firebase.inject.Provider<g> storageProvider, Set<c> consumers, Executor executor, com.google.firebase.inject.Provider<com.google.firebase.platforminfo.UserAgentPublisher> versionProvider, Context context) {
        this.storageProvider = storageProvider;
        this.consumers = consumers;
        this.backgroundExecutor = executor;
        this.userAgentProvider = versionProvider;
        this.context = context;
    }

    /**
     * Factory for the component: reads Context, the app's persistence key, every registered c and
     * a lazy UserAgentPublisher provider from the container.
     */
    private static b a(com.google.firebase.components.ComponentContainer container) {
        return new b(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(), container.setOf(c.class), container.getProvider(com.google.firebase.platforminfo.UserAgentPublisher.class));
    }

    private static g a(Context context, String key) {
        return new g(context, key);
    }

    private static Thread a(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    /**
     * Registers b under both e and f, so a lookup of either interface yields this b; Context and
     * FirebaseApp must be present, the c set may be empty, and the publisher is resolved lazily.
     */
    public static com.google.firebase.components.Component<b> c() {
        return com.google.firebase.components.Component.builder(b.class, new Class[]{e.class, f.class}).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(c.class)).add(Dependency.requiredProvider(com.google.firebase.platforminfo.UserAgentPublisher.class)).factory(container -> a(container)).build();
    }

    // Collects the stored heartbeats into a gzip-compressed, base64-encoded JSON payload and clears them.
    private String d() throws IOException, JSONException {
        // The read of the list and the following a() call happen under the lock, so a heartbeat
        // written by e() cannot land between them.
        synchronized (this) {
            g storage = this.storageProvider.get();
            List<h> heartBeats = storage.b();
            storage.a();
            JSONArray heartBeatArray = new JSONArray();
            for (int i = 0; i < heartBeats.size(); i++) {
                h heartBeat = heartBeats.get(i);
                JSONObject entry = new JSONObject();
                entry.put("agent", heartBeat.a());
                // Each entry becomes {"agent": ..., "dates": [...]}, with the dates copied into a
                // JSON array.
                entry.put("dates", new JSONArray(heartBeat.b()));
                heartBeatArray.put(entry);
            }
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartBeatArray);
            payload.put("version", "2");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Flags 11 combine URL_SAFE, NO_WRAP and NO_PADDING. Resources close in reverse order:
            // gzip first, which writes its trailer through the base64 stream, then base64, which
            // flushes its last characters; that is why output is read only after the try block.
            try (Base64OutputStream base64Stream = new Base64OutputStream(output, 11); GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream)) {
                gzipStream.write(payload.toString().getBytes("UTF-8"));
            }
            return output.toString("UTF-8");
        }
    }

    private Void e() {
        synchronized (this) {
            // Stores the current wall-clock millis with the publisher's user-agent string, under
            // the same lock as d().
            this.storageProvider.get().a(System.currentTimeMillis(), this.userAgentProvider.get().getUserAgent());
        }
        return null;
    }

    public com.google.android.gms.tasks.Task<Void> a() {
        // With no consumers the task completes with null and storage is never touched.
        if (this.consumers.size() <= 0) {
            return Tasks.forResult((Void) null);
        }
        // A user who is still locked after boot also gets a null result and nothing is recorded;
        // otherwise e() runs on the background executor, and the task completes once it returns.
        return !androidx.core.os.UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult((Void) null) : Tasks.call(this.backgroundExecutor, () -> e());
    }

    @Override
    public synchronized f.a a(String name) {
        long currentTimeMillis = System.currentTimeMillis();
        g storage = this.storageProvider.get();
        if (!storage.b(currentTimeMillis)) {
            return f.a.NONE;
        }
        storage.c();
        return f.a.GLOBAL;
    }

    @Override
    public com.google.android.gms.tasks.Task<String> b() {
        // Returns "" while the user is locked, so callers must treat "" as no payload; otherwise
        // d() runs on the executor, and any IOException or JSONException fails the task.
        return !androidx.core.os.UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult("") : Tasks.call(this.backgroundExecutor, () -> d());
    }
}

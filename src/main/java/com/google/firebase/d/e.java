package com.google.firebase.d;

import com.google.android.gms.tasks.Task;

public interface e {
    /** Records today's heartbeat with the current user agent. */
    Task<Void> a();

    /** Returns the stored heartbeats as a base64 gzip JSON payload and empties the storage. */
    Task<String> b();
}

package com.google.firebase.d;

public interface f {
    /** GLOBAL at most once a calendar day, else NONE. */
    a a(String name);

    enum a {
        NONE,
        GLOBAL
    }
}

package com.google.firebase.d;

import java.util.List;

/** The heartbeats stored under one user agent: the agent and its dates (yyyy-MM-dd). */
class h {
    private final String a;
    private final List<String> b;

    h(String agent, List<String> dates) {
        this.a = agent;
        this.b = dates;
    }

    String a() {
        return this.a;
    }

    List<String> b() {
        return this.b;
    }
}

package com.google.firebase.d;

import java.util.List;

/** The heartbeats stored under one user agent: the agent and its dates (yyyy-MM-dd). */
class h {
    private final String agent;
    private final List<String> dates;

    h(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = dates;
    }

    String a() {
        return this.agent;
    }

    List<String> b() {
        return this.dates;
    }
}

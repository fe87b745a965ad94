// Stand-in for the Kochava attribution SDK (not served here). There is no attribution server: it
// keeps what it is given, logs the events sent, and deliverAttribution plays the service's answer.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

public final class Tracker {
    public static final String TAG = "Tracker";
    private static Configuration configuration;
    private static String attribution = "";

    public static void configure(Configuration config) {
        configuration = config;
        Log.i(TAG, "configured " + config.appGuid + ", log level " + config.logLevel);
    }

    public static void sendEvent(Event event) {
        Log.i(TAG, "event " + event.type + " " + event.userId + " " + event.price + " " + event.currency);
    }

    public static String getAttribution() {
        return attribution;
    }

    /** Plays the attribution service: stores its answer and hands it to the configured listener. */
    public static void deliverAttribution(String json) {
        attribution = json;
        if (configuration != null && configuration.listener != null) {
            configuration.listener.onAttributionUpdated(json);
        }
    }

    public static final class Configuration {
        private String appGuid;
        private int logLevel;
        private AttributionUpdateListener listener;

        /**
         * The context argument is ignored in this stub, unlike Kochava's Configuration, which
         * keeps the context for the tracker to use.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public static final class Event {
        private final int type;
        private String userId;
        private double price;
        private String currency;

        public Event(int type) {
            this.type = type;
        }

        public Event setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Event setPrice(double price) {
            this.price = price;
            return this;
        }

        public Event setCurrency(String currency) {
            this.currency = currency;
            return this;
        }
    }
}

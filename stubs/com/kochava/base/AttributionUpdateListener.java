// Stand-in for the Kochava attribution SDK (not served here): the listener that receives the
// install attribution as JSON.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}

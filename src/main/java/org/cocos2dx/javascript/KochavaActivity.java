/*
 * Connects the Kochava attribution SDK to the game's JavaScript side and sends purchase and
 * checkout events. onCreate keeps the activity in a static field, installs MultiDex and configures
 * the tracker with a listener. When attribution data arrives, or when getAttribution is called
 * later, the fields of an attributed install are pulled from the JSON and handed to
 * window.javaMethod on the GL thread. The listener calls setKovHavaInfo and getAttribution calls
 * setSecKovHavaInfo, with the same nine arguments in the same order. getAttribution needs onCreate
 * to have run, since app is null until then.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import androidx.multidex.MultiDex;

import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class KochavaActivity {
    private static AppActivity app;

    public static KochavaActivity create() {
        return new KochavaActivity();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are replaced first, so the ones added before quotes are not doubled again;
        // for example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    protected void onCreate(AppActivity appActivity) {
        app = appActivity;
        MultiDex.install(app);
        Tracker.configure(new Tracker.Configuration(app.getApplicationContext()).setAppGuid("YOUR_KOCHAVA_APP_GUID").setLogLevel(3).setAttributionUpdateListener(new AttributionUpdateListener() {
            @Override // com.kochava.base.AttributionUpdateListener
            public void onAttributionUpdated(String attribution) {
                System.out.println("Kochava-打印  " + attribution);
                // An empty attribution string is ignored, and no JS call is made.
                if (!attribution.isEmpty()) {
                    try {
                        JSONObject rootObject = new JSONObject(attribution);
                        String attributedString = rootObject.optString("attribution", "");
                        // Only the literal "false" counts as not attributed; a missing field
                        // defaults to "" and is handled as attributed.
                        if ("false".equals(attributedString)) {
                            System.out.println("Kochava-----Install is not attributed \n\n");
                        } else {
                            System.out.println("Kochava-----Install is attributed. \n\n");
                            final String network = rootObject.optString("network");
                            final String networkId = rootObject.optString("network_id");
                            final String installSite = rootObject.optString("install_site");
                            final String installTracker = rootObject.optString("install_tracker");
                            final String installCampaign = rootObject.optString("install_campaign");
                            final String installNetwork = rootObject.optString("install_network");
                            final String ipAdress = rootObject.optString("ip_address");
                            // install holds JSON as a string, and its meta field holds JSON again,
                            // so two more parses are needed; if install is absent, optString gives
                            // "", new JSONObject throws, and the catch below skips the JS call.
                            String installJson = rootObject.optString("install");
                            String metaJson = new JSONObject(installJson).optString("meta");
                            String language = new JSONObject(metaJson).optString("language");
                            final String flag = language;
                            String deviceModel = new JSONObject(metaJson).optString("device_model");
                            final String modelName = deviceModel;
                            KochavaActivity.app.runOnGLThread(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    // Arguments go in this order: network, network_id,
                                    // install_site, install_tracker, install_campaign,
                                    // install_network, ip_address, device_model, language. Each is
                                    // escaped because it is spliced into a single-quoted JS
                                    // literal.
                                    Cocos2dxJavascriptJavaBridge.evalString("window.javaMethod.setKovHavaInfo('" + escapeJs(network) + "','" + escapeJs(networkId) + "','" + escapeJs(installSite) + "','" + escapeJs(installTracker) + "','" + escapeJs(installCampaign) + "','" + escapeJs(installNetwork) + "','" + escapeJs(ipAdress) + "','" + escapeJs(modelName) + "','" + escapeJs(flag) + "' )");
                                }
                            });
                        }
                    } catch (JSONException exception) {
                        // Any parse failure ends here, so the JS side receives nothing for this
                        // update.
                        System.out.println("Kochava----------444 \n\n");
                    }
                }
            }
        }));
    }

    public static void sendPurchaseEvent(String itemid, String itemprice, String itemcurrency) {
        // The price arrives as a string; a value Double.parseDouble cannot read throws
        // NumberFormatException to the caller before any event is sent. The item id is passed
        // through setUserId.
        double cost = Double.parseDouble(itemprice);
        Tracker.sendEvent(new Tracker.Event(6).setUserId(itemid).setPrice(cost).setCurrency(itemcurrency));
    }

    public static void sendCheckOutEvent(String itemid, String itemprice, String itemcurrency) {
        double cost = Double.parseDouble(itemprice);
        // Same as sendPurchaseEvent apart from the event type number given to Tracker.Event.
        Tracker.sendEvent(new Tracker.Event(4).setUserId(itemid).setPrice(cost).setCurrency(itemcurrency));
    }

    public static void getAttribution() {
        // Reads the attribution the SDK currently holds instead of waiting for the listener.
        String attributionResponse = Tracker.getAttribution();
        Log.i("getAttribution", attributionResponse);
        if (!attributionResponse.isEmpty()) {
            try {
                // Same parsing as the listener, except that parse errors are dropped silently and
                // the result goes to setSecKovHavaInfo.
                JSONObject rootObject = new JSONObject(attributionResponse);
                String attributedString = rootObject.optString("attribution", "");
                if ("false".equals(attributedString)) {
                    Log.i("Kochava: ", "Install is not attributed.");
                } else {
                    System.out.println("Kochava-----Install is attributed. \n\n");
                    final String network = rootObject.optString("network");
                    final String networkId = rootObject.optString("network_id");
                    final String installSite = rootObject.optString("install_site");
                    final String installTracker = rootObject.optString("install_tracker");
                    final String installCampaign = rootObject.optString("install_campaign");
                    final String installNetwork = rootObject.optString("install_network");
                    final String ipAdress = rootObject.optString("ip_address");
                    String installJson = rootObject.optString("install");
                    String metaJson = new JSONObject(installJson).optString("meta");
                    String language = new JSONObject(metaJson).optString("language");
                    final String flag = language;
                    String deviceModel = new JSONObject(metaJson).optString("device_model");
                    final String modelName = deviceModel;
                    app.runOnGLThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString("window.javaMethod.setSecKovHavaInfo('" + escapeJs(network) + "','" + escapeJs(networkId) + "','" + escapeJs(installSite) + "','" + escapeJs(installTracker) + "','" + escapeJs(installCampaign) + "','" + escapeJs(installNetwork) + "','" + escapeJs(ipAdress) + "','" + escapeJs(modelName) + "','" + escapeJs(flag) + "' )");
                        }
                    });
                }
            } catch (JSONException e) {
            }
        }
    }
}

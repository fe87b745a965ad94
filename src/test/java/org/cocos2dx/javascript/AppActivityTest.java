/*
 * Drives AppActivity under Robolectric and reads its effects from logs:
 * Cocos2dxJavascriptJavaBridge logs every script it is given, and Tracker logs its configuration
 * and each event. Location comes from the shadow location manager, whose gps and network providers
 * setUp enables, and from DeviceGeocoder, which answers only for addresses a test registered.
 * Tests set cached locations, addresses and permissions before launching, because the activity
 * acts on them while it is created; scripts() then runs the main looper so queued scripts reach
 * the log.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.kochava.base.Tracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppActivityTest.DeviceGeocoder.class)
public class AppActivityTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    /**
     * An attributed answer: install is a JSON string whose meta field is itself a JSON string, so
     * meta is escaped twice, and network holds an apostrophe to test escaping.
     */
    private static final String ATTRIBUTED = "{\"network\":\"it's\",\"network_id\":\"7\",\"install_site\":\"s\",\"install_tracker\":\"t\","
            + "\"install_campaign\":\"c\",\"install_network\":\"n\",\"ip_address\":\"1.2.3.4\","
            + "\"install\":\"{\\\"meta\\\":\\\"{\\\\\\\"language\\\\\\\":\\\\\\\"en\\\\\\\",\\\\\\\"device_model\\\\\\\":\\\\\\\"Pixel\\\\\\\"}\\\"}\"}";
    /**
     * What the activity must pass for ATTRIBUTED, in order: network, network_id, install_site,
     * install_tracker, install_campaign, install_network, ip_address, then device_model and
     * language taken from meta; it's becomes it\'s inside single quotes, and a space comes before
     * the closing parenthesis.
     */
    private static final String VALUES = "('it\\'s','7','s','t','c','n','1.2.3.4','Pixel','en' )";

    /** Plays the device's geocoder: answers with the test's addresses at the asked coordinates. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static because Robolectric creates its own shadow instances; setUp clears it, since a
         * static list outlives each test.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates must match exactly as doubles, so addresses are registered with the same
            // literals as the locations; an unknown point gives an empty list.
            return addresses.stream().filter(a -> a.getLatitude() == latitude && a.getLongitude() == longitude)
                    .limit(maxResults).collect(Collectors.toList());
        }
    }

    private final ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"));

    @Before
    public void setUp() {
        DeviceGeocoder.addresses.clear();
        locations.setProviderEnabled("gps", true);
        locations.setProviderEnabled("network", true);
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void knownAddress(double latitude, double longitude, String country) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryCode(country);
        DeviceGeocoder.addresses.add(address);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<String> scripts() {
        // runOnGLThread in Cocos2dxActivity goes through runOnUiThread, so the main looper must be
        // idled before the queued scripts are logged.
        shadowOf(Looper.getMainLooper()).idle();
        return logs(Cocos2dxJavascriptJavaBridge.TAG);
    }

    private static ActivityController<AppActivity> launch(boolean granted) {
        // Permissions are granted before setup, which runs create, start and resume, so the
        // activity sees them while it is created.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE, COARSE);
        }
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void startFindsCountryFromCachedGpsLocationAndConfiguresTracker() {
        // The two cached fixes lie in different countries; PH is sent, so at launch the cached gps
        // fix is preferred over the network one.
        locations.setLastKnownLocation("gps", location("gps", 14.6, 121.0));
        locations.setLastKnownLocation("network", location("network", 35.7, 139.7));
        knownAddress(14.6, 121.0, "PH");
        knownAddress(35.7, 139.7, "JP");
        launch(true);
        assertEquals(List.of("window.javaMethod.setCountry('PH')"), scripts());
        // Launch also configures the tracker, exactly once.
        assertEquals(List.of("configured YOUR_KOCHAVA_APP_GUID, log level 3"), logs(Tracker.TAG));
    }

    @Test
    public void noEnabledProviderReadsNoLocation() {
        locations.setLastKnownLocation("gps", location("gps", 14.6, 121.0));
        knownAddress(14.6, 121.0, "PH");
        // With both providers disabled, even a cached fix with a known address sends nothing, and
        // no updates are requested.
        locations.setProviderEnabled("gps", false);
        locations.setProviderEnabled("network", false);
        launch(true);
        assertEquals(List.of(), scripts());
        assertEquals(List.of(), locations.getLocationUpdateListeners());
    }

    @Test
    public void grantedPermissionSendsCountryAndLocationFromNetwork() {
        AppActivity activity = launch(false).get();
        // Without permission, launch asks for FINE and COARSE under request code 301.
        assertEquals(301, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(FINE, COARSE), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        locations.setLastKnownLocation("gps", location("gps", 35.7, 139.7));
        locations.setLastKnownLocation("network", location("network", 14.6, 121.0));
        knownAddress(14.6, 121.0, "PH");
        knownAddress(35.7, 139.7, "JP");
        // Granted in the shadow app before the callbacks, so the result codes alone differ: -1
        // (denied) sends nothing and 0 (granted) sends the country and the location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE, COARSE);
        activity.onRequestPermissionsResult(301, new String[]{FINE, COARSE}, new int[]{-1, -1});
        assertEquals(List.of(), scripts());
        activity.onRequestPermissionsResult(301, new String[]{FINE, COARSE}, new int[]{0, 0});
        // Here the network fix is used, unlike the launch in the first test, and the location is
        // sent as latitude,longitude.
        assertEquals(List.of("window.javaMethod.setCountry('PH')", "window.javaMethod.setLocation('14.6,121.0')"), scripts());
    }

    @Test
    public void rationaleStopsAutoLoginAndItsButtonOpensLocationSettings() {
        // When a rationale should be shown, the activity stops auto login and shows a dialog
        // instead of requesting permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        AppActivity activity = launch(false).get();
        assertEquals(List.of("window.javaMethod.stopAutoLogin()"), scripts());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While no activity handles the settings action, the negative button starts nothing; once
        // one is installed, it starts one for result with request code 1.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        locationSettingsInstalled();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withoutCachedLocationUpdatesRunUntilAnAddressIsFound() {
        AppActivity activity = launch(true).get();
        // With no cached fix, launch registers the activity's gps listener on the gps provider,
        // with a 500 ms interval and no minimum distance.
        assertEquals(List.of(activity.gps.locationListener), locations.getLocationUpdateListeners("gps"));
        assertEquals(500L, locations.getLocationRequests("gps").get(0).getIntervalMillis());
        assertEquals(0f, locations.getLocationRequests("gps").get(0).getMinUpdateDistanceMeters(), 0f);
        knownAddress(14.6, 121.0, "PH");
        locations.simulateLocation(location("gps", 1.0, 2.0));
        // A fix with no known address sends nothing and leaves the single listener registered.
        assertEquals(List.of(), scripts());
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // Idling a second lets the 500 ms interval pass before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        locations.simulateLocation(location("gps", 14.6, 121.0));
        assertEquals(List.of("window.javaMethod.setCountry('PH')"), scripts());
        // Once a country is found, the listener is removed.
        assertEquals(List.of(), locations.getLocationUpdateListeners());
    }

    /** The settings activity declares the action alone, with no data, as on a device. */
    private static void locationSettingsInstalled() {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.android.settings";
        handler.activityInfo.name = "Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), handler);
    }

    @Test
    public void goToOpenGpsOpensSettingsAndDestroyRemovesUpdates() {
        ActivityController<AppActivity> controller = launch(true);
        locationSettingsInstalled();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so
        // reaching the next line shows the settings intent resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller.get().gps.goToOpenGps();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", intent.getAction());
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // Destroying the activity removes the location updates registered at launch.
        controller.destroy();
        assertEquals(List.of(), locations.getLocationUpdateListeners());
    }

    @Test
    public void attributedInstallReachesScriptEscaped() {
        // Launching configures the tracker with the attribution listener, so a delivery made after
        // it reaches the activity.
        launch(false);
        Tracker.deliverAttribution(ATTRIBUTED);
        assertEquals(List.of("window.javaMethod.setKovHavaInfo" + VALUES), scripts());
    }

    @Test
    public void unattributedOrIncompleteAttributionSendsNothing() {
        launch(false);
        // Nothing is sent for an answer marked unattributed, one without install, one whose
        // install has no meta, or an empty string.
        Tracker.deliverAttribution("{\"attribution\":\"false\",\"install\":\"{}\"}");
        Tracker.deliverAttribution("{\"network\":\"n\"}");
        Tracker.deliverAttribution("{\"network\":\"n\",\"install\":\"{}\"}");
        Tracker.deliverAttribution("");
        assertEquals(List.of(), scripts());
    }

    @Test
    public void purchaseAndCheckoutEventsReachTracker() {
        // The event methods are static and work without a launched activity. The price is parsed
        // as a number, so 5 is logged as 5.0, and free throws before any event is logged.
        KochavaActivity.sendPurchaseEvent("gems", "1.99", "USD");
        KochavaActivity.sendCheckOutEvent("coins", "5", "PHP");
        assertThrows(NumberFormatException.class, () -> KochavaActivity.sendPurchaseEvent("gems", "free", "USD"));
        assertEquals(List.of("event 6 gems 1.99 USD", "event 4 coins 5.0 PHP"), logs(Tracker.TAG));
    }

    @Test
    public void getAttributionSendsCurrentAttribution() {
        launch(false);
        Tracker.deliverAttribution(ATTRIBUTED);
        // Clearing the log drops the script sent on delivery, leaving only the one that
        // getAttribution sends from the stored attribution under setSecKovHavaInfo.
        ShadowLog.clear();
        KochavaActivity.getAttribution();
        assertEquals(List.of("window.javaMethod.setSecKovHavaInfo" + VALUES), scripts());
    }
}

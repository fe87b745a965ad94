/*
 * Finds the device's location and turns it into a country code for AppActivity, asking for
 * location permission first when needed. onCreate stores the activity in a static field and calls
 * getLocation, which either uses a last known fix at once or registers locationListener. Each fix
 * goes to getAddress, which reverse-geocodes it, hands the country to app.setCountry and
 * unregisters the listener. If permission is missing, getLocation asks for it and returns, and
 * requestLocation repeats the lookup once the grant result arrives. onCreate must run first, since
 * app and gps stay null until then.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GPSActivity {
    public static final int LOCATION_CODE = 301;
    private static final String TAG = "KingSlot: ";
    /**
     * Static, so every instance shares the activity last passed to onCreate.
     */
    private static AppActivity app;
    private LocationManager locationManager;
    private String locationProvider = null;
    /**
     * Points to this instance once onCreate runs; the lookups call getAddress through it, so it
     * must be set before getLocation.
     */
    private GPSActivity gps = null;

    public static GPSActivity create() {
        return new GPSActivity();
    }

    /**
     * Only onLocationChanged acts; status and provider on/off events are ignored, so updates
     * continue until an address is found or onDestroy removes them.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override // android.location.LocationListener
        public void onLocationChanged(Location location) {
            getAddress(location);
        }

        @Override // android.location.LocationListener
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override // android.location.LocationListener
        public void onProviderEnabled(String provider) {
        }

        @Override // android.location.LocationListener
        public void onProviderDisabled(String provider) {
        }
    };

    public void getAddress(Location location) {
        Geocoder gc = new Geocoder(app, Locale.getDefault());
        try {
            // Asks for at most one address; if the lookup throws, the catch logs it and the
            // listener stays registered, so a later fix tries again.
            List<Address> locationList = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            Log.i(TAG, "结果size  " + locationList.size());
            if (locationList.size() > 0) {
                Address address = locationList.get(0);
                String country = address.getCountryCode();
                // Stopping updates after the first address means the country is reported once per
                // registration; with an empty list, the listener keeps running.
                this.locationManager.removeUpdates(this.locationListener);
                Log.i(TAG, "国家代码  " + country);
                app.setCountry(country);
                return;
            }
            Log.i(TAG, "无地址  ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getLocation() {
        this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed. GPS is preferred over network here; if neither is
        // enabled, locationProvider stays null and no lookup happens.
        List<String> providers = this.locationManager.getProviders(true);
        if (providers.contains("gps")) {
            this.locationProvider = "gps";
        } else if (providers.contains("network")) {
            this.locationProvider = "network";
        }
        // Runtime permission applies from API 23; older versions go straight to the lookup below.
        if (Build.VERSION.SDK_INT >= 23) {
            // A result other than 0 (PERMISSION_GRANTED) means fine location is not granted.
            if (ContextCompat.checkSelfPermission(app, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                // True after an earlier denial; auto-login is then stopped, and a dialog offers
                // the system location settings instead of another permission prompt.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(app, "android.permission.ACCESS_FINE_LOCATION");
                if (showRationale) {
                    app.stopAutoLogin();
                    new AlertDialog.Builder(app).setMessage("\nAccess location info to open the features.\n").setPositiveButton("Deny", (DialogInterface.OnClickListener) null).setNegativeButton("Sure, I want real Slot Bos", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            Intent goToIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            // Starts the settings screen only if some activity handles the intent,
                            // so startActivityForResult always has a target.
                            if (goToIntent.resolveActivity(GPSActivity.app.getPackageManager()) != null) {
                                GPSActivity.app.startActivityForResult(goToIntent, 1);
                            }
                        }
                    }).show();
                    return;
                } else {
                    // LOCATION_CODE is the code requestLocation checks. Both
                    // permissions are requested together.
                    ActivityCompat.requestPermissions(app, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, LOCATION_CODE);
                    return;
                }
            }
            try {
                if (this.locationProvider != null) {
                    Location location = this.locationManager.getLastKnownLocation(this.locationProvider);
                    if (location != null) {
                        this.gps.getAddress(location);
                    } else {
                        // With no cached fix, updates are requested every 500 ms with no minimum
                        // distance; getAddress removes them after the first address.
                        this.locationManager.requestLocationUpdates(this.locationProvider, 500L, 0.0f, this.locationListener);
                    }
                }
                return;
            } catch (SecurityException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            if (this.locationProvider != null) {
                Location location2 = this.locationManager.getLastKnownLocation(this.locationProvider);
                if (location2 != null) {
                    this.gps.getAddress(location2);
                } else {
                    this.locationManager.requestLocationUpdates(this.locationProvider, 500L, 0.0f, this.locationListener);
                }
            }
        } catch (SecurityException e2) {
            e2.printStackTrace();
        }
    }

    public void goToOpenGps() {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        // Opens the system location settings screen from the stored activity.
        app.startActivity(intent);
    }

    public void onCreate(AppActivity app2) {
        app = app2;
        this.gps = this;
        getLocation();
    }

    public void onDestroy() {
        // Requires getLocation to have run, since locationManager is set there.
        this.locationManager.removeUpdates(this.locationListener);
    }

    public void requestLocation(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "重新设置权限 " + requestCode);
        // Proceeds only for LOCATION_CODE with a non-empty result array; both results must be 0,
        // meaning fine and coarse location are granted, in the order they were requested.
        if (requestCode == LOCATION_CODE && grantResults.length > 0) {
            int firstResult = grantResults[0];
            Cocos2dxHelper.getActivity().getPackageManager();
            if (firstResult == 0 && grantResults[1] == 0) {
                try {
                    List<String> providers = this.locationManager.getProviders(true);
                    // Network is preferred here, the reverse of the order in getLocation.
                    if (providers.contains("network")) {
                        this.locationProvider = "network";
                    } else if (providers.contains("gps")) {
                        this.locationProvider = "gps";
                    }
                    if (this.locationProvider != null) {
                        Location location = this.locationManager.getLastKnownLocation(this.locationProvider);
                        if (location != null) {
                            this.gps.getAddress(location);
                            // Also reports the raw coordinates joined by a comma, so latitude 14.5
                            // and longitude 121.0 give "14.5,121.0"; this happens only on the
                            // cached-fix path, not when updates are requested below.
                            app.setLocation(location.getLatitude() + "," + location.getLongitude());
                            return;
                        }
                        this.locationManager.requestLocationUpdates(this.locationProvider, 500L, 0.0f, this.locationListener);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

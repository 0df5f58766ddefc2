/*
 * Checks whether the device is inside a circle defined by a centre latitude/longitude and a radius
 * in metres, and flags spoofed locations. isWithinGeofence asks for coarse-location permission.
 * Once permission is granted, checkForLocationUpdate uses the last known network fix if it is
 * under two minutes old; otherwise it registers GPS and network listeners on the main thread. Each
 * fix is checked for a mock provider, which reports a threat to the ScanListener, and is then
 * measured against the centre with the haversine formula. Results land in mIsWithinGeofence, which
 * the callback and listeners share, and failures queue a quit dialog through VGDialogManager.
 */
package com.caldefen.android.internal.vguard.appcontrol;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;
import com.caldefen.android.support.permission.VGuardPermissionManager;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * To enable geofence to allow the app to be allowed within the specified region or radius.
 */
public class GeoFence {
    private static final String TAG = "GeoFence";
    /**
     * Threat key loaded through Threat.loadThreatDetails when a fix comes from a mock provider.
     */
    private static final String KEY = "GPSMockLocationCheck";

    private final Context mCtx;
    private final boolean mGeofence;
    /**
     * Radius in metres, compared against the haversine distance after conversion from kilometres.
     */
    private final double mGeofenceRad;
    private final double mGeofenceLat;
    private final double mGeofenceLng;
    private LocationManager mLocationManager;
    /**
     * Starts false and is written by the permission callback, the cached-fix path and both
     * listeners. isWithinGeofence returns whatever value it holds at that moment.
     */
    private boolean mIsWithinGeofence;
    /**
     * Kept so that stopLocationListeners can unregister them; null until requestLocationUpdates
     * first runs.
     */
    private LocationListener mGpsLocationListener;
    private LocationListener mNetworkLocationListener;

    private GeoFence(final Builder builder) {
        mGeofence = builder.geofence;
        mGeofenceLat = builder.geofenceLat;
        mGeofenceLng = builder.geofenceLng;
        mGeofenceRad = builder.geofenceRad;
        mCtx = builder.ctx;

        // Fetched once here; requestLocationUpdates fetches it again only if it is null.
        mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
    }

    public static class Builder {
        private final Context ctx;

        private boolean geofence;
        private double geofenceLat;
        private double geofenceLng;
        private double geofenceRad;

        public Builder(final Context ctx) {
            this.ctx = ctx;
        }

        public GeoFence build() {
            return new GeoFence(this);
        }

        public Builder geofence(final boolean geofence) {
            this.geofence = geofence;
            return this;
        }

        public Builder geofenceLat(final double geofenceLat) {
            this.geofenceLat = geofenceLat;
            return this;
        }

        public Builder geofenceLng(final double geofenceLng) {
            this.geofenceLng = geofenceLng;
            return this;
        }

        public Builder geofenceRad(final double geofenceRad) {
            this.geofenceRad = geofenceRad;
            return this;
        }
    }

    @Override
    public boolean equals(final Object o) {
        // Coordinates and radius are compared with exact double ==, so each one must match exactly
        // for two fences to count as equal.
        GeoFence compare = (GeoFence) o;
        if (compare != null) {
            return compare.isGeofence() == mGeofence
                    && compare.getGeofenceLat() == mGeofenceLat
                    && compare.getGeofenceLng() == mGeofenceLng
                    && compare.getGeofenceRad() == mGeofenceRad;
        } else {
            return false;
        }
    }

    public double getGeofenceLat() {
        return mGeofenceLat;
    }

    public double getGeofenceLng() {
        return mGeofenceLng;
    }

    public double getGeofenceRad() {
        return mGeofenceRad;
    }

    /**
     * Returns true inside the radius. Otherwise it stops both listeners, posts the
     * geofence-violation dialog to the main looper so it is built on the main thread, and returns
     * false.
     */
    private boolean isCurrentLocationWithinPermittedRegion(final Location currentLocation) {
        double currLat = currentLocation.getLatitude();
        double currLng = currentLocation.getLongitude();
        Log.i(TAG, "current location: " + currLat + ", " + currLng);

        // Haversine distance with an earth radius of 6371 km
        double dLat = (mGeofenceLat - currLat) * Math.PI / 180.0;
        double dLng = (mGeofenceLng - currLng) * Math.PI / 180.0;

        double h = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(currLat * Math.PI / 180.0)
                * Math.cos(mGeofenceLat * Math.PI / 180.0) * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        double angle = Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h)) * 2.0;

        double distKm = 6371.0 * angle;
        double distM = distKm * 1000;

        // The boundary is inclusive, so a point exactly at the radius counts as inside, and a
        // radius of 0 admits only the exact centre.
        if (distM <= mGeofenceRad) {
            Log.i(TAG, "app is within radius");
            return true;
        } else {
            Log.e(TAG, "app is not within radius");
            stopLocationListeners();

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    VGDialogMessage dialogMessage = new VGDialogMessage(mCtx,
                            5,
                            Config.titleGeoFence,
                            Config.msgGeofenceViolation,
                            Config.btnQuit);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                }
            };
            mainHandler.post(myRunnable);
        }
        return false;
    }

    public boolean isGeofence() {
        return mGeofence;
    }

    /**
     * With geofencing off, the result is true and no permission is requested. With it on, the
     * outcome comes through the permission callback and any listener it starts. The value returned
     * is only current if those have already run; later fixes update mIsWithinGeofence for later
     * calls.
     */
    public boolean isWithinGeofence(final ScanListener scanListener) {
        if (mGeofence) {
            Log.d(TAG, "Geofence enabled!");
            //Checking for runtime permissions
            String[] permission = { Manifest.permission.ACCESS_COARSE_LOCATION };
            VGuardPermissionManager.requestPermission(mCtx, permission,
                    new PermissionResultCallback() {
                        @Override
                        public void onResult(PermissionResponse permissionResponse) {
                            // A null response and onError are both handled as a denial.
                            if (permissionResponse != null) {
                                if (permissionResponse.isGranted()) {
                                    checkForLocationUpdate(scanListener);
                                } else {
                                    showNoPermissionDialog();
                                }
                            } else {
                                showNoPermissionDialog();
                            }
                        }
                        @Override
                        public void onError(String s) {
                            showNoPermissionDialog();
                        }
                    });
        } else {
            VGDialogManager.getInstance().setGeoFenceStatus(true);
            mIsWithinGeofence = true;
        }
        // Set on every call, whatever the permission result or the fence setting.
        VGDialogManager.getInstance().setStatus(mCtx, "geo_fence", true);
        return mIsWithinGeofence;
    }

    /**
     * Marks the device as outside the fence and queues the enable-location dialog.
     */
    private void showNoPermissionDialog() {
        VGDialogManager.getInstance().setGeoFenceStatus(true);
        VGDialogMessage dialogMessage = new VGDialogMessage(mCtx,
                5,
                Config.titleEnableLocationSettings,
                Config.msgEnableLocationSettings,
                Config.btnQuit);
        VGDialogManager.getInstance().setDialogMessage(dialogMessage);
        mIsWithinGeofence = false;
        Log.i(TAG, "V-Guard could not receive requested permission, "
                + "ACCESS_COARSE_LOCATION");
    }

    /**
     * The GPS provider must be enabled for either path, while the cached fix itself is read from
     * the network provider. Without GPS, the device is marked outside and the enable-location
     * dialog is queued.
     */
    private void checkForLocationUpdate(ScanListener scanListener) {
        VGDialogManager.getInstance().setGeoFenceStatus(true);
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.w(TAG, "No available gps providers!");
            VGDialogMessage dialogMessage = new VGDialogMessage(mCtx,
                    5,
                    Config.titleEnableLocationSettings,
                    Config.msgEnableLocationSettings,
                    Config.btnQuit);
            VGDialogManager.getInstance().setDialogMessage(dialogMessage);
            mIsWithinGeofence = false;
        } else {
            Location cacheLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (cacheLocation != null) {
                // Check how fresh the cached location.
                long ms = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() - cacheLocation.getTime();
                if (ms > 120000) {
                    requestLocationUpdates(scanListener);
                } else {
                    Log.i(TAG, "cache location is fresh enough, app is using cache location!");
                    // The mock check runs first, so a spoofed fix is reported as a threat; its
                    // distance is still evaluated afterwards.
                    checkIsLocationMocked(cacheLocation, scanListener);
                    mIsWithinGeofence = isCurrentLocationWithinPermittedRegion(cacheLocation);
                }
            } else {
                Log.i(TAG, "app has no location");

                requestLocationUpdates(scanListener);
            }
        }
    }

    /**
     * Removes any earlier listeners first, so repeated calls do not leave duplicate registrations.
     * Both listeners write the same field, so the latest fix from either provider decides the
     * result.
     */
    private void requestLocationUpdates(final ScanListener scanListener) {
        stopLocationListeners();
        mGpsLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                checkIsLocationMocked(location, scanListener);
                mIsWithinGeofence = isCurrentLocationWithinPermittedRegion(location);
                Log.d(TAG, "mGpsLocationListener onLocationChanged, within geofence: " + mIsWithinGeofence);
            }

            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        mNetworkLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                checkIsLocationMocked(location, scanListener);
                mIsWithinGeofence = isCurrentLocationWithinPermittedRegion(location);
                Log.d(TAG, "mNetworkLocationListener onLocationChanged, within geofence: " + mIsWithinGeofence);
            }

            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        // requestLocationUpdates without a Looper argument delivers on the calling thread's Looper
        // and needs one, so registration is posted to the main looper. The minimum interval
        // between updates is 30000 ms and the minimum distance is 100 m.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                if (mLocationManager == null) {
                    mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
                }

                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, mNetworkLocationListener);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 100, mGpsLocationListener);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Null listeners are skipped, so this can run before requestLocationUpdates has ever been
     * called. The listener fields are not cleared afterwards.
     */
    public void stopLocationListeners() {
        Log.d(TAG, "stopLocationListeners()");
        if (mGpsLocationListener != null) {
            Log.d(TAG, "calling removeUpdates for gps");
            mLocationManager.removeUpdates(mGpsLocationListener);
        } else {
            Log.d(TAG, "mGpsLocationListener is null");
        }

        if (mNetworkLocationListener != null) {
            Log.d(TAG, "calling removeUpdates for network");
            mLocationManager.removeUpdates(mNetworkLocationListener);
        } else {
            Log.d(TAG, "mNetworkLocationListener is null");
        }
    }

    private void checkIsLocationMocked(final Location location,
                                       final ScanListener scanListener) {
        isLocationFromMockProvider(location, scanListener);
    }

    private void isLocationFromMockProvider(final Location location,
                                            final ScanListener scanListener) {
        // A mock fix is reported to scanListener as a one-element threat list with a null second
        // argument, and the violation dialog is queued. The caller then continues with the
        // distance check.
        if (location.isFromMockProvider()) {
            List<Threat> threats = new ArrayList<>();
            threats.add(Threat.loadThreatDetails(KEY));
            scanListener.onScanComplete(threats, null);
            VGDialogMessage dialogMessage = new VGDialogMessage(mCtx,
                    5,
                    Config.titleGeoFence,
                    Config.msgGeofenceViolation,
                    Config.btnQuit);
            VGDialogManager.getInstance().setDialogMessage(dialogMessage);
        }
    }
}

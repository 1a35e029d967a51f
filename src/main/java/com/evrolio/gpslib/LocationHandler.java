/*
 * Runs one-shot location lookups and reports each outcome to an OnLocationFound listener.
 * getLocation first checks that GPS is enabled and that fine and coarse permissions are granted.
 * It then returns the newest last-known fix from any enabled provider if that fix is younger than
 * the expiration time. Otherwise it starts a LocationManager single update and fused high-accuracy
 * updates, and the first fix that reaches onLocationChanged is reported and ends both
 * registrations. The isRunning flag, shared by all these paths, makes getLocation ignore calls
 * while a lookup is pending.
 */
package com.evrolio.gpslib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.Calendar;
import java.util.List;

public class LocationHandler implements LocationListener {
    private static final String TAG = LocationHandler.class.getSimpleName();

    private LocationManager mLocationManager;
    private Context activity;
    private OnLocationFound listner;
    /**
     * Set at the start of getLocation and cleared when a result is reported. Every early return
     * clears it too, or later calls would be ignored.
     */
    private boolean isRunning = false;
    /**
     * Maximum age in milliseconds for a fix to be accepted. It applies to both cached and fused
     * fixes.
     */
    private int EXPIRATION_TIME;
    /**
     * Kept so onLocationChanged can unregister the fused callback; it is null until
     * startLocationUpdates runs.
     */
    private LocationCallback mLocationCallback;

    /**
     * Uses a 15000 ms expiration.
     */
    public LocationHandler(Context activity, OnLocationFound listner) {
        this.activity = activity;
        this.listner = listner;

        mLocationManager = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);
        this.EXPIRATION_TIME=15000;
    }

    public LocationHandler(Context activity,int expirationTime, OnLocationFound listner) {
        this.activity = activity;
        this.listner = listner;

        mLocationManager = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);

        // Clamps to a 5000 ms floor: 3000 becomes 5000, while 20000 stays 20000.
        if(expirationTime<5000)
            this.EXPIRATION_TIME=5000;
        else
            this.EXPIRATION_TIME=expirationTime;
    }

    /**
     * Reports synchronously for disabled GPS, a missing permission or a fresh cached fix.
     * Otherwise the result arrives later through onLocationChanged.
     */
    public void getLocation() {
        if (!isRunning) {
            isRunning = true;
            if (!mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                listner.onLocationfound(null, Error.GPS_DISABLED);
                isRunning = false;
                return;
            }
            // Fine is checked before coarse, so when both are missing only the fine-permission
            // error is reported.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listner.onLocationfound(null, Error.NO_ACCES_FINE_LOCATION_PERMESSION);
                isRunning = false;
                return;
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listner.onLocationfound(null, Error.NO_ACCESS_COARSE_LOCATION_PERMESSION);
                isRunning = false;
                return;
            }

            // Use the newest cached fix if it is fresh enough, otherwise ask for a new one
            Location location = getBestLocation();
            // With the default 15000 ms, a fix taken 20000 ms ago satisfies time <= now - 15000
            // and starts a new request, while one taken 10000 ms ago is returned at once.
            if (location == null
                    || (location != null && location.getTime() <= Calendar.getInstance().getTimeInMillis() - EXPIRATION_TIME)) {
                requestLocationUpdate();
            } else {
                listner.onLocationfound(location, Error.OK);
                isRunning = false;
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        mLocationManager.requestSingleUpdate(criteria, this, null);
        Log.w(TAG, "mlk request location gps");
        startLocationUpdates();
    }
    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        LocationRequest mLocationRequest=new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        final FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mFusedLocationClient.flushLocations();
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Log.w(TAG, "mlk location not accepted time:"+(System.currentTimeMillis()-locationResult.getLastLocation().getTime()));
                        // Older fused results are dropped and updates keep coming; the callback is
                        // removed once a fix from either source ends the lookup.
                        if(System.currentTimeMillis()-locationResult.getLastLocation().getTime()<EXPIRATION_TIME){
                            // A fix 3000 ms old under a 15000 ms limit is accepted, while one
                            // 16000 ms old is dropped and waiting continues.
                            onLocationChanged(locationResult.getLastLocation());
                            // Here this is the anonymous callback, the same object stored in
                            // mLocationCallback.
                            mFusedLocationClient.removeLocationUpdates(this);
                        }
                    }
                },
                null);
    }

    @SuppressLint("MissingPermission")
    private Location getBestLocation() {
        Location gpslocation = null;
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                Log.w("gps helper","mlk provider:"+provider+" is null ");
                continue;
            }

            Log.w("gps helper","mlk provider:"+provider+" time: "+(System.currentTimeMillis()-l.getTime()));
            // The strict < keeps the earlier provider's fix when timestamps are equal.
            if (gpslocation == null || gpslocation.getTime() < l.getTime()) {
                gpslocation = l;
            }
        }
        return gpslocation;
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    public boolean isGpsEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True if either the fine or the coarse permission is not granted, checked in the same order
     * as getLocation.
     */
    public boolean isPermessionMissing() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return true;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.w("gps helper", "mlk onLocation changed called ");
        // Even without a listener the lookup is marked finished and LocationManager and fused
        // updates are removed.
        if (listner != null) {
            listner.onLocationfound(loc, Error.OK);
            Log.w(TAG, "mlk loation found time:"+(System.currentTimeMillis()-loc.getTime()));
        }
        isRunning = false;
        mLocationManager.removeUpdates(this);
        // Null if fused updates were never started.
        if (mLocationCallback != null)
            LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.w(TAG, "mlk onStatusChanged: ");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.w(TAG, "mlk onProviderEnabled: ");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.w(TAG, "mlk onProviderDisabled: ");
    }
}

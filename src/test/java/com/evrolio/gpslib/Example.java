package com.evrolio.gpslib;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, kept out of the test run: mvn -q test -Dtest=Example
 * Robolectric plays the device: GPS on, both permissions granted, then one fix delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LocationHandler handler = new LocationHandler(app, (loc, error) -> System.out.println(
                error + (loc == null ? "" : " " + loc.getLatitude() + ", " + loc.getLongitude())));
        handler.getLocation(); // no cached fix: a new request, answered by the device's fix below

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3702);
        fix.setLongitude(4.8952);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        handler.getLocation(); // answered at once from that fresh cached fix
    }
}

/*
 * Tests LocationHandler under Robolectric, with Play services' fused client replaced by a mock.
 * Each test starts from a device with the GPS and network providers on and both location
 * permissions granted. Tests drive getLocation through cached fixes, new requests, fused results
 * and errors, and check what reaches the listener. The shadow location manager supplies last-known
 * fixes and simulated deliveries, while a captured LocationCallback lets a test feed fused results
 * by hand.
 */
package com.evrolio.gpslib;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OnLocationFound listener = mock(OnLocationFound.class);
    private final FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class);
    private ShadowLocationManager device;
    /**
     * Closed in tearDown, because a static mock stays registered on its thread and a second
     * mockStatic of the same class in the next test would fail.
     */
    private MockedStatic<LocationServices> services;
    private LocationHandler handler;

    @Before
    public void setUp() {
        // Google Play services can't run here: the fused client is a mock.
        services = mockStatic(LocationServices.class, RETURNS_MOCKS);
        // Must run before the handler is built at the end of setUp, so the handler receives this
        // mock rather than a real client.
        services.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(fused);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(GPS_PROVIDER, true);
        device.setProviderEnabled(NETWORK_PROVIDER, true);
        handler = new LocationHandler(app, listener);
    }

    @After
    public void tearDown() {
        services.close();
    }

    /**
     * The time is set to now minus ageMillis, so fix(GPS_PROVIDER, 15000) is 15 s old when the
     * handler checks it.
     */
    private static Location fix(String provider, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    @Test
    public void freshCachedFixAnswersAtOnceWithTheNewest() {
        // GPS holds the newer fix at 1000 ms, against 3000 ms for network, so the handler must
        // pick it. It is fresh, so no fused request is made.
        Location newest = fix(GPS_PROVIDER, 1000);
        device.setLastKnownLocation(GPS_PROVIDER, newest);
        device.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 3000));
        handler.getLocation();
        handler.getLocation(); // the first lookup has ended
        verify(listener, times(2)).onLocationfound(newest, Error.OK);
        verifyNoInteractions(fused);
    }

    @Test
    public void staleOrMissingFixStartsANewRequestThatTheNextFixEnds() {
        // 15000 ms old is stale under the default expiry, so the lookup starts a fused request
        // instead of answering.
        device.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 15000));
        handler.getLocation();
        handler.getLocation(); // while the request runs: ignored
        verifyNoInteractions(listener);
        ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
        verify(fused).requestLocationUpdates(any(), callback.capture(), any());

        Location delivered = fix(GPS_PROVIDER, 0);
        // The shadow delivers to the handler's registered listeners; idle runs whatever was posted
        // to the main looper before the checks.
        device.simulateLocation(delivered);
        shadowOf(Looper.getMainLooper()).idle();
        verify(listener).onLocationfound(delivered, Error.OK);
        // The first fix ends the lookup: the device listeners are gone and the fused updates are
        // removed.
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        verify(fused).removeLocationUpdates(callback.getValue()); // no late fused fix answers again

        // The delivered fix is now the last known GPS fix and is still fresh, so it answers at
        // once.
        handler.getLocation();
        verify(listener, times(2)).onLocationfound(delivered, Error.OK);
    }

    @Test
    public void fusedResultEndsTheLookupOnlyWhenFresh() {
        handler.getLocation();
        ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
        verify(fused).requestLocationUpdates(any(), callback.capture(), any());

        // A 15000 ms old fused result is stale. It is dropped and the request keeps running.
        callback.getValue().onLocationResult(LocationResult.create(Collections.singletonList(fix(GPS_PROVIDER, 15000))));
        verifyNoInteractions(listener);
        verify(fused, never()).removeLocationUpdates(callback.getValue());

        Location fresh = fix(GPS_PROVIDER, 0);
        callback.getValue().onLocationResult(LocationResult.create(Collections.singletonList(fresh)));
        verify(listener).onLocationfound(fresh, Error.OK);
        // atLeastOnce, since ending the lookup may remove the fused updates more than once.
        verify(fused, atLeastOnce()).removeLocationUpdates(callback.getValue());
    }

    @Test
    public void errorsComeInOrderAndClearOnceTheCauseIsGone() {
        // All three causes are set at once. Each call reports only the first cause still present,
        // in the order GPS disabled, fine permission, coarse permission.
        device.setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        handler.getLocation();
        verify(listener).onLocationfound(null, Error.GPS_DISABLED);

        device.setProviderEnabled(GPS_PROVIDER, true);
        handler.getLocation();
        verify(listener).onLocationfound(null, Error.NO_ACCES_FINE_LOCATION_PERMESSION);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        handler.getLocation();
        verify(listener).onLocationfound(null, Error.NO_ACCESS_COARSE_LOCATION_PERMESSION);

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // With every cause cleared, a 1000 ms old cached fix answers with OK.
        // verifyNoMoreInteractions shows no earlier error is reported again.
        assertAnsweredFromCache(handler, 1000);
        verifyNoMoreInteractions(listener);
    }

    @Test
    public void expiryTimeDefaultsTo15000AndIsRaisedTo5000() {
        // 14000 ms is under the default 15000. A configured 3000 is raised to 5000, so 4000 ms
        // counts as fresh. A configured 20000 is kept, so 19000 ms does too.
        assertAnsweredFromCache(handler, 14000);
        assertAnsweredFromCache(new LocationHandler(app, 3000, listener), 4000);
        assertAnsweredFromCache(new LocationHandler(app, 20000, listener), 19000);
    }

    /**
     * A new Location object is made per call, so verifying once on the shared listener tells each
     * handler's answer apart.
     */
    private void assertAnsweredFromCache(LocationHandler handler, long ageMillis) {
        Location cached = fix(GPS_PROVIDER, ageMillis);
        device.setLastKnownLocation(GPS_PROVIDER, cached);
        handler.getLocation();
        verify(listener).onLocationfound(cached, Error.OK);
    }

    @Test
    public void statusFollowsTheProviderAndBothPermissions() {
        // isPermessionMissing is true when either permission is denied, as the two denials below
        // check separately.
        assertTrue(handler.isGpsEnabled());
        assertFalse(handler.isPermessionMissing());
        device.setProviderEnabled(GPS_PROVIDER, false);
        assertFalse(handler.isGpsEnabled());
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
        assertTrue(handler.isPermessionMissing());
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        assertTrue(handler.isPermessionMissing());
    }
}

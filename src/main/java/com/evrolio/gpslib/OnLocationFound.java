/*
 * Callback receiving a location or null, paired with an Error outcome.
 */
package com.evrolio.gpslib;

import android.location.Location;

public interface OnLocationFound {

    void onLocationfound(Location loc,Error error);
}

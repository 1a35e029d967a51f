/*
 * Outcome codes sent with each location result; OK accompanies a fix.
 */
package com.evrolio.gpslib;

public enum Error {
    OK,
    GPS_DISABLED,
    NO_ACCES_FINE_LOCATION_PERMESSION,
    NO_ACCESS_COARSE_LOCATION_PERMESSION,

    NO_SEND_SMS_PERMESSION
}

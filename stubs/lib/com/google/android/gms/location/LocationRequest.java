/*
 * Stand-in for Google Play services' LocationRequest: how often and how precisely location updates
 * are wanted (FusedLocationProviderClient passes the interval on to Android's LocationManager).
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * No check on the value here; the real setInterval throws IllegalArgumentException for a
     * negative interval.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Updates come at the interval; the stand-in takes no faster ones. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Every provider that is on is asked, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}

/*
 * Stand-in for Google Play services' LocationCallback: receives the updates asked for with
 * FusedLocationProviderClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

public class LocationCallback {

    /** Called with each location update; does nothing unless overridden. */
    public void onLocationResult(LocationResult result) {
    }
}

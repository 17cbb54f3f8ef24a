/*
 * Stand-in for Google Play services' LocationSettingsResponse: the result of a passed location
 * settings check (SettingsClient.checkLocationSettings). It carries nothing the app reads.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}

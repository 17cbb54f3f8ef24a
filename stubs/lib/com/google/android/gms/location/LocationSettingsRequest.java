/*
 * Stand-in for Google Play services' LocationSettingsRequest: the location requests whose settings
 * SettingsClient.checkLocationSettings checks (the stand-in checks that a provider is on).
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    /** Collects the location requests to check. */
    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            // The request is dropped, so every built request is empty, unlike the real builder,
            // which keeps each added request.
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

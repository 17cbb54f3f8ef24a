/*
 * Success branch of the last-location lookup. A known location is stored on the search page and
 * its results opened, while a null one falls back to live updates.
 */
package app.listing;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

public class NearbyLocationSuccessListener implements OnSuccessListener {
    public final NearbySettingsSuccessListener owner;

    @Override
    public void onSuccess(Object result) {
        Location location = (Location) result;
        // The task can succeed with a null Location when no last position is cached, so null is
        // not an error here.
        if (location != null) {
            owner.page.latitude = location.getLatitude();
            owner.page.longitude = location.getLongitude();
            owner.page.openResults();
        } else {
            owner.page.requestLocationUpdates(owner.activity);
        }
    }

    public NearbyLocationSuccessListener(NearbySettingsSuccessListener instance) {
        owner = instance;
    }
}

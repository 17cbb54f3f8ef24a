/*
 * Failure branch of the last-location lookup started by NearbySettingsSuccessListener; it reaches
 * the nearby search page and activity through that owner.
 */
package app.listing;

import com.google.android.gms.tasks.OnFailureListener;

public class NearbyLocationFailureListener implements OnFailureListener {
    public final NearbySettingsSuccessListener owner;

    public NearbyLocationFailureListener(NearbySettingsSuccessListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception ex) {
        // Any failure falls back to live location updates; the exception itself is not passed
        // on.
        owner.page.requestLocationUpdates(owner.activity);
    }
}

/*
 * Failure handler for the location-settings check. When the failure is resolvable, it starts the
 * system resolution on the fragment's activity with request code 1005. Any other exception, or a
 * failed launch, is ignored, so the search just stops with no message.
 */
package app.listing;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class LocationResolutionListener implements OnFailureListener {
    public final ListingSearchNearbyFragment fragment;

    public LocationResolutionListener(ListingSearchNearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException rae = (ResolvableApiException) e;
                // The result is delivered to the activity under request code 1005, the code
                // ListingSearchNearbyFragment.onActivityResult checks for.
                rae.startResolutionForResult(this.fragment.getActivity(), 1005);
            } catch (IntentSender.SendIntentException exception) {
                // Ignore the error.
            }
        }
    }
}

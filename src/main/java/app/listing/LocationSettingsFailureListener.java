/*
 * Handles a failed location settings check. When the failure can be resolved, it shows the system
 * prompt to change settings, using result code 1006; other failures get no response here.
 */
package app.listing;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class LocationSettingsFailureListener implements OnFailureListener {
	public final ListingSearchHouseNumberFragment fragment;

	public LocationSettingsFailureListener(ListingSearchHouseNumberFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFailure(Exception exception) {
		if (exception instanceof ResolvableApiException) {
			ResolvableApiException rae = (ResolvableApiException) exception;
			try {
				// 1006 must match the code checked in the fragment's onActivityResult(int, int, Intent).
				rae.startResolutionForResult(fragment.getActivity(), 1006);
			} catch (IntentSender.SendIntentException sie) {
				// Ignore the error.
			}
		}
	}
}

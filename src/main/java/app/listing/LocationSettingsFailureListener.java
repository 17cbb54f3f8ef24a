package app.listing;

import android.content.IntentSender;

public class LocationSettingsFailureListener implements b.e.a.b.m.d_2 {
	public final ListingSearchHouseNumberFragment fragment;

	public LocationSettingsFailureListener(ListingSearchHouseNumberFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void a(Exception exception) {
		// Other exception types are dropped, so the search ends silently with the progress bar
		// untouched.
		if (exception instanceof b.e.a.b.d.m.i) {
			b.e.a.b.d.m.i rae = (b.e.a.b.d.m.i) exception;
			try {
				// 1006 must match the code checked in the fragment's a(int, int, Intent).
				rae.a(fragment.i(), 1006);
			} catch (IntentSender.SendIntentException sie) {
				// Ignore the error.
			}
		}
	}
}

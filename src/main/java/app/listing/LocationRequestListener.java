package app.listing;

import android.location.Location;

import com.homeonthephone.android.R;

import app.common.ConfirmDialogFragment;

public class LocationRequestListener implements b.e.a.b.m.e {
	public final ListingSearchHouseNumberFragment fragment;
	public final a.k.a.e activity;

	public LocationRequestListener(ListingSearchHouseNumberFragment fragment, a.k.a.e activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	/**
	 * The location settings are all set on this device
	 * Request location
	 *
	 * @param data
	 */
	@Override
	public void a(Object data) {
		b.e.a.b.h.f locationSettingsResponse = (b.e.a.b.h.f) data;
		try {
			// Reads the last known location. Success goes to LocationSuccessListener, and failure
			// falls back to live updates.
			b.e.a.b.m.g<Location> task = fragment.locationClient.b();
			task.a(new LocationSuccessListener(this));
			((b.e.a.b.m.d0) task).a(b.e.a.b.m.i.a, new LocationRetryListener(this));
		} catch (SecurityException s) {
			String message = fragment.a(R.string.error_location_permission);
			a.k.a.j fm = activity.s();
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.title = null;
			dialog.message = message;
			dialog.negativeCallback = null;
			dialog.positiveCallback = null;
			dialog.a(fm, "alertDialog");
		}
	}
}

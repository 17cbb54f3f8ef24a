/*
 * Runs once the location settings check has passed and asks the fused client for the last known
 * location. LocationSuccessListener handles the result, including none, and LocationRetryListener
 * falls back to live updates when the read fails. It holds the fragment and activity so those
 * listeners can reach both.
 */
package app.listing;

import android.location.Location;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.homeonthephone.android.R;

import app.common.ConfirmDialogFragment;

public class LocationRequestListener implements OnSuccessListener {
	public final ListingSearchHouseNumberFragment fragment;
	public final FragmentActivity activity;

	public LocationRequestListener(ListingSearchHouseNumberFragment fragment, FragmentActivity activity) {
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
	public void onSuccess(Object data) {
		LocationSettingsResponse locationSettingsResponse = (LocationSettingsResponse) data;
		try {
			// Uses the client the fragment made in onResume; a SecurityException here means the
			// location permission is missing, and the user is shown a dialog.
			Task<Location> task = fragment.locationClient.getLastLocation();
			task.addOnSuccessListener(new LocationSuccessListener(this));
			task.addOnFailureListener(new LocationRetryListener(this));
		} catch (SecurityException s) {
			String message = fragment.getString(R.string.error_location_permission);
			FragmentManager fm = activity.getSupportFragmentManager();
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.title = null;
			dialog.message = message;
			dialog.negativeListener = null;
			dialog.positiveListener = null;
			dialog.show(fm, "alertDialog");
		}
	}
}

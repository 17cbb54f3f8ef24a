/*
 * Receives the last known location, which may be null even when the task succeeds. With a location
 * it stores the coordinates on the fragment and opens results; with none it falls back to
 * requestLocation for live updates.
 */
package app.listing;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

public class LocationSuccessListener implements OnSuccessListener {
	public final LocationRequestListener parent;

	public LocationSuccessListener(LocationRequestListener parent) {
		this.parent = parent;
	}

	/**
	 * Last known location; when there is none, request location updates
	 */
	@Override
	public void onSuccess(Object data) {
		Location location = (Location) data;
		if (location != null) {
			parent.fragment.latitude = location.getLatitude();
			parent.fragment.longitude = location.getLongitude();
			parent.fragment.openSearchResults();
		} else {
			parent.fragment.requestLocation(parent.activity);
		}
	}
}

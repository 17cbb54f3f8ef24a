package app.listing;

import com.google.android.gms.tasks.OnFailureListener;

public class LocationRetryListener implements OnFailureListener {
	public final LocationRequestListener requestListener;

	public LocationRetryListener(LocationRequestListener requestListener) {
		this.requestListener = requestListener;
	}

	/**
	 * The last known location could not be read -> request location updates
	 *
	 * @param exception
	 */
	@Override
	public void onFailure(Exception exception) {
		// When the last location cannot be read, the search falls back to live location updates.
		requestListener.fragment.requestLocation(requestListener.activity);
	}
}

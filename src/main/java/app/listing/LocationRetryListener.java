package app.listing;

public class LocationRetryListener implements b.e.a.b.m.d_2 {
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
	public void a(Exception exception) {
		// When the last location cannot be read, the search falls back to live location updates.
		requestListener.fragment.requestLocation(requestListener.activity);
	}
}

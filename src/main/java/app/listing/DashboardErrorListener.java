/*
 * Handles a network-level Volley failure for the dashboard by stopping the refresh spinner,
 * showing the error state and passing the error to the activity's handler.
 */
package app.listing;

import com.welvozo.android.DashboardActivity;

public class DashboardErrorListener implements com.android.volley.Response.ErrorListener {
	public final DashboardActivity activity;

	public DashboardErrorListener(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(com.android.volley.VolleyError error) {
		activity.currentState = 4;
		activity.swipeRefresh.setRefreshing(false);
		activity.showErrorState();

		activity.errorHandler.handleNetworkError(error);
	}
}

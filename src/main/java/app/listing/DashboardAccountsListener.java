/*
 * Handles the dashboard's accounts reply. On success it loads the first account into the
 * activity's dashboard data and redraws the lists; otherwise it switches the activity to its error
 * state and hands an error code to its error handler.
 */
package app.listing;

import com.welvozo.android.DashboardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardAccountsListener implements com.android.volley.Response.Listener {
	public final DashboardActivity activity;

	public DashboardAccountsListener(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(Object data) {
		JSONObject response = (JSONObject) data;
		activity.swipeRefresh.setRefreshing(false);

		try {
			if (response.getInt("success") == 1) {
				// Only the first account is read; an empty array throws JSONException and lands in
				// the catch below.
				JSONObject account = response.getJSONArray("accounts").getJSONObject(0);
				activity.dashboardData.updateFromJson(account);

				// Clearing shouldFetchData records that the data is now loaded.
				activity.shouldFetchData = false;
				activity.currentState = 2;
				activity.smsKeywordAdapter.notifyDataSetChanged();
				activity.dnisAdapter.notifyDataSetChanged();
				activity.showDashboardData();
			} else {
				activity.currentState = 4;
				activity.showErrorState();

				activity.errorHandler.handleServerError(response.getInt("error_code"));
			}
		}
		/**
		 * JSON Exception
		 */
		catch (JSONException exception) {
			activity.currentState = 4;
			activity.showErrorState();

			// pass an error code for JSON exception
			activity.errorHandler.handleServerError(-1);
		}
	}
}

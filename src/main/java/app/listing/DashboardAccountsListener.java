package app.listing;

import com.welvozo.android.DashboardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardAccountsListener implements b.a.b.q.b_2 {
	public final DashboardActivity activity;

	public DashboardAccountsListener(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(Object data) {
		// The refresh spinner is stopped on every response, success or not.
		JSONObject response = (JSONObject) data;
		DashboardActivity.getSwipeRefreshLayout(activity).setRefreshing(false);

		try {
			if (response.getInt("success") == 1) {
				// Only the first account is added. An empty array throws JSONException and ends in
				// the error state with code -1.
				JSONObject account = response.getJSONArray("accounts").getJSONObject(0);
				activity.accounts.add(account);

				activity.loading = false;
				activity.state = 2;
				activity.accountsAdapter.a_5.b();
				activity.clientsAdapter.a_5.b();
				activity.refreshViews();
			} else {
				activity.state = 4;
				activity.showErrorState();

				// If error_code is missing, getInt throws and the catch below reports -1 as well.
				activity.errorHandler.handleServerError(response.getInt("error_code"));
			}
		}
		/**
		 * JSON Exception
		 */
		catch (JSONException exception) {
			activity.state = 4;
			activity.showErrorState();

			// pass an error code for JSON exception
			activity.errorHandler.handleServerError(-1);
		}
	}
}

package app.listing;

import com.welvozo.android.DashboardActivity;

public class DashboardErrorListener implements b.a.b.q.a_2 {
	public final DashboardActivity activity;

	public DashboardErrorListener(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(b.a.b.u error) {
		// A network failure uses state 4, the same state as an unreadable response.
		activity.state = 4;
		activity.swipeRefresh.setRefreshing(false);
		activity.showErrorState();

		activity.errorHandler.handleNetworkError(error);
	}
}

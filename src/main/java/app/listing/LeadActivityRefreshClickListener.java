/*
 * Retry button handler for the lead activity list: it disables the button, shows the swipe-refresh
 * spinner and asks the held fragment to refresh its activities.
 */
package app.listing;

import android.view.View;

public class LeadActivityRefreshClickListener implements View.OnClickListener {
	public final LeadActivityListFragment fragment;

	public LeadActivityRefreshClickListener(LeadActivityListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Disabled at once to block repeated taps; refreshActivities also hides the button.
		fragment.refreshButton.setEnabled(false);
		fragment.swipeRefresh.setRefreshing(true);
		fragment.refreshActivities();
	}
}

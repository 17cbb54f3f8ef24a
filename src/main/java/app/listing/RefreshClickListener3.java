package app.listing;

import android.view.View;

public class RefreshClickListener3 implements View.OnClickListener {
	public final LeadActivityListFragment fragment;

	public RefreshClickListener3(LeadActivityListFragment fragment) {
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

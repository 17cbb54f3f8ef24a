/*
 * Handles a successful Volley reply for one page of a lead's activities by parsing each item into
 * the fragment's shared list and moving its paging state forward. It writes straight into the
 * fragment's public fields, so the views, adapter and list must already be set up when the request
 * is sent.
 */
package app.listing;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import app.lead.LeadActivity;

public class ActivityListResponseListener implements com.android.volley.Response.Listener {
	public final LeadActivityListFragment fragment;

	public ActivityListResponseListener(LeadActivityListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(Object data) {
		JSONObject response = (JSONObject) data;
		fragment.hideProgress();
		fragment.swipeRefresh.setRefreshing(false);

		try {
			// A success flag of 1 means the page can be read; any other value passes the server's
			// code and message to the host.
			if (response.getInt("success") == 1) {
				// More paging stays on only when next_page is positive; a missing key counts as 0
				// and turns infinite scroll off.
				fragment.scrollListener.enabled = response.optInt("next_page", 0) > 0;

				fragment.activitiesJson = response.getJSONArray("activities");
				for (int i = 0; i < fragment.activitiesJson.length(); i++) {
					LeadActivity activity = new LeadActivity(fragment.activitiesJson.getJSONObject(i));
					fragment.activityList.add(activity);
				}
				fragment.currentState = 2;
				fragment.adapter.notifyDataSetChanged();
				// currentPage only grows after the items are added: loading page 3 moves it from 2
				// to 3, and onPause derives the page to ask for again from it.
				++fragment.currentPage;

			} else {
				fragment.currentState = 3;
				fragment.adapter.notifyDataSetChanged();
				fragment.activityHost.onServerError(response.getInt("error_code"),
						response.getString("error_message"));
			}
		}
		/**
		 * JSON Exception
		 */
		catch (JSONException exception) {
			// On a parse failure, items appended before the exception stay in the list, the
			// refresh button appears, and the host gets code -1 with no message.
			fragment.currentState = 4;

			fragment.refreshButton.setEnabled(true);
			fragment.refreshButton.setOnClickListener(new LeadActivityRefreshClickListener(fragment));
			fragment.refreshButton.setVisibility(View.VISIBLE);

			fragment.activityHost.onServerError(-1, null);
		}
	}
}

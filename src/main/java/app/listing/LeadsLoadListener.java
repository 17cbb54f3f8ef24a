/*
 * Applies a Volley page-of-leads response to the owning fragment's fields after stopping its
 * progress indicators. Success appends leads and advances currentPage, while a failure flag or
 * malformed JSON sets a distinct state and reports an error to the host.
 */
package app.listing;

import app.lead.Lead;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadsLoadListener
implements Response.Listener
{
	public final LeadListFragment fragment;

	public LeadsLoadListener(LeadListFragment fragment) {
		this.fragment = fragment;
		}
		
		@Override
	public void onResponse(Object response) {
			JSONObject json = (JSONObject) response;
			fragment.hideProgressBars();
			fragment.swipeRefresh.setRefreshing(false);
			
			try {
				if (json.getInt("success") == 1) {
					fragment.scrollListener.enabled = json.optInt("next_page", 0) > 0;
					
					fragment.pendingLeads = json.getJSONArray("leads");
					for (int i = 0; i < fragment.pendingLeads.length(); ++i) {
						fragment.leads.add(new Lead(fragment.pendingLeads.getJSONObject(i)));
						// The lead was just appended, so its index is size minus one; with 10
						// earlier leads this id maps to 10.
						fragment.leadPositions.put(fragment.pendingLeads.getJSONObject(i).getString("id"), fragment.leads.size()-1);
					}
					
					fragment.state = 2;
					fragment.leadAdapter.notifyDataSetChanged();
					++fragment.currentPage;
				} else {
					fragment.state = 3;
					fragment.leadAdapter.notifyDataSetChanged();
					fragment.host.onServerError(json.getInt("error_code"), json.getString("error_message"));
				}
			} catch (JSONException e) {
				// Reached when a required field is missing or mistyped, so -1 with a null message
				// is reported.
				fragment.state = 4;
				fragment.enableRefreshButton();
				fragment.host.onServerError(-1, null);
			}
		}
	}

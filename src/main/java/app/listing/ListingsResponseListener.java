/*
 * Volley success callback for one page of pre-listings, working as the client version does but for
 * PreListingFragment. It stops the progress indicators, then appends each listing to
 * fragment.listings and maps its "listing" value to the new position in listingIndex, or records a
 * server or parse error and reports it to listingHost. It sets currentState to the same numbers
 * the client listener uses: 2 after a page, 3 for a server error and 4 on a parse failure.
 */
package app.listing;

import app.listing.prelisting.PreListing;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ListingsResponseListener implements Response.Listener {

    public final PreListingFragment fragment;

    public ListingsResponseListener(PreListingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object responseObj) {

        JSONObject response = (JSONObject) responseObj;

        // Hide progress indicators
        this.fragment.hideProgress();
        fragment.swipeRefresh.setRefreshing(false);

        try {
            if (response.getInt("success") == 1) {
                // Can fetch more listings?
                this.fragment.scrollListener.enabled = response.optInt("next_page", 0) > 0;
                // scrollListener was just set to stay enabled only while the server reports a next
                // page above 0.
                this.fragment.pendingListings = response.getJSONArray("listings");
                // populate content list
                for (int i = 0; i < this.fragment.pendingListings.length(); i++) {
                    fragment.listings.add(new PreListing(this.fragment.pendingListings.getJSONObject(i)));
                    // Listings added before a malformed entry stay in the list when the catch
                    // runs.
                    this.fragment.listingIndex.put(
                            this.fragment.pendingListings.getJSONObject(i).getString("listing"),
                            this.fragment.listings.size() - 1);
                }
                this.fragment.currentState = 2;
                fragment.adapter.notifyDataSetChanged();
                // The page is counted only after a successful parse.
                this.fragment.currentPage++;
            } else {
                // update error state
                this.fragment.currentState = 3;
                fragment.adapter.notifyDataSetChanged();
                this.fragment.listingHost.onServerError(
                        response.getInt("error_code"),
                        response.getString("error_message"));
            }
        } catch(JSONException e) {
            this.fragment.currentState = 4;
            this.fragment.showRefreshButton();
            this.fragment.listingHost.onServerError(-1, null);
        }
    }
}

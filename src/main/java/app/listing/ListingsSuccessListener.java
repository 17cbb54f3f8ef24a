/*
 * Applies one page of listings from the server to its ListingResultsFragment. On success it
 * appends a ListingRecord for each entry, indexes each one by key, sets currentState to 2 and
 * advances currentPage. A rejection sets 3 and reports the server's error code and message.
 * Malformed JSON sets 4, shows the refresh button and reports code -1.
 */
package app.listing;

import app.listing.search.ListingRecord;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ListingsSuccessListener implements Response.Listener {
    public final ListingResultsFragment owner;

    public ListingsSuccessListener(ListingResultsFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject jsonResponse = (JSONObject)response;

        // Progress indicator
        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);
        try {
            if (jsonResponse.getInt("success") == 1) {
                // More pages to fetch
                owner.scrollListener.enabled = jsonResponse.optInt("next_page", 0) > 0;

                // Add the fetched listings
                owner.jsonArray = jsonResponse.getJSONArray("listings");

                for (int i = 0; i < owner.jsonArray.length(); i++) {
                    JSONObject json = owner.jsonArray.getJSONObject(i);

                    owner.listings.add(new ListingRecord(json));
                    // The key joins the listing string and mlsid with a hyphen, so "A12" and 7
                    // give "A12-7", and it maps to the record's position in listings. A repeated
                    // key keeps the later position.
                    owner.listingIndex.put(
                            json.getString("listing") + "-" + json.getInt("mlsid"), owner.listings.size() - 1
                    );
                }

                owner.currentState = 2;
                owner.adapter.notifyDataSetChanged();
                // currentPage moves only on success, so a failed page is not counted.
                owner.currentPage++;
            } else {
                // Server rejected the request, show error
                owner.currentState = 3;
                owner.adapter.notifyDataSetChanged();
                owner.listener.onServerError(jsonResponse.getInt("error_code"), jsonResponse.getString("error_message"));
            }
        } catch (JSONException e) {
            owner.currentState = 4;

            // Show the refresh button
            owner.showRefreshButton();
            owner.listener.onServerError(-1, null);
        }
    }
}

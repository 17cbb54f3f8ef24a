package app.listing;

import android.content.Intent;

import app.listing.search.ListingRecord;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response to a listing request.
 */
public class ListingResponseHandler implements Response.Listener {
    public final ListingFragment fragment;

    public ListingResponseHandler(ListingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;

        try {
            if (json.getInt("success") == 1) {
                // Reset the listing with downloaded data.
                JSONArray listings = json.getJSONArray("listings");
                int i = 0;
                // Only the first listing is used. An empty array throws JSONException and ends in
                // state 4.
                fragment.listingJson = listings.getJSONObject(0);
                fragment.listing = new ListingRecord(fragment.listingJson);
                // State 2 is set before the status check, so it also holds for inactive listings.
                fragment.currentState = ListingFragment.STATE_CONTENT;

                // Any lstatus other than "a" finishes the activity with result 130 and the listing
                // ID.
                if (!fragment.listingJson.getString("lstatus").equals("a")) {
                    // Return in an error state if an inactive listing was retrieved.
                    Intent data = fragment.getActivity().getIntent();
                    data.putExtra("listing", fragment.listing.listing);
                    fragment.getActivity().setResult(130, data);
                    fragment.getActivity().finish();
                } else {
                    fragment.bindListing();

                    // photoState 1 skips photos. Otherwise the main photo comes first, followed by
                    // photofiles in order, all appended to imageUrls.
                    if (fragment.listing.recordOnly != 1) {
                        if (!fragment.listing.photoFile.equals("")) {
                            fragment.imageUrls.add(fragment.listing.photoFile);
                        }

                        // Get any additional photos for the listing.
                        fragment.imageJson = fragment.listingJson.
                                getJSONArray("photofiles");
                        // A missing photofiles array throws after the shell is shown, which moves
                        // the fragment to state 4.
                        for (; i < fragment.imageJson.length(); i++) {
                            fragment.imageUrls.add(fragment.imageJson.getString(i));
                        }
                        // Update photo pagers with new items.
                        fragment.imageAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Check to see if it's a listing not found or something else.
                if (json.getString("error_message").equals("InvalidListingId")) {
                    // 3 marks a listing that wasn't found. 4 marks any other server error and
                    // shows a refresh button.
                    fragment.currentState = ListingFragment.STATE_EMPTY;

                    // Show that the listing wasn't found.
                    fragment.showEmpty();
                } else {
                    fragment.currentState = ListingFragment.STATE_ERROR;

                    // Display a refresh button.
                    fragment.showRefreshButton();

                    fragment.errorReporter.handleServerError(json.getInt("error_code"));
                }
            }
        } catch (JSONException e) {
            fragment.currentState = ListingFragment.STATE_ERROR;

            // Display a refresh button.
            fragment.showRefreshButton();

            // -1 reports a response that couldn't be read in the expected shape.
            fragment.errorReporter.handleServerError(-1);
        }
    }
}

/*
 * Turns the JSON reply of a pre-listing fetch into a PreListing built from the first element of
 * the listings array. The result goes to the attached list screen through prependListing. While no
 * screen is attached, it is appended to preListings on PreListingWorkflowFragment for a screen to
 * pick up later. Errors the server reports, and replies that cannot be read, go to onLoadError.
 */
package app.listing.upload;

import app.listing.prelisting.PreListing;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a listings fetch. Only the first element of "listings" is used.
 */
public class PreListingFetchListener implements Response.Listener {
    private final PreListingWorkflowFragment holder;

    public PreListingFetchListener(PreListingWorkflowFragment holder) {
        this.holder = holder;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        // Set to -1 on every reply, the same value PreListingFetchErrorListener sets on failure.
        holder.requestState = -1;
        try {
            if(json.getInt("success") == 1) {
                // Set before the array is read, so replyState is 1 even when an empty array then
                // throws.
                holder.replyState = 1;
                // A missing listings key throws here, before any listing is built.
                final JSONArray data = json.getJSONArray("listings");
                if(holder.listCallback != null) {
                    ((app.listing.PreListingFragment) holder.listCallback).prependListing(new PreListing(data.getJSONObject(0)));
                } else {
                    // With no listener attached, the listing is kept in preListings instead of being
                    // shown.
                    holder.preListings.add(new PreListing(data.getJSONObject(0)));
                }
            } else {
                // A missing error_code or error_message throws and lands in the catch, which
                // reports -1 with a null message.
                if(holder.listCallback != null) {
                    ((app.listing.PreListingFragment) holder.listCallback).onLoadError(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            if (holder.listCallback != null) {
                ((app.listing.PreListingFragment) holder.listCallback).onLoadError(-1, null);
            }
        }
    }
}

package app.listing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepliesResponseListener implements com.android.volley.Response.Listener {
    public final PreListingRepliesFragment owner;

    public RepliesResponseListener(PreListingRepliesFragment owner) {
        this.owner = owner;
    }

    /**
     * Only the first listing in the response is read. On a non-success result or a parse error the
     * fragment still gets null, so its spinner stops. A parse error, including an empty listings
     * array, is reported as -1.
     */
    @Override
    public void onResponse(Object response) {
        JSONObject jsonResp = (JSONObject)response;
        try {
            if (jsonResp.getInt("success") == 1) {
                JSONArray listings = jsonResp.getJSONArray("listings");
                JSONObject listing = listings.getJSONObject(0);
                owner.onRepliesLoaded(
                    listing.getJSONArray("replies")
                );
            }
            else {
                owner.onRepliesLoaded((JSONArray)null);
                owner.errorReporter.handleServerError(jsonResp.getInt("error_code"));
            }
        } catch (JSONException opt_O) {
            owner.onRepliesLoaded((JSONArray) null);
            owner.errorReporter.handleServerError(-1);
        }
    }
}

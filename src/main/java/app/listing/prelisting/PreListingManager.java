/*
 * Sends authorized pre-listing requests through the shared RequestManager queue and delivers
 * results to the listeners the caller passes in. Callers set userId and authToken, and optionally
 * tag, on the instance before calling. Each request gets its own copy of those field values, so
 * later changes to the manager don't affect requests already queued. loadReplies fetches a
 * listing's replies with a GET, and ignoreListing posts an ignore action for a listing.
 */
package app.listing.prelisting;

import android.net.Uri;
import android.util.Log;

import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingManager {

    public Object tag;
    public String userId;
    public String authToken;
    public String scope;

    public PreListingManager() {
        this.scope = "self";
    }

    public void loadReplies(Response.Listener<JSONObject> successListener,
                            Response.ErrorListener errorListener,
                            String listingId) {
        // With either key null or empty, the method returns without sending, and the error
        // listener is called at once.
        if (this.userId == null || this.userId.equals("")) {
            errorListener.onErrorResponse(new AuthFailureError());
            return;
        }
        if (this.authToken == null || this.authToken.equals("")) {
            errorListener.onErrorResponse(new AuthFailureError());
            return;
        }

        // Uri.Builder encodes listingId, so the query becomes listing=id&replies=1 even when the
        // id contains reserved characters.
        Uri.Builder uriBuilder = Uri.parse("https://api.realty.example/prelistings")
                .buildUpon()
                .appendQueryParameter("listing", listingId)
                .appendQueryParameter("replies", "1");

        // A GET with a null body; the listeners receive either the parsed JSON reply or the error.
        AuthorizedJsonRequest preListingRepliesRequest = new AuthorizedJsonRequest(
                Request.Method.GET,
                uriBuilder.build().toString(),
                null,
                successListener,
                errorListener
        );

        preListingRepliesRequest.userId = this.userId;
        preListingRepliesRequest.authToken = this.authToken;
        // Volley matches requests by tag when cancelling them, so all requests from this manager
        // can be cancelled together.
        preListingRepliesRequest.setTag(this.tag);

        RequestManager.getInstance().add(preListingRepliesRequest);
    }

    public void ignoreListing(Response.Listener<JSONObject> successListener,
                              Response.ErrorListener errorListener,
                              String listingId) {
        Log.i("PreListingManager", "ignoreListing");
        // Same guard as loadReplies: no request, and an error at once, without both keys.
        if (this.userId == null || this.userId.equals("")) {
            errorListener.onErrorResponse(new AuthFailureError());
            return;
        }
        if (this.authToken == null || this.authToken.equals("")) {
            errorListener.onErrorResponse(new AuthFailureError());
            return;
        }

        String apiUrl = "https://api.realty.example/prelisting/action";

        // The body sent in the POST is the JSON object {"listing": id, "action": "ignore"}.
        JSONObject ignoreData = new JSONObject();
        try {
            ignoreData.put("listing", listingId);
            ignoreData.put("action", "ignore");
        } catch (JSONException e) {
        }

        AuthorizedJsonRequest preListingIgnoreRequest = new AuthorizedJsonRequest(
                Request.Method.POST,
                apiUrl,
                ignoreData,
                successListener,
                errorListener
        );

        preListingIgnoreRequest.userId = this.userId;
        preListingIgnoreRequest.authToken = this.authToken;
        preListingIgnoreRequest.setTag(this.tag);

        RequestManager.getInstance().add(preListingIgnoreRequest);
    }
}

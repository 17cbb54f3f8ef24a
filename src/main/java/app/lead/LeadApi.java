/*
 * Sends authenticated JSON requests for one lead: a GET for its details and a POST with field
 * changes. Each method checks userId and authToken first, so both must be set before a call. Each
 * queued request gets those credentials and requestTag and is added to the shared RequestManager
 * instance, and its results go to the Volley listeners the caller passed in.
 */
package app.lead;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadApi {

  private final String API_BASE_URL = "https://api.example";

  private final String LEAD_UPDATE_URL = "/lead/update";

  private final String LEAD_DETAIL_URL = "/leads";

  public String userId;

  public String authToken;

  public Object requestTag;

  public void getLead(
    int leadId, boolean setOpened, Response.Listener<JSONObject> success,
    Response.ErrorListener error
  ) {
    // When either credential is null or empty, no request is queued and the error callback is
    // called at once.
    if (userId == null || userId.equals("") || authToken == null || authToken.equals("")) {
      // Can't complete the request if we don't have an access key.
      error.onErrorResponse(new AuthFailureError());
    } else {
      // For lead 42 this gives the detail path with ?id=42, and when setOpened is false it also
      // adds &set_opened=0; when setOpened is true the parameter is left off.
      Uri uri = Uri.parse(API_BASE_URL + LEAD_DETAIL_URL).buildUpon().appendQueryParameter(
        "id",
        Integer.toString(leadId)
      ).build();
      if (! setOpened) {
        uri = uri.buildUpon().appendQueryParameter("set_opened", "0").build();
      }
      AuthorizedJsonRequest getRequest = new AuthorizedJsonRequest(
        Request.Method.GET, uri.toString(), null, success, error);
      getRequest.userId = userId;
      getRequest.authToken = authToken;
      getRequest.setTag(requestTag);
      RequestManager.getInstance().add(getRequest);
    }
  }

  public void updateLead(
    int leadId, JSONObject bodyJson, Response.Listener<JSONObject> success,
    Response.ErrorListener error
  ) {
    // Same credential check as getLead: a null or empty value reports AuthFailureError to the
    // caller's error listener without queuing anything.
    if (userId == null || userId.equals("") || authToken == null || authToken.equals("")) {
      // Can't complete the request if we don't have a password.
      error.onErrorResponse(new AuthFailureError());
    } else {
      try {
        // Writes into the caller's own JSONObject and replaces any existing id key, so the body
        // passed in is changed.
        bodyJson.put("id", leadId);
      } catch (JSONException ex) {
      }

      AuthorizedJsonRequest postRequest = new AuthorizedJsonRequest(
        Request.Method.POST, API_BASE_URL + LEAD_UPDATE_URL, bodyJson, success, error);
      postRequest.userId = userId;
      postRequest.authToken = authToken;
      postRequest.setTag(requestTag);
      RequestManager.getInstance().add(postRequest);
    }
  }
}

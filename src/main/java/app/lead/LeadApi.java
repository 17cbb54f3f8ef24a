package app.lead;

import android.net.Uri;

import b.a.b.q;
import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends lead requests using the username and password as the request's access and secret keys.
 */
public class LeadApi {

  private final String API_BASE_URL = "https://api.example";

  private final String LEAD_UPDATE_URL = "/lead/update";

  private final String LEAD_DETAIL_URL = "/leads";

  public String username;

  public String password;

  public Object requestTag;

  public void getLead(
    int leadId, boolean setOpened, q.b_2<JSONObject> success,
    q.a_2 error
  ) {
    // When either credential is null or empty, no request is queued and neither callback is ever
    // called.
    if (username == null || username.equals("") || password == null || password.equals("")) {
      // Can't complete the request if we don't have an access key.
    } else {
      Uri uri = Uri.parse(API_BASE_URL + LEAD_DETAIL_URL).buildUpon().appendQueryParameter(
        "id",
        Integer.toString(leadId)
      ).build();
      // set_opened=0 is added only when setOpened is false. Otherwise the parameter is left out.
      if (! setOpened) {
        uri = uri.buildUpon().appendQueryParameter("set_opened", "0").build();
      }
      AuthorizedJsonRequest getRequest = new AuthorizedJsonRequest(
        0, uri.toString(), null, success, error);
      getRequest.accessKey = username;
      getRequest.secretKey = password;
      getRequest.p = requestTag;
      RequestManager.getInstance().addRequest(getRequest);
    }
  }

  public void updateLead(
    int leadId, JSONObject bodyJson, q.b_2<JSONObject> success,
    q.a_2 error
  ) {
    if (username == null || username.equals("") || password == null || password.equals("")) {
      // Can't complete the request if we don't have a password.
    } else {
      try {
        // This writes into the caller's bodyJson object and replaces any "id" it already has.
        bodyJson.put("id", leadId);
      } catch (JSONException ex) {
      }

      AuthorizedJsonRequest postRequest = new AuthorizedJsonRequest(
        1, API_BASE_URL + LEAD_UPDATE_URL, bodyJson, success, error);
      postRequest.accessKey = username;
      postRequest.secretKey = password;
      postRequest.p = requestTag;
      RequestManager.getInstance().addRequest(postRequest);
    }
  }
}

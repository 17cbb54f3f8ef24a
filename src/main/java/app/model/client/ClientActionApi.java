package app.model.client;

import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** API implementation to send commands to the server on client information and actions. */
public class ClientActionApi {

    /** Username for the client's account. */
    public String username;

    /** Password for the client's account. */
    public String password;

    /** Tag to identify the caller of each request. */
    public Object requestTag;

    /**
     * Updates the enabled setting of a client's GI account.
     *
     * @param idToToggle ID of the GI account that has changed
     * @param enabled new enabled setting for the account
     * @param successListener listener to pass back success or failure information
     * @param errorListener listener to pass back connection errors
     */
    public void updateGiAccount(int idToToggle, int enabled,
            Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener) {
        // With a missing or empty username or password, nothing is sent and neither listener is
        // called.
        if (username == null || username.equals("") ||
                password == null || password.equals("")) {
            // Credentials are required
            return;
        }

        // Body example: id 12 and enabled 1 give {"id":12,"action":"update","enabled":1}.
        JSONObject data = new JSONObject();
        try {
            data.put("id", idToToggle);
            data.put("action", "update");
            data.put("enabled", enabled);
        }
        catch (JSONException e) {
            // Ignored
        }

        AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                "https://api.listings-service.example/client/gi-account-action",
                data, successListener, errorListener);
        request.userId = username;
        request.authToken = password;
        // The caller's tag goes on every request this object sends.
        request.setTag(requestTag);

        RequestManager.getInstance().add(request);
    }

    /**
     * Sets a client's status, following the same credential rule as updateGiAccount; id 7 and
     * status 2 send {"id":7,"status":2}.
     */
    public void updateArchiveStatus(int idToUpdate, int status,
            Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener) {
        if (username == null || username.equals("") ||
                password == null || password.equals("")) {
            // Credentials are required
            return;
        }

        // Unlike updateGiAccount, this body has no action field.
        JSONObject data = new JSONObject();
        try {
            data.put("id", idToUpdate);
            data.put("status", status);
        }
        catch (JSONException e) {
            // Ignored
        }

        AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                "https://api.listings-service.example/client/update",
                data, successListener, errorListener);
        request.userId = username;
        request.authToken = password;
        request.setTag(requestTag);

        RequestManager.getInstance().add(request);
    }
}

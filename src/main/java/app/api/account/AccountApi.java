package app.api.account;

import android.net.Uri;

import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

/** API calls for account information on the server. */
public class AccountApi {

    /** Username for the client's account. */
    public String username;

    /** Password for the client's account. */
    public String password;

    /** Tag to identify the caller of each request. */
    public Object requestTag;

    /**
     * Fetches information about the accounts associated with the client.
     *
     * @param include optional string of sections to include details from
     * @param successListener listener to pass back success or failure information
     * @param errorListener listener to pass back connection errors
     */
    public void fetchAccounts(String include, Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener) {
        // With a missing or empty username or password, nothing is sent and neither listener is
        // called.
        if (username == null || username.equals("") ||
                password == null || password.equals("")) {
            // Credentials are required
            return;
        }

        Uri.Builder builder = Uri.parse("https://api.listings-service.example/accounts").buildUpon();
        // Appended only when non-null; an empty string is still sent as an empty include
        // parameter.
        if (include != null) {
            builder.appendQueryParameter("include", include);
        }
        // For example, an include of "stats" yields the accounts URL followed by ?include=stats.
        String url = builder.build().toString();

        AuthorizedJsonRequest request = new AuthorizedJsonRequest(
                Request.Method.GET, url, null, successListener, errorListener);
        request.userId = username;
        request.authToken = password;
        // The caller's tag goes on every request this object sends.
        request.setTag(requestTag);

        RequestManager.getInstance().add(request);
    }

    /**
     * Logs the user in with the given credentials.
     *
     * @param credentials object including the credentials of the client
     * @param successListener listener to pass back success or failure information
     * @param errorListener listener to pass back connection errors
     */
    public void login(JSONObject credentials, Response.Listener<JSONObject> successListener,
            Response.ErrorListener errorListener) {
        Request<?> request = new AuthorizedJsonRequest(
                Request.Method.POST, "https://api.listings-service.example/login-process",
                credentials, successListener, errorListener);
        // Unlike fetchAccounts, login neither checks nor sets username and password; the
        // credentials go only in the JSON body.
        request.setTag(requestTag);
        RequestManager.getInstance().add(request);
    }
}

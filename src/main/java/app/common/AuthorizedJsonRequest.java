/*
 * Volley JSON object request that sends a User-Agent header on every call. It adds an
 * Authorization header only when both userId and authToken were set after construction.
 */
package app.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.welvozo.android.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

public class AuthorizedJsonRequest extends JsonObjectRequest {
    public String userId;
    public String authToken;

    public AuthorizedJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        this.userId = null;
        this.authToken = null;

        // Sets a 7500 ms timeout, one retry and a backoff multiplier of 1. Volley grows the
        // timeout by timeout × multiplier, so the retry waits up to 15000 ms.
        setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1));
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

        // Example: userId "42" and authToken "abc" give "HomeOnThePhone 42-abc". If either value
        // is null, the header is left out.
        if (userId != null && authToken != null) {
            headers.put("Authorization", "HomeOnThePhone " + userId + "-" + authToken);
        }

        headers.put("User-Agent", AppUtils.getUserAgent());

        return headers;
    }
}

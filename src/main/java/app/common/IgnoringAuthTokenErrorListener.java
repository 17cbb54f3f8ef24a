/*
 * Volley error listener that drops every auth-token request error. The constructor's service
 * argument is neither stored nor used.
 */
package app.common;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvozo.android.model.AuthTokenUpdateService;

public class IgnoringAuthTokenErrorListener implements Response.ErrorListener {
    public IgnoringAuthTokenErrorListener(AuthTokenUpdateService service) {

    }
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Ignore error.
    }
}

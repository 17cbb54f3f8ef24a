/*
 * Volley error listener that drops every account-details request error. The service passed to the
 * constructor is neither stored nor used.
 */
package app.common;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvozo.android.model.AccountDetailsUpdateService;

public class IgnoringAccountDetailsErrorListener implements Response.ErrorListener {
    public IgnoringAccountDetailsErrorListener(AccountDetailsUpdateService service) {

    }
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Ignore error.
    }
}

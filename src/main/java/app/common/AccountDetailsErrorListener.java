/*
 * Volley error callback for an account-details job: any failed request ends the job by calling
 * jobFinished with the service's stored params and false as the second argument.
 */
package app.common;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvozo.android.model.AccountDetailsUpdateJobService;

public class AccountDetailsErrorListener implements Response.ErrorListener {
    public final AccountDetailsUpdateJobService service;

    public AccountDetailsErrorListener(AccountDetailsUpdateJobService service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Finish the job.
        service.jobFinished(service.params, false);
    }
}

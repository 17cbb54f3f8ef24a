package com.welvozo.android.model;

import android.net.Uri;
import android.os.Bundle;

import app.common.AccountDetailsErrorListener;
import app.common.AccountDetailsResponseListener;
import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;
import com.android.volley.Request;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Queues one authorized account details request with permissions included, using the userId and
 * authToken extras from the job's bundle.
 */
public class AccountDetailsUpdateJobService extends JobService {
    public JobParameters params;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Kept so the response listener can finish the job after this method has returned.
        this.params = params;
        Bundle bundle = params.getExtras();

        if (bundle != null) {
            String userId = bundle.getString("userId");
            String authToken = bundle.getString("authToken");

            AccountDetailsResponseListener listener = new AccountDetailsResponseListener(this);
            AccountDetailsErrorListener errorListener = new AccountDetailsErrorListener(this);

            // Both values must be non-null and non-empty; otherwise nothing is queued and the job
            // reports no work going on.
            if (!(userId == null || userId.equals("")) && !(authToken == null || authToken.equals(""))) {
                Uri.Builder builder = Uri.parse("https://api.realtyapp.example/accounts").buildUpon();
                builder.appendQueryParameter("include", "permissions");

                String url = builder.build().toString();
                AuthorizedJsonRequest jsonObjectRequest = new AuthorizedJsonRequest(
                        Request.Method.GET, url, null,
                        listener, errorListener);

                jsonObjectRequest.userId = userId;
                jsonObjectRequest.authToken = authToken;
                jsonObjectRequest.setTag(this);
                RequestManager.getInstance().add(jsonObjectRequest);
            } else return false;
        } else {
            // False is also returned when the bundle itself is missing.
            return false;
        }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

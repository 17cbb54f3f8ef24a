/*
 * Sends an authorized token-update POST for a user when the intent carries the auth-token-update
 * action and a non-empty user id and token. Other actions, or missing credentials, send nothing.
 * The reply goes to AuthTokenResponseListener and failures go to IgnoringAuthTokenErrorListener.
 */
package com.welvozo.android.model;

import android.app.IntentService;
import android.content.Intent;

import app.common.AuthTokenResponseListener;
import app.common.AuthorizedJsonRequest;
import app.common.IgnoringAuthTokenErrorListener;
import app.common.RequestManager;
import com.android.volley.Request;

public class AuthTokenUpdateService extends IntentService {
    public AuthTokenUpdateService() {
        super("IS_AuthTokenUpdate");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The action is checked for null first, so an intent with no action falls through without
        // error.
        if (action != null && action.equals("com.homeonthephone.android.intent.ACTION_AUTH_TOKEN_UPDATE")) {
            String userId = intent.getStringExtra("userId");
            String authToken = intent.getStringExtra("authToken");

            AuthTokenResponseListener listener = new AuthTokenResponseListener(this);
            IgnoringAuthTokenErrorListener errorListener = new IgnoringAuthTokenErrorListener(this);

            // Both extras must be non-null and non-empty; for example, an empty token skips the
            // request entirely.
            if (!(userId == null || userId.equals("")) && !(authToken == null || authToken.equals(""))) {
                String url = "https://api.realtyapp.example/auth-token-update";

                // A POST with a null body and no query parameters, unlike the GET used for account
                // details.
                AuthorizedJsonRequest jsonObjectRequest = new AuthorizedJsonRequest(
                        Request.Method.POST, url, null,
                        listener, errorListener);

                // The credentials are set as fields on the request object rather than placed in
                // the URL, and the request is tagged with this service before it is queued.
                jsonObjectRequest.userId = userId;
                jsonObjectRequest.authToken = authToken;
                jsonObjectRequest.setTag(this);
                RequestManager.getInstance().add(jsonObjectRequest);
            }
        }
    }
}

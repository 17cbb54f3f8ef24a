/*
 * Refreshes account details in the background. When the intent carries the account-details-update
 * action and a non-empty user id and token, it queues an authorized GET for the account with its
 * permissions included, and the reply goes to the service's response listener. Any other action,
 * or a missing or empty id or token, sends nothing.
 */
package com.welvozo.android.model;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import app.common.AccountDetailsServiceResponseListener;
import app.common.AuthorizedJsonRequest;
import app.common.IgnoringAccountDetailsErrorListener;
import app.common.RequestManager;
import com.android.volley.Request;

public class AccountDetailsUpdateService extends IntentService {
    public AccountDetailsUpdateService() {
        super("IS_AccountDetailsUpdate");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The action is checked for null before equals is called on it, so an intent with no
        // action is ignored rather than failing.
        if (action != null && action.equals("com.homeonthephone.android.intent.ACTION_ACCOUNT_DETAILS_UPDATE")) {
            String userId = intent.getStringExtra("userId");
            String authToken = intent.getStringExtra("authToken");
            // Both listeners are created before the credentials are checked, so they are built
            // even when no request is sent.
            AccountDetailsServiceResponseListener listener = new AccountDetailsServiceResponseListener(this);
            IgnoringAccountDetailsErrorListener errorListener = new IgnoringAccountDetailsErrorListener(this);

            if (!(userId == null || userId.equals("")) && !(authToken == null || authToken.equals(""))) {
                Uri.Builder builder = Uri.parse("https://api.realtyapp.example/accounts").buildUpon();
                builder.appendQueryParameter("include", "permissions");

                String url = builder.build().toString();
                AuthorizedJsonRequest jsonObjectRequest = new AuthorizedJsonRequest(
                        Request.Method.GET, url, null,
                        listener, errorListener);

                jsonObjectRequest.userId = userId;
                jsonObjectRequest.authToken = authToken;
                // The service itself is the Volley tag, so this service's requests can be found or
                // cancelled by that tag.
                jsonObjectRequest.setTag(this);
                RequestManager.getInstance().add(jsonObjectRequest);
            }
        }
    }
}

/*
 * Handles a Volley response for an account-details job. When the JSON body's "success" field is 1,
 * it saves the first account's name and its "permissions" object to the session, then sends
 * ACTION_NEW_ACCOUNT_DATA through the local broadcast manager. After that, or after any
 * JSONException, it finishes the job through the service.
 */
package app.common;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.welvozo.android.model.AccountDetailsUpdateJobService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvozo.android.AppUtils;

public class AccountDetailsResponseListener implements Response.Listener {
    public final AccountDetailsUpdateJobService service;

    public AccountDetailsResponseListener(AccountDetailsUpdateJobService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Object response) {
        // The cast assumes the request was a JSON object request; any other response type throws
        // ClassCastException before jobFinished is reached.
        JSONObject jsonResponse = (JSONObject) response;

        try {
            int success = jsonResponse.getInt("success");
            if (success == 1) {
                JSONArray accounts = jsonResponse.getJSONArray("accounts");
                // Only the first account is read. An empty array throws JSONException, which skips
                // the save and the broadcast but still reaches jobFinished.
                JSONObject account = accounts.getJSONObject(0);

                // Update the new account details in the session.
                AppUtils.getSessionManager().saveUserName(account);

                // Store the new permissions for the new account details in the session.
                JSONObject newPermissions = account.getJSONObject("permissions");
                // The name was already saved by the step above, so a missing "permissions" key
                // leaves the name updated but the permissions and the broadcast skipped.
                AppUtils.getSessionManager().savePreListingPermission(newPermissions);

                // Broadcast the new account data.
                final Intent intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
                // The service serves only as the Context; the intent reaches receivers registered
                // with the local manager in this app process.
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(service);
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            // Ignore
        }

        // Finish the job.
        service.jobFinished(service.params, false);
    }
}

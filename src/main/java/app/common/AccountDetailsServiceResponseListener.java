/*
 * Does the same parsing as AccountDetailsResponseListener, but for AccountDetailsUpdateService.
 * When "success" is 1, it stores the first account's name and permissions in the session and
 * broadcasts ACTION_NEW_ACCOUNT_DATA locally. Unlike the job variant, it never calls back into the
 * service to report completion; the service is used only as the broadcast Context.
 */
package app.common;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.welvozo.android.model.AccountDetailsUpdateService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvozo.android.AppUtils;

public class AccountDetailsServiceResponseListener implements Response.Listener {
    public final AccountDetailsUpdateService service;

    public AccountDetailsServiceResponseListener(AccountDetailsUpdateService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Object response) {
        // The cast assumes a JSON object response; any other type throws ClassCastException out of
        // this callback.
        JSONObject jsonResponse = (JSONObject) response;

        try {
            // A value other than 1 saves nothing and sends nothing, with no other signal. A
            // missing key throws JSONException and ends the same silent way.
            int success = jsonResponse.getInt("success");
            if (success == 1) {
                JSONArray accounts = jsonResponse.getJSONArray("accounts");
                // An empty "accounts" array throws JSONException here, which is caught and
                // dropped.
                JSONObject account = accounts.getJSONObject(0);

                // Update the new account details in the session.
                AppUtils.getSessionManager().saveUserName(account);

                // Store the new permissions for the new account details in the session.
                JSONObject newPermissions = account.getJSONObject("permissions");
                // Runs after saveUserName, so a missing "permissions" object leaves only the name
                // updated and suppresses the broadcast.
                AppUtils.getSessionManager().savePreListingPermission(newPermissions);

                // Broadcast the new account data.
                final Intent intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(service);
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            // Ignore
        }
    }
}

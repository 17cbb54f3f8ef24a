/*
 * When a JSON response has "success" equal to 1, passes the whole response object to the session's
 * saveToken and then broadcasts ACTION_NEW_AUTH_TOKEN locally. Any other value, or a
 * JSONException, leaves the session untouched and sends nothing.
 */
package app.common;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.welvozo.android.model.AuthTokenUpdateService;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvozo.android.AppUtils;

public class AuthTokenResponseListener implements Response.Listener {
    public final AuthTokenUpdateService service;

    public AuthTokenResponseListener(AuthTokenUpdateService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Object response) {
        // The cast assumes a JSON object response; any other type throws ClassCastException out of
        // this callback.
        JSONObject jsonResponse = (JSONObject) response;

        try {
            int success = jsonResponse.getInt("success");
            if (success == 1) {
                // Update the new token in the session.
                AppUtils.getSessionManager().saveToken(jsonResponse);

                // Broadcast the new token.
                final Intent intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN");
                // The broadcast is sent only after saveToken, so receivers that read the session
                // on receipt see the new token.
                final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(service);
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            // Ignore
        }
    }
}

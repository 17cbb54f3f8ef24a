/*
 * Registers this device for push messages with the server and records the outcome in local
 * preferences. initialize asks Firebase for the instance id and hands the result to
 * RegistrationCallback. Each server call goes through send, which builds a JSON body and an
 * AuthorizedJsonRequest carrying the user's credentials, then queues it on the shared
 * requestQueue. Successful responses flip the gcmOnHttpServer flag, which initialize reads on
 * later calls to skip needless work. requestQueue must be set before any request is sent, because
 * add uses it directly.
 */
package app.common;

import android.content.Context;

import app.registration.QuietErrorListener;
import app.registration.RegistrationCallback;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app's Volley request queue (started and set by MainApplication) and registers this
 * device for push messages with the server. The registration id and its state are kept in the
 * "DataStore" preferences: gcmRegId, gcmOnHttpServer and gcmNotificationsEnabled.
 */
public class RequestManager {

    /** The started queue every request goes through. */
    public static RequestQueue requestQueue;

    /** Base of the device registration paths (register, unregister, notifications). */
    public static final String DEVICE_URL = "https://api.listings-service.example/device/";

    /**
     * Lazily created, with getInstance synchronized so that concurrent first calls share one
     * instance; the instance holds no state of its own, since add and cancelAll both use the
     * static requestQueue.
     */
    private static RequestManager instance;

    public static synchronized RequestManager getInstance() {
        if (instance == null) instance = new RequestManager();
        return instance;
    }

    /** Queues a request. */
    public <T> Request<T> add(Request<T> request) {
        // A NullPointerException is thrown here if requestQueue has not been assigned yet.
        return requestQueue.add(request);
    }

    /** Cancels every queued request carrying the tag. */
    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Registers the device for push messages: asks for the device token, which
     * RegistrationCallback stores and sends with registerToken. Without force, a device already
     * registered on the server is left as it is.
     */
    public static void initialize(Context context, String userId, String authToken, boolean force) {
        // Skipping needs all three conditions: not forced, the server flag set, and a non-empty
        // stored token. For example, a flag of true with an empty gcmRegId still goes on to
        // re-register.
        if (!force && isRegisteredOnServer(context) && !getRegistrationId(context).equals("")) return;
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new RegistrationCallback(context, userId, authToken));
    }

    /** POST device/register {token, platform}; on success the device counts as registered. */
    public static void registerToken(final Context context, String userId, String authToken, String token) {
        // Passing null for enabled keeps that field out of the body, so register sends only token
        // and platform.
        send(context, "register", userId, authToken, token, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt gives 0 when "success" is missing or not a number, so only an explicit 1
                // changes the flag; failed requests go to QuietErrorListener and leave the flag as
                // it was.
                if (response.optInt("success") == 1) {
                    store(context).edit().putBoolean("gcmOnHttpServer", true).apply();
                }
            }
        });
    }

    /** POST device/unregister {token, platform}; on success the device no longer counts as registered. */
    public static void unregisterFromServer(final Context context, String userId, String authToken, String token) {
        send(context, "unregister", userId, authToken, token, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("success") == 1) {
                    store(context).edit().putBoolean("gcmOnHttpServer", false).apply();
                }
            }
        });
    }

    /**
     * POST device/notifications {token, platform, enabled 1/0}; the Enable/Disable listeners record
     * the new state when the server accepts it.
     */
    public static void requestNotificationsEnabled(Context context, String userId, String authToken, boolean enabled) {
        // The token sent is the stored one, so a device that never registered sends "" as its
        // token.
        Response.Listener<JSONObject> listener = enabled
                ? new app.registration.EnableNotificationsListener(context)
                : new app.registration.DisableNotificationsListener(context);
        // The boolean becomes 1 or 0 so that send adds the field; for example, true sends token,
        // platform "android" and enabled 1.
        send(context, "notifications", userId, authToken, getRegistrationId(context), enabled ? 1 : 0, listener);
    }

    /** Records whether the server sends this device notifications. */
    public static void setNotificationsEnabled(Context context, boolean enabled) {
        store(context).edit().putBoolean("gcmNotificationsEnabled", enabled).apply();
    }

    /** The stored device token, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return store(context).getString("gcmRegId", "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return store(context).getBoolean("gcmOnHttpServer", false);
    }

    /**
     * All registration state lives in one private preferences file, looked up again on every call.
     */
    private static android.content.SharedPreferences store(Context context) {
        return context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
    }

    private static void send(Context context, String path, String userId, String authToken, String token,
            Integer enabled, Response.Listener<JSONObject> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("platform", "android");
            if (enabled != null) body.put("enabled", enabled);
        } catch (JSONException e) {
            // If building the body fails, nothing is queued and no listener is ever called.
            return;
        }
        // path is appended to DEVICE_URL, so "register", "unregister" and "notifications" each
        // post to their own endpoint; every call shares QuietErrorListener for failures.
        AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST, DEVICE_URL + path, body, listener,
                new QuietErrorListener(context));
        // Credentials are assigned as fields after construction and before the request is queued.
        request.userId = userId;
        request.authToken = authToken;
        getInstance().add(request);
    }
}

/*
 * Helpers shared by the tests. logIn saves a session for a seeded backend user through the app's
 * session manager in the form the log-in screen leaves it, and returns the token for tests that
 * put it into intents. await pumps the main looper while a condition is polled, since backend
 * replies arrive there. stored and add read and append records of Backend.data by list name.
 */
package com.welvozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Backend;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test set-up: a saved session for a seeded user, as the log-in screen leaves it. */
public final class SessionSeed {

    /**
     * The class holds only static helpers.
     */
    private SessionSeed() {
    }

    /** Saves a log-in of the user with a token valid for an hour. */
    public static String logIn(String userId) throws Exception {
        // A token lifetime of 3600 seconds.
        return logIn(userId, 3600);
    }

    /** Runs the main looper until the condition holds (the backend's replies arrive on it). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Backend.await is given idling the main looper as its step. The result tells whether the
        // condition came to hold, which is why callers assert it true.
        return Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(), condition);
    }

    /** Saves a log-in of the user with a new token valid for the given seconds; returns the token. */
    public static String logIn(String userId, long seconds) throws Exception {
        JSONObject user = Backend.user(userId);
        JSONObject token = Backend.issueToken(userId, seconds);
        // The prelisting permission is read with optInt, so a user without that field is saved
        // with 0.
        AppUtils.getSessionManager().saveLogin(new JSONObject().put("userid", userId).put("account_type", user.getString("account_type"))
                .put("auth_token", token.getString("token")).put("token_expiration", token.getLong("expiration"))
                .put("permissions", new JSONObject().put("prelisting", user.optInt("prelisting"))));
        AppUtils.getSessionManager().saveUserName(new JSONObject().put("firstname", user.getString("firstname"))
                .put("lastname", user.getString("lastname")).put("photo", user.optString("photo")));
        return token.getString("token");
    }

    /** The record of a list of the backend's state whose key has this value, or null. */
    public static JSONObject stored(String list, String key, Object value) {
        // A missing list gives null from optJSONArray. The loop then does not run and the method
        // returns null.
        org.json.JSONArray all = Backend.data.optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            // Both sides are compared as strings, so an int 503 matches a stored "503". A record
            // without the key reads as "" and matches only an empty value.
            if (all.optJSONObject(i).optString(key).equals(String.valueOf(value))) return all.optJSONObject(i);
        }
        return null;
    }

    /** Adds a record to a list of the backend's state. */
    public static void add(String list, JSONObject record) throws Exception {
        // Creates the list on first use so that put always has an array.
        if (Backend.data.optJSONArray(list) == null) Backend.data.put(list, new org.json.JSONArray());
        Backend.data.getJSONArray(list).put(record);
    }
}

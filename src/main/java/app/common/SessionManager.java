/*
 * Keeps the signed-in session in the shared preferences from AppUtils.getSessionStore and mirrors
 * it in the sessionData string map, which getSessionData fills lazily. Each save method writes the
 * preferences with apply and then updates the map, so reads through getSessionData see the new
 * values without a reload. logout removes the session keys, resets notification counters and swaps
 * in an empty map. isLoggedIn reads the preferences directly rather than the map.
 */
package app.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvozo.android.LoginActivity;
import com.welvozo.android.MainApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    public Context context;
    public SharedPreferences preferences;
    public Map<String, String> sessionData;

    public SessionManager(Context context) {
        this.context = context;
        preferences = com.welvozo.android.AppUtils.getSessionStore(this.context);
        sessionData = new HashMap<String, String>();
    }

    public boolean isLoggedIn() {
        String authToken = preferences.getString("authToken", "");
        Long expiration = preferences.getLong("authTokenExpiration", -1);

        // Both parts must hold: a non-empty token, and a current time in seconds below the stored
        // expiration. A missing expiration reads as -1, so no time passes the check. An expiration
        // of 5000 is valid at second 4999 but not at 5000.
        return (!authToken.equals("") && ((System.currentTimeMillis() / 1000L) < expiration));
    }

    /**
     * Every key is put even when absent from the preferences: strings become null, the expiration
     * becomes "-1" and the permission "false". After a load the map is therefore never empty, and
     * getSessionData will not load again until the map is replaced.
     */
    public void loadSessionData() {
        sessionData.put("userId", preferences.getString("userId", null));
        sessionData.put("accountType", preferences.getString("accountType", null));
        sessionData.put("authToken", preferences.getString("authToken", null));
        sessionData.put("authTokenExpiration", Long.toString(preferences.getLong("authTokenExpiration", -1)));
        sessionData.put("permissionPreListing", Boolean.toString(preferences.getBoolean("permissionPreListing", false)));
        sessionData.put("userName", preferences.getString("userName", null));
        sessionData.put("userPhoto", preferences.getString("userPhoto", null));
    }

    public Map<String, String> getSessionData() {
        if (sessionData.isEmpty()) loadSessionData();
        return sessionData;
    }

    public void savePreListingPermission(JSONObject permissions) throws JSONException {
        // Any non-zero prelisting value counts as granted. getInt throws JSONException when the
        // key is missing or not a number, before anything is stored.
        boolean permissionPreListing = permissions.getInt("prelisting") != 0;
        preferences.edit()
                .putBoolean("permissionPreListing", permissionPreListing)
                .apply();
        sessionData.put("permissionPreListing", Boolean.toString(permissionPreListing));
    }

    public void saveLogin(JSONObject payload) throws JSONException {
        MainApplication.tokenExpiration = payload.getLong("token_expiration");
        JSONObject permissions = payload.getJSONObject("permissions");

        // The payload values are read while the edit is built, so a missing key throws before
        // apply and nothing is written. The static tokenExpiration above has already been set by
        // then.
        preferences.edit()
                .putString("userId", payload.getString("userid"))
                .putString("accountType", payload.getString("account_type"))
                .putString("authToken", payload.getString("auth_token"))
                .putLong("authTokenExpiration", payload.getLong("token_expiration"))
                .putBoolean("permissionPreListing", permissions.getInt("prelisting") != 0)
                .apply();

        // Reloading right after apply works because apply updates the in-memory preferences at
        // once and writes to disk later.
        sessionData.clear();
        loadSessionData();
    }

    public void saveUserName(JSONObject payload) throws JSONException {
        // First and last name are joined with one space, so "A" and "B" give "A B".
        String userName = payload.getString("firstname") + " " + payload.getString("lastname");
        preferences.edit()
                .putString("userName", userName)
                .putString("userPhoto", payload.getString("photo"))
                .apply();
        sessionData.put("userName", userName);
        sessionData.put("userPhoto", payload.getString("photo"));
    }

    public void saveToken(JSONObject payload) throws JSONException {
        MainApplication.tokenExpiration = payload.getLong("token_expiration");
        preferences.edit()
                .putString("authToken", payload.getString("auth_token"))
                .putLong("authTokenExpiration", payload.getLong("token_expiration"))
                .apply();
        sessionData.put("authToken", payload.getString("auth_token"));
        sessionData.put("authTokenExpiration", Long.toString(payload.getLong("token_expiration")));
    }

    public void logout(Activity activity, Uri uri) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancelAll();

        String userId = preferences.getString("userId", "");
        String deviceToken = DeviceRegistration.getToken(context);
        // Unregistering is tried only when both a user id and a device token are known. It runs
        // before the preferences are cleared because it needs the stored user id and auth token.
        if (!userId.equals("") && !deviceToken.equals(""))
            DeviceRegistration.unregister(context, preferences.getString("userId", ""), preferences.getString("authToken", ""), deviceToken);

        preferences.edit()
                .remove("userId")
                .remove("accountType")
                .remove("userName")
                .remove("userPhoto")
                .remove("authToken")
                .remove("authTokenExpiration")
                .remove("permissionPreListing")
                .putInt("notificationPreListingCount", 0)
                .putInt("notificationPreListingReplyCount", 0)
                .putInt("notificationLeadCount", 0)
                .putInt("notificationLeadActivityCount", 0)
                .remove("notificationLeadActivityDate")
                .putInt("notificationClientCount", 0)
                .remove("notificationClientImportDate")
                .apply();
        // The cached copy goes too, so the next read finds no session. A fresh map takes its place:
        // screens keep the old one for replies still on their way.
        sessionData = new HashMap<String, String>();

        // With no activity, logout only clears state. With one, the login screen replaces the
        // whole task and receives the given uri, if any, as its data.
        if (activity != null) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (uri != null) intent.setData(uri);
            activity.startActivity(intent);
            activity.finish();
        }
    }

}

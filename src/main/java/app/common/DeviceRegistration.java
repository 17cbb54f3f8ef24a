/*
 * Supplies the device's push token and a way to withdraw it from the server. getToken prefers the
 * token saved in the DataStore preferences and falls back to Firebase only when its instance id
 * has already been fetched. unregister passes the token on to RequestManager's server call.
 */
package app.common;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * The device's push token and its removal from the server.
 */
public final class DeviceRegistration {

    private DeviceRegistration() {
    }

    /**
     * The device token: the one stored at registration, else the instance id's token when it is
     * already at hand; "" when there is none.
     */
    public static String getToken(Context context) {
        String token = RequestManager.getRegistrationId(context);
        if (!token.equals("")) return token;
        // getInstanceId returns an asynchronous task that is only inspected here, never awaited,
        // so a call made before the fetch finishes gets "" back.
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        if (task.isComplete() && task.isSuccessful() && task.getResult() != null
                && task.getResult().getToken() != null) {
            return task.getResult().getToken();
        }
        return "";
    }

    /** Unregisters the device token from the server for this user (at logout). */
    public static void unregister(Context context, String userId, String authToken, String token) {
        RequestManager.unregisterFromServer(context, userId, authToken, token);
    }
}

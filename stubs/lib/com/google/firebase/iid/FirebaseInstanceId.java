/*
 * Stand-in for Firebase's FirebaseInstanceId (its servers can't be had here): the instance id and
 * token are random ones made once and kept on the device, in the application's shared preferences
 * "firebase_instance_id". The application is the process's current one (ActivityThread).
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This device's id and token, made on first use; fails when there is no application. */
    public Task<InstanceIdResult> getInstanceId() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        if (application == null) {
            return Tasks.forException(new IllegalStateException("No application"));
        }
        SharedPreferences prefs = application.getSharedPreferences("firebase_instance_id", 0);
        final String id = stored(prefs, "id");
        final String token = stored(prefs, "token");
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /** The value kept under key, made (a random UUID) and kept on first use. */
    private static synchronized String stored(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            // Once stored, the token never changes, unlike a real one, which can be refreshed.
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}

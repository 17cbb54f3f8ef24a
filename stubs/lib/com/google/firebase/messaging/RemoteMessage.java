/*
 * Stand-in for Firebase messaging's RemoteMessage: a push message as handed to
 * FirebaseMessagingService.onMessageReceived. Built from the message's Bundle: its String entries
 * are the data, except the "gcm."/"google." keys; "gcm.notification.title" / "gcm.notification.body"
 * make its notification part.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /** The message's data entries (never null). */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        boolean present = bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body");
        // Each call gives a new, empty Notification, unlike the real one, which has getTitle and
        // getBody.
        return present ? new Notification() : null;
    }

    /** The notification part of a message (the app reads none of it). */
    public static class Notification {

        Notification() {
        }
    }
}

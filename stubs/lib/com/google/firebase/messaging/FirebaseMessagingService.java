/*
 * Stand-in for Firebase messaging's FirebaseMessagingService (no push server can be had here). A
 * message reaches the service the way FCM hands it over, through onMessageReceived: a test calls
 * service.onMessageReceived(new RemoteMessage(bundle)), or starts the service with the message as
 * the intent's extras, which calls it on the main thread and then stops the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the device's token changes; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any extras count as a message, and an intent without extras is dropped; nothing here
        // ever calls onNewToken.
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Clears a notification when the matching delete broadcast arrives. Each of seven action strings
 * is translated into the integer code passed to AppUtils.clearNotification.
 */
package com.welvozo.android.model;

import com.welvozo.android.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Each delete action passes its own fixed code to AppUtils.clearNotification; null or unknown actions do nothing.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A switch on a null String throws NullPointerException, so the null check has to come
        // first.
        if (action != null) {
            switch(action) {
                case "com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_DELETE":
                    AppUtils.clearNotification(context, 1);
                    break;
                case "com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY_DELETE":
                    AppUtils.clearNotification(context, 3);
                    break;
                case "com.homeonthephone.android.intent.ACTION_NEW_LEAD_DELETE":
                    AppUtils.clearNotification(context, 6);
                    break;
                case "com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY_DELETE":
                    AppUtils.clearNotification(context, 7);
                    break;
                case "com.homeonthephone.android.intent.ACTION_NEW_CLIENT_DELETE":
                    AppUtils.clearNotification(context, 10);
                    break;
                // Codes do not follow case order: this inactivity case passes 24 while the
                // never-login case below passes 21. A new case must therefore be matched by its
                // action string, not by its position.
                case "com.homeonthephone.android.intent.ACTION_CLIENT_INACTIVITY_DELETE":
                    AppUtils.clearNotification(context, 24);
                    break;
                case "com.homeonthephone.android.intent.ACTION_CLIENT_NEVER_LOGIN_DELETE":
                    AppUtils.clearNotification(context, 21);
                    break;
            }
        }
    }
}

/*
 * Receives Firebase Cloud Messaging pushes and turns each one, by its numeric type, into a
 * status-bar notification, an in-process local broadcast, a session update or a mix of these.
 * onMessageReceived reads the type and payload fields from the data map. It then builds an
 * activity intent to open on tap and a delete intent aimed at NotificationDeleteReceiver, and
 * hands both to AppUtils.postNotification. Per-type counters and earliest dates kept in the
 * "DataStore" shared preferences decide whether a tap opens one item or a list. onNewToken clears
 * the stored registration state in those same preferences, first unregistering the old id from the
 * server when the user is logged in.
 */
package com.welvozo.android.model.fcm;

import com.welvozo.android.AppUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.common.RequestManager;
import app.common.SessionManager;

import com.google.firebase.messaging.RemoteMessage;

import com.welvozo.android.ClientManageActivity;
import com.welvozo.android.ClientSearchResultsActivity;
import com.welvozo.android.LauncherActivity;
import com.welvozo.android.LeadListActivity;
import com.welvozo.android.LeadManageActivity;
import com.welvozo.android.LeadSearchResultsActivity;
import com.welvozo.android.PreListingListActivity;
import com.welvozo.android.PreListingViewActivity;
import com.welvozo.android.model.NotificationDeleteReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

  /**
   * Parses the timestamps that cases 10 and 7 read from the payload and from preferences, in the
   * form date, 'T', time, then a numeric offset such as +0000. One instance is reused by every
   * message this service handles.
   */
  public final SimpleDateFormat dateFormat;

  /**
   * Android creates services through a public no-argument constructor, so the formatter is set up
   * here rather than passed in.
   */
  public FCMMessagingService() {
    super();
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
  }

  /**
   * Handles a message whose data map carries a numeric "nt" type. Some types post a notification,
   * some send a local broadcast, and some do both. An empty data map or a missing nt skips all
   * of this.
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Messages whose data map is empty do nothing here, even if they carry a notification payload.
    if (message.getData().size() > 0) {
      Intent intent = null;
      final Map<String,String> data = message.getData();
      String ntString = data.get("nt");
      if (ntString != null) {
        // The type must be a decimal integer, or Integer.valueOf throws NumberFormatException. A
        // number with no matching case skips the switch with intent still null, so nothing is
        // posted or broadcast.
        final int nt = Integer.valueOf(ntString);
        // Same preferences file that onNewToken clears; it holds the per-type notification
        // counters and dates.
        SharedPreferences appPrefs = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        switch (nt) {
          case 1: //Notification_Type_NewPreListing
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              // The counter defaults to 0 and this method only ever adds to it, so the first
              // message after the counter is absent yields 1.
              int notificationCount = appPrefs.getInt("notificationPreListingCount", 0);
              notificationCount++;
              String notificationText =
                getResources().getQuantityString(R.plurals.notification_new_pre_listing,
                  notificationCount, notificationCount);
              Intent notificationIntent;
              // Worked case: a stored count of 0 becomes 1, so a tap opens that single listing.
              // With a stored count of 1 the new count is 2, so a tap opens the list on tab 1
              // instead.
              if (notificationCount == 1) {
                notificationIntent = new Intent(this, PreListingViewActivity.class);
                notificationIntent
                  .putExtra("listing", data.get("listing"))
                  .putExtra("listingOwner", "brokerage");
              } else {
                notificationIntent = new Intent(this, PreListingListActivity.class);
                notificationIntent.putExtra("currentTab", 1);
              }
              notificationIntent.putExtra("launchedFromNotification", true);
              // Each type uses its own delete action. PendingIntents with the same request code 0
              // compare by action, so the types do not share one delete PendingIntent, and
              // FLAG_UPDATE_CURRENT refreshes its extras.
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_DELETE");

              // The incremented count is saved before posting, so the next message of this type
              // reads the new value; apply writes to disk asynchronously.
              appPrefs.edit().putInt("notificationPreListingCount", notificationCount).apply();

              // The final argument is the same number as the message type.
              AppUtils.postNotification(this,
                getString(R.string.notification_default_channel_id),
                notificationText,
                AppUtils.getContentIntent(this, notificationIntent),
                PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                    1);
            }
            // Built after the AppUtils.areMessageNotificationsEnabled block, so the broadcast goes out whether or not the notification
            // branch ran.
            intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING")
                .putExtra("listing", data.get("listing"));
            break;
          // Photo uploads only notify open screens through the broadcast; no notification is
          // posted. The payload key photofile becomes the extra photoFile.
          case 2: //Notification_Type_NewPreListingPhoto
            intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_PHOTO")
                .putExtra("listing", data.get("listing"))
                .putExtra("photoFile", data.get("photofile"));
            break;
          case 3: //Notification_Type_NewPreListingReply
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              int notificationCount = appPrefs.getInt("notificationPreListingReplyCount", 0);
              notificationCount++;
              String notificationText =
                  getResources().getQuantityString(R.plurals.notification_new_pre_listing_reply,
                      notificationCount, notificationCount);
              Intent notificationIntent;
              // The single-reply case opens the user's own listing on tab 1; from the second reply
              // on, a tap opens the list without a tab extra.
              if (notificationCount == 1) {
                notificationIntent = new Intent(this, PreListingViewActivity.class);
                notificationIntent
                    .putExtra("listing", data.get("listing"))
                    .putExtra("listingOwner", "self")
                    .putExtra("currentTab", 1);
              } else {
                notificationIntent = new Intent(this, PreListingListActivity.class);
              }
              notificationIntent.putExtra("launchedFromNotification", true);
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY_DELETE");

              appPrefs.edit().putInt("notificationPreListingReplyCount", notificationCount).apply();

              AppUtils.postNotification(this,
                  getString(R.string.notification_default_channel_id),
                  notificationText,
                  AppUtils.getContentIntent(this, notificationIntent),
                  PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                  3);
            }
            // Sent whether or not the notification block ran; replyid is parsed to an Integer for
            // receivers.
            intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY")
                .putExtra("listing", data.get("listing"))
                .putExtra("replyId", Integer.valueOf(data.get("replyid")));
            break;
          case 5: //Notification_Type_NewListingPhoto
            intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_LISTING_PHOTO")
                .putExtra("mlsId", data.get("mlsid"))
                .putExtra("listing", data.get("listing"))
                .putExtra("photoFile", data.get("photofile"));
            break;
          case 20: //Notification_Type_AccountPhoto
            // Only a phototype of "self" updates the session and broadcasts; any other value
            // leaves intent null.
            if (data.get("phototype").equals("self")) {
              SessionManager sessionManager = AppUtils.getSessionManager();
              String accountPhoto = data.get("photofile");
              // The new photo file is written both to the persisted session preferences and to the
              // in-memory session map, so readers of either see the same value.
              sessionManager.preferences.edit().putString("userPhoto", accountPhoto).apply();
              sessionManager.sessionData.put("userPhoto", accountPhoto);
              intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO")
                  .putExtra("photoFile", data.get("photofile"));
            }
            break;
          case 21: //Notification_Type_ClientNeverLogin
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              // Not counted: every such message shows the same fixed text. The import date becomes
              // endDate for the client search it opens.
              String importDate = data.get("import_date");
              String notificationText =
                  getResources().getString(R.string.notification_client_never_login);
              Intent notificationIntent = new Intent(this, ClientSearchResultsActivity.class);
              notificationIntent
                .setAction("com.homeonthephone.android.intent.ACTION_CLIENT_NEVER_LOGIN")
                .putExtra("launchedFromNotification", true)
                .putExtra("endDate", importDate)
                .putExtra("glassIgloo", 1)
                .putExtra("glassIglooLogin", 0);
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_CLIENT_NEVER_LOGIN_DELETE");

              AppUtils.postNotification(this,
                      getString(R.string.notification_default_channel_id),
                      notificationText,
                      AppUtils.getContentIntent(this, notificationIntent),
                      PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                      21);
            }
            break;
          case 23:
              // Only rechecks the session with the current session data; no notification and no
              // broadcast.
              AppUtils.checkSession(this, AppUtils.getSessionManager().getSessionData());
              break;
          case 10: //Notification_Type_NewClient
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              int notificationCount = appPrefs.getInt("notificationClientCount", 0);
              notificationCount++;
              // Earliest import date among the new-client messages counted so far. The empty
              // default fails to parse, so on the first message storedDate falls back to now.
              String clientImportDate = appPrefs.getString("notificationClientImportDate", "");
              String newImportDate = data.get("import_date");
              Date storedDate;
              Date newDate;
              try {
                storedDate = dateFormat.parse(clientImportDate);
              } catch (ParseException e) {
                storedDate = new Date();
              }
              try {
                newDate = dateFormat.parse(newImportDate);
              } catch (ParseException e) {
                newDate = new Date();
              }
              // Keeps the earlier of the two dates. If the stored date is not before the new one,
              // the new one replaces it; if the stored date is earlier, it is kept. On the first
              // message the stored date is now, so a past import date replaces it.
              if (!storedDate.before(newDate)) {
                clientImportDate = newImportDate;
              }

              String notificationText =
                  getResources().getQuantityString(R.plurals.notification_new_client,
                      notificationCount, notificationCount);
              Intent notificationIntent;
              // One client opens that client directly; several open a search starting at the
              // earliest saved import date, so every counted client falls in range.
              if (notificationCount == 1) {
                notificationIntent = new Intent(this, ClientManageActivity.class)
                  .putExtra("clientId", data.get("id"));
              } else {
                notificationIntent = new Intent(this, ClientSearchResultsActivity.class)
                  .putExtra("startDate", clientImportDate);
              }
              notificationIntent
                  .setAction("com.homeonthephone.android.intent.ACTION_NEW_CLIENT")
                  .putExtra("launchedFromNotification", true);
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_NEW_CLIENT_DELETE");

              // Counter and earliest date are saved in one edit so they stay in step.
              appPrefs.edit()
                      .putInt("notificationClientCount", notificationCount)
                      .putString("notificationClientImportDate", clientImportDate)
                      .apply();

              AppUtils.postNotification(this,
                  getString(R.string.notification_default_channel_id),
                  notificationText,
                  AppUtils.getContentIntent(this, notificationIntent),
                  PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                  10);
            }
            break;
          case 24: //Notification_Type_ClientInactivity
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              String activityDate = data.get("activity_date");
              // activity_days chooses the plural form and also fills the number in the text; for
              // example 1 selects the singular wording.
              int days = Integer.valueOf(data.get("activity_days"));
              String notificationText = getResources().getQuantityString(R.plurals.notification_client_inactivity, days, days);
              Intent notificationIntent = new Intent(this, ClientSearchResultsActivity.class);
              notificationIntent
                  .setAction("com.homeonthephone.android.intent.ACTION_CLIENT_INACTIVITY")
                  .putExtra("launchedFromNotification", true)
                  .putExtra("glassIgloo", 1)
                  .putExtra("activityEndDate", activityDate);
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_CLIENT_INACTIVITY_DELETE");

              AppUtils.postNotification(this,
                      getString(R.string.notification_default_channel_id),
                      notificationText,
                      AppUtils.getContentIntent(this, notificationIntent),
                      PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                      24);
            }
            break;
          case 6: //Notification_Type_NewLead
            // The broadcast intent is set before the AppUtils.areMessageNotificationsEnabled check, so it is sent even when that
            // branch is skipped.
            intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_LEAD")
                .putExtra("leadId", data.get("id"));
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              int notificationCount = appPrefs.getInt("notificationLeadCount", 0);
              notificationCount++;
              String notificationText =
                  getResources().getQuantityString(R.plurals.notification_new_lead, notificationCount, notificationCount);
              Intent notificationIntent;
              // One lead opens that lead; from the second on, a tap opens the lead list instead.
              if (notificationCount == 1) {
                notificationIntent = new Intent(this, LeadManageActivity.class);
                notificationIntent.putExtra("leadId", data.get("id"));
              } else {
                notificationIntent = new Intent(this, LeadListActivity.class);
              }
              notificationIntent
                .setAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD")
                .putExtra("launchedFromNotification", true);
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD_DELETE");

              appPrefs.edit().putInt("notificationLeadCount", notificationCount).apply();

              AppUtils.postNotification(this,
                getString(R.string.notification_default_channel_id),
                notificationText,
                AppUtils.getContentIntent(this, notificationIntent),
                PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                6);
            }
            break;
          case 7: //Notification_Type_NewLeadActivity
            intent = new Intent("com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY")
                .putExtra("leadId", data.get("id"));
            if (AppUtils.areMessageNotificationsEnabled(this)) {
              int notificationCount = appPrefs.getInt("notificationLeadActivityCount", 0);
              notificationCount++;
              // Same earliest-date rule as case 10: an empty or unparsable stored value falls back
              // to now, and the earlier of the two dates is kept.
              String activityDate = appPrefs.getString("notificationLeadActivityDate", "");
              String newActivityDate = data.get("activity_date");
              Date storedDate;
              Date newDate;
              try {
                storedDate = dateFormat.parse(activityDate);
              } catch (ParseException e) {
                storedDate = new Date();
              }
              try {
                newDate = dateFormat.parse(newActivityDate);
              } catch (ParseException e) {
                newDate = new Date();
              }
              if (!storedDate.before(newDate)) {
                activityDate = newActivityDate;
              }
              String notificationText =
                  getResources().getQuantityString(R.plurals.notification_new_lead_activity, notificationCount,
                      notificationCount);
              Intent notificationIntent;
              // The single-item case filters from this message's own activity date, while the
              // multi-item case uses the kept earliest date.
              if (notificationCount == 1) {
                notificationIntent = new Intent(this, LeadManageActivity.class)
                  .putExtra("leadId", data.get("id"))
                  .putExtra("currentTab", 2)
                  .putExtra("activityStartDate", newActivityDate);
              } else {
                notificationIntent = new Intent(this, LeadSearchResultsActivity.class)
                  .putExtra("activityStartDate", activityDate);
              }
              notificationIntent
                  .setAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY")
                  .putExtra("launchedFromNotification", true);
              Intent deleteIntent = new Intent(this, NotificationDeleteReceiver.class).setAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY_DELETE");

              appPrefs.edit()
                      .putInt("notificationLeadActivityCount", notificationCount)
                      .putString("notificationLeadActivityDate", activityDate)
                      .apply();

              AppUtils.postNotification(this,
                  getString(R.string.notification_default_channel_id),
                  notificationText,
                  AppUtils.getContentIntent(this, notificationIntent),
                  PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                  7);
            }
            break;
          case 19: //Notification_Type_Generic
            // Generic messages are posted even when message notifications are off. They pass null
            // for the delete intent, keep no counter and send no broadcast.
            Intent genericIntent = new Intent();
            String accessUrl = data.get("url");
            // A null or empty url opens the launcher; any other value is opened with ACTION_VIEW
            // on the parsed URI.
            if (accessUrl != null && !accessUrl.equals("")) {
              genericIntent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(accessUrl));
            } else {
              genericIntent.setClass(this, LauncherActivity.class);
            }
            AppUtils.postNotification(this,
                getString(R.string.notification_default_channel_id),
                data.get("body"),
                AppUtils.getContentIntent(this, genericIntent),
                null, 19);
            break;
        }
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        // intent stays null for types 10, 19, 21, 23 and 24, for type 20 when phototype is not
        // "self", and for unmatched types.
        if (intent != null) {
          LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
      }
    }
  }

  @Override
  public void onNewToken(String token) {
    // The server is told to drop the old id only when a user is logged in, an id is stored and it
    // is marked as registered on the server; it uses the session's userId and authToken.
    if (AppUtils.getSessionManager().isLoggedIn()) {
      String registrationId = RequestManager.getRegistrationId(this);
      if (!registrationId.equals("")) {
        if (RequestManager.isRegisteredOnServer(this)) {
          Map<String,String> sessionData = AppUtils.getSessionManager().getSessionData();
          RequestManager.unregisterFromServer(this, sessionData.get("userId"), sessionData.get("authToken"),
              registrationId);
        }
      }
    }
    // Runs on every token change, logged in or not, clearing the stored id and the on-server flag.
    getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit()
        .putString("gcmRegId", "")
        .putBoolean("gcmOnHttpServer", false)
        .apply();
  }
}

/*
 * Feeds push messages straight into one FCMMessagingService per test and reads back what it
 * produced. That covers notifications from Robolectric's notification manager, found under an id
 * equal to the message's nt, and the intent each would open. It also covers the counters in the
 * session store and local broadcasts caught by a receiver. Each test registers that receiver on a
 * newly created LocalBroadcastManager. push idles the main looper after each message, so queued
 * broadcasts and receivers have run before the checks.
 */
package com.welvozo.android.model.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.welvozo.android.AppUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.homeonthephone.android.R;
import com.welvozo.android.ClientManageActivity;
import com.welvozo.android.ClientSearchResultsActivity;
import com.welvozo.android.LauncherActivity;
import com.welvozo.android.LeadListActivity;
import com.welvozo.android.LeadManageActivity;
import com.welvozo.android.LeadSearchResultsActivity;
import com.welvozo.android.PreListingListActivity;
import com.welvozo.android.PreListingViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each push type posts its notification (count, text, screen) or sends its in-app broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private FCMMessagingService service;

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager: its static instance still holds the receivers of screens
        // left open by earlier tests (a lead list would cancel the new-lead notification).
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the private static field by reflection makes the next getInstance create a new
        // manager.
        instance.set(null, null);
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"NEW_PRE_LISTING", "NEW_PRE_LISTING_PHOTO", "NEW_PRE_LISTING_REPLY",
            "NEW_LISTING_PHOTO", "NEW_LEAD", "NEW_LEAD_ACTIVITY", "NEW_ACCOUNT_PHOTO"}) {
            filter.addAction("com.homeonthephone.android.intent.ACTION_" + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException. The
     * idle matters because LocalBroadcastManager delivers sendBroadcast through a main-thread
     * handler.
     */
    private void push(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when nothing is posted under that id or it was cancelled.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        // Throws NullPointerException for a notification without text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification notification) {
        // The intent the content PendingIntent was created with, so its target and extras can be
        // checked.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void countedTypesOpenOneThenTheListAndDismissResetsTheCount() throws Exception {
        // Columns are nt, plural resource, count key in the session store, screen for a single
        // item and screen for several. Then come the key and value added to the first push and
        // those added to the second.
        Object[][] types = {
            {1, R.plurals.notification_new_pre_listing, "notificationPreListingCount", PreListingViewActivity.class,
                PreListingListActivity.class, "listing", "L1", "listing", "L2"},
            {3, R.plurals.notification_new_pre_listing_reply, "notificationPreListingReplyCount",
                PreListingViewActivity.class, PreListingListActivity.class, "replyid", "5", "replyid", "6"},
            {6, R.plurals.notification_new_lead, "notificationLeadCount", LeadManageActivity.class,
                LeadListActivity.class, "id", "7", "id", "8"},
            {7, R.plurals.notification_new_lead_activity, "notificationLeadActivityCount", LeadManageActivity.class,
                LeadSearchResultsActivity.class, "activity_date", "2026-12-02T10:00:00-0600",
                "activity_date", "2026-12-01T10:00:00-0600"},
            {10, R.plurals.notification_new_client, "notificationClientCount", ClientManageActivity.class,
                ClientSearchResultsActivity.class, "import_date", "2026-12-02T10:00:00-0600",
                "import_date", "2026-12-01T10:00:00-0600"},
        };
        // Each type keeps its count under its own key, so the types run in turn without touching
        // one another's counts.
        for (Object[] type : types) {
            int nt = (Integer) type[0];
            int plural = (Integer) type[1];
            // Both pushes send listing and id, so each type finds the fields it reads. The type's
            // own pair comes last, and for nt 1 and 6 it repeats one of them.
            push("nt", String.valueOf(nt), "listing", "L1", "id", "7", (String) type[5], (String) type[6]);
            Notification first = posted(nt);
            // A single item reads with quantity 1 and opens that item's screen, marked as launched
            // from a notification.
            assertEquals(app.getResources().getQuantityString(plural, 1, 1), text(first));
            Intent one = opens(first);
            assertEquals(((Class<?>) type[3]).getName(), one.getComponent().getClassName());
            assertTrue(one.getBooleanExtra("launchedFromNotification", false));

            // The second push replaces the notification under the same id, raises its count to 2
            // and makes it open the list instead.
            push("nt", String.valueOf(nt), "listing", "L1", "id", "7", (String) type[7], (String) type[8]);
            Notification second = posted(nt);
            assertEquals(app.getResources().getQuantityString(plural, 2, 2), text(second));
            assertEquals(((Class<?>) type[4]).getName(), opens(second).getComponent().getClassName());
            assertEquals(2, AppUtils.getSessionStore(app).getInt((String) type[2], 0));
            // For these two types the second push carries the earlier of the two dates, so this
            // check shows the earlier date is kept, not the later.
            if (nt == 7 || nt == 10) {
                // the list starts from the earliest date of the batch
                assertEquals(type[8], opens(second).getStringExtra(nt == 7 ? "activityStartDate" : "startDate"));
            }

            // Sent as the system does when the user dismisses the notification; the idle lets its
            // receiver run.
            second.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // The default of -1 tells a written 0 from a missing key: the count is stored as 0,
            // not removed.
            assertEquals(0, AppUtils.getSessionStore(app).getInt((String) type[2], -1));
            assertNull(posted(nt));
        }
    }

    @Test
    public void singleTypesPostTheirTextAndScreen() {
        push("nt", "19", "body", "Open house Sunday", "url", "https://example.org/news");
        // nt 19 shows the body as its text. With a url it opens that address with ACTION_VIEW, and
        // without one it opens LauncherActivity.
        assertEquals("Open house Sunday", text(posted(19)));
        assertEquals(Intent.ACTION_VIEW, opens(posted(19)).getAction());
        assertEquals("https://example.org/news", opens(posted(19)).getDataString());
        push("nt", "19", "body", "Hello");
        assertEquals(LauncherActivity.class.getName(), opens(posted(19)).getComponent().getClassName());

        push("nt", "21", "import_date", "2026-11-01T00:00:00-0500");
        // nt 21 uses a fixed string and opens the client search with glassIglooLogin 0 and endDate
        // set to the push's import_date.
        assertEquals(app.getString(R.string.notification_client_never_login), text(posted(21)));
        Intent neverLoggedIn = opens(posted(21));
        assertEquals(ClientSearchResultsActivity.class.getName(), neverLoggedIn.getComponent().getClassName());
        assertEquals(0, neverLoggedIn.getIntExtra("glassIglooLogin", -1));
        assertEquals("2026-11-01T00:00:00-0500", neverLoggedIn.getStringExtra("endDate"));

        push("nt", "24", "activity_days", "5", "activity_date", "2026-11-10T00:00:00-0500");
        // nt 24 picks the plural form by activity_days, here 5, and passes activity_date on as
        // activityEndDate.
        assertEquals(app.getResources().getQuantityString(R.plurals.notification_client_inactivity, 5, 5),
                text(posted(24)));
        assertEquals("2026-11-10T00:00:00-0500", opens(posted(24)).getStringExtra("activityEndDate"));
    }

    @Test
    public void broadcastsCarryTheirDataAlsoWithNotificationsOff() throws Exception {
        // A logged-in agent session with pre-listing permission, whose user photo the
        // account-photo push below updates.
        AppUtils.getSessionManager().saveLogin(new org.json.JSONObject().put("userid", "agent1").put("account_type", "agent")
                .put("auth_token", "t").put("token_expiration", System.currentTimeMillis() / 1000 + 3600)
                .put("permissions", new org.json.JSONObject().put("prelisting", 1)));
        // With this preference off, the new-lead push posts nothing, yet its broadcast at index 0
        // still carries the lead id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message", false).commit();
        push("nt", "6", "id", "9");
        assertNull(posted(6));
        push("nt", "2", "listing", "L2", "photofile", "p2.jpg");
        push("nt", "5", "mlsid", "3", "listing", "A1", "photofile", "p5.jpg");
        push("nt", "20", "phototype", "self", "photofile", "me.jpg");
        push("nt", "20", "phototype", "listing", "photofile", "other.jpg");
        // Five pushes give four broadcasts, in push order, so one of the nt 20 pushes sends none.
        assertEquals(4, broadcasts.size());
        assertEquals("9", broadcasts.get(0).getStringExtra("leadId"));
        assertEquals("p2.jpg", broadcasts.get(1).getStringExtra("photoFile"));
        assertEquals("L2", broadcasts.get(1).getStringExtra("listing"));
        assertEquals("3", broadcasts.get(2).getStringExtra("mlsId"));
        assertEquals("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO", broadcasts.get(3).getAction());
        assertEquals("me.jpg", AppUtils.getSessionManager().getSessionData().get("userPhoto"));
        // The new photo is kept both in the session manager's data and in the session store
        // preferences.
        assertEquals("me.jpg", AppUtils.getSessionStore(app).getString("userPhoto", null));
    }
}

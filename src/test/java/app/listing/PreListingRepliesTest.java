/*
 * Tests the replies tab of the user's own pre-listing. Setup registers handlers for dial, SMS and
 * email so contact intents resolve, opens PL1001 as its owner, waits until the second tab holds
 * two replies, and then shows that tab. The contact helper taps a reply and picks a row of the
 * contact dialog, returning the intent it started. The tests check marking a reply viewed, the
 * contact intents, the counts handed back on Up, and a broadcast reply being fetched and put
 * first.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;
import static com.welvozo.android.PreListingListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.Backend;

import com.welvozo.android.PreListingViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The replies to an own pre-listing, marking one viewed and contacting its sender. */
@RunWith(RobolectricTestRunner.class)
public class PreListingRepliesTest {

    private PreListingViewActivity view;
    private PreListingRepliesFragment replies;

    @Before
    public void openOwnPreListing() throws Exception {
        Backend.start();
        logIn("agent1");
        // a phone with a dialer, messaging and an email app
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Each entry pairs an action with a data scheme. A component with a matching
        // default-category filter is registered for each entry, so contact choices have an app to
        // resolve to.
        String[][] apps = {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_SENDTO, "smsto"}, {Intent.ACTION_SENDTO, "mailto"}};
        for (String[] app : apps) {
            ComponentName component = new ComponentName("example." + app[1], "example." + app[1] + ".Main");
            IntentFilter filter = new IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[1]);
            pm.addActivityIfNotPresent(component);
            pm.addIntentFilterForActivity(component, filter);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreListingViewActivity.class)
                .putExtra("listing", "PL1001").putExtra("listingOwner", "self");
        view = Robolectric.buildActivity(PreListingViewActivity.class, intent).setup().get();
        // the details load hands the replies to the second tab
        replies = (PreListingRepliesFragment) view.pagerAdapter.getRegisteredFragment(1);
        // The test waits for both state 3 and two replies before moving to tab 1, then idles so
        // the replies list is laid out for clicks.
        assertTrue(await(() -> replies.state == 3 && replies.replies.size() == 2));
        view.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a reply row and picks a row of the contact dialog; answers the intent it starts. */
    private Intent contact(int position, int option) {
        // findViewByPosition only finds rows that are laid out, which relies on setup having shown
        // the tab and idled.
        replies.repliesList.getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(option);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the activity recorded for the chosen option, or null if the choice started
        // nothing.
        return shadowOf(view).getNextStartedActivity();
    }

    @Test
    public void tappedReplyIsMarkedViewedAndItsContactOptionsStartTheirIntents() throws Exception {
        // Reply 501 comes first, and one reply is unread before any tap.
        assertEquals(501, replies.replies.get(0).replyId);
        assertEquals(1, replies.newReplyCount);
        // the unread reply offers call and email: email is its second row
        Intent email = contact(0, 1);
        // The email option builds a mailto URI from the reply's email address.
        assertEquals("mailto:bob@example.com", email.getDataString());
        // Contacting marks the reply viewed: newReplyCount drops to 0, and the backend's stored
        // reply gets statusid 1.
        assertTrue(await(() -> replies.newReplyCount == 0));
        assertEquals(1, stored("PL1001").getJSONArray("replies").getJSONObject(0).getInt("statusid"));
        // Row 0 of the dialog starts the dialer with a tel URI of the reply's phone number.
        Intent call = contact(0, 0);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5552340001", call.getDataString());

        // Up hands the counts back to the list
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up finishes with result code 102 and replyCountNew 0. The default of -1 would show that
        // the extra was missing.
        assertEquals(102, shadowOf(view).getResultCode());
        assertEquals(0, shadowOf(view).getResultIntent().getIntExtra("replyCountNew", -1));
    }

    @Test
    public void newReplyIsFetchedAndPutFirst() throws Exception {
        // Reply 601 is added straight into the backend's stored copy with statusid 0, so the fetch
        // triggered by the broadcast can find it.
        stored("PL1001").getJSONArray("replies").put(new JSONObject().put("replyid", 601).put("userid", "agent2")
                .put("replydate", "2026-12-14T10:00:00-0600").put("statusid", 0).put("reply", 1).put("name", "Bob Broker")
                .put("phone", "").put("mobilephone", "5552340009").put("email", "").put("photofile", ""));
        // sendBroadcast is asynchronous here, unlike the sync sends elsewhere, so the await polls
        // until the fetched reply appears.
        LocalBroadcastManager.getInstance(view).sendBroadcast(
                new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY")
                        .putExtra("listing", "PL1001").putExtra("replyId", 601));
        assertTrue(await(() -> replies.replies.size() == 3));
        assertEquals(601, replies.replies.get(0).replyId);
        // Unread reply 601 is placed at position 0, and the new count rises from 1 to 2.
        assertEquals(2, replies.newReplyCount);
    }
}

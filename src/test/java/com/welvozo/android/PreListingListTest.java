/*
 * Checks the pre-listing list screen against the seeded backend. The screen has an own tab and a
 * brokerage tab in a ViewPager, and each tab is a PreListingFragment that holds listings plus
 * listingIndex, a map from listing id to row position. A fragment loads when its page is resumed,
 * and local broadcasts update its rows in place or fetch a new listing and put it first. A user
 * without the pre-listing permission gets a disabled screen, and a pause during a refresh is
 * followed by a first-page load on resume. Each test logs in its own agent.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listing.PreListingFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The own and brokerage pre-listing tabs, and the disabled screen without the permission. */
@RunWith(RobolectricTestRunner.class)
public class PreListingListTest {

    @Before
    public void startBackend() throws Exception {
        // No log-in here, because the tests differ in which agent is logged in.
        Backend.start();
    }

    /** The backend's record of a pre-listing. */
    public static JSONObject stored(String listingId) throws Exception {
        // Shared with PreListingViewTest, where it checks what an archive or reply wrote to the
        // backend.
        return SessionSeed.stored("prelistings", "listing", listingId);
    }

    @Test
    public void ownAndBrokerageTabsListTheirPreListings() throws Exception {
        logIn("agent1");
        PreListingListActivity activity = Robolectric.buildActivity(PreListingListActivity.class).setup().get();
        PreListingFragment own = (PreListingFragment) activity.pagerAdapter.getRegisteredFragment(0);
        PreListingFragment brokerage = (PreListingFragment) activity.pagerAdapter.getRegisteredFragment(1);
        // only the current page is resumed, so the brokerage tab loads once it is chosen
        assertTrue(await(() -> own.listings.size() == 2));
        activity.viewPager.setCurrentItem(1);
        assertTrue(await(() -> brokerage.listings.size() == 2));
        // newest first; the archived own and the expired, other-brokerage ones are left out
        assertEquals("PL1002", own.listings.get(0).listingId);
        // Counts on the second own row, not the first.
        assertEquals(1, own.listings.get(1).replyCountNew);
        assertEquals("PL2001", brokerage.listings.get(0).listingId);
        // The reply id of the second brokerage row.
        assertEquals(503, brokerage.listings.get(1).replyId);
        // The adapter's count matches the fragment's list, so the RecyclerView shows both rows.
        assertEquals(2, own.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void broadcastsUpdateTheTabs() throws Exception {
        logIn("agent1");
        PreListingListActivity activity = Robolectric.buildActivity(PreListingListActivity.class).setup().get();
        PreListingFragment own = (PreListingFragment) activity.pagerAdapter.getRegisteredFragment(0);
        assertTrue(await(() -> own.listings.size() == 2));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // LocalBroadcastManager delivers through the main looper, so the idle call below is what
        // runs the receivers. PL1002 is row 0, because the list is newest first.
        broadcasts.sendBroadcast(new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY")
                .putExtra("listing", "PL1002").putExtra("replyId", 601));
        broadcasts.sendBroadcast(new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_PHOTO")
                .putExtra("listing", "PL1002").putExtra("photoFile", "pl1002-1.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, own.listings.get(0).replyCountNew);
        assertEquals("pl1002-1.jpg", own.listings.get(0).photoFile);

        // a new brokerage pre-listing is fetched and put first
        activity.viewPager.setCurrentItem(1);
        PreListingFragment brokerage = (PreListingFragment) activity.pagerAdapter.getRegisteredFragment(1);
        assertTrue(await(() -> brokerage.listings.size() == 2));
        // Parsing the record again from its text gives a copy, so the seeded PL2002 record stays
        // as it is. The copy gets the new id and no replies.
        JSONObject added = new JSONObject(stored("PL2002").toString()).put("listing", "PL2010")
                .put("replies", new org.json.JSONArray());
        // The record goes into the backend before the broadcast, so the fetch the broadcast
        // triggers can find it.
        Backend.data.getJSONArray("prelistings").put(added);
        broadcasts.sendBroadcast(new Intent("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING")
                .putExtra("listing", "PL2010"));
        assertTrue(await(() -> brokerage.listings.size() == 3));
        assertEquals("PL2010", brokerage.listings.get(0).listingId);
        // The index now maps the new id to 0, so the rows that were there before moved down.
        assertEquals(0, (int) brokerage.listingIndex.get("PL2010"));
    }

    @Test
    public void withoutPermissionTheDisabledScreenShows() throws Exception {
        // agent2 lacks the pre-listing permission. No pager and no adapter are made, and only the
        // navigation view is left.
        logIn("agent2");
        PreListingListActivity activity = Robolectric.buildActivity(PreListingListActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.viewpager));
        assertNull(activity.pagerAdapter);
        assertNotNull(activity.findViewById(R.id.navigationView));
    }

    @Test
    public void refreshCutShortByAPauseLoadsTheFirstPageOnResume() throws Exception {
        logIn("agent1");
        ActivityController<PreListingListActivity> controller = Robolectric.buildActivity(PreListingListActivity.class).setup();
        PreListingFragment own = (PreListingFragment) controller.get().pagerAdapter.getRegisteredFragment(0);
        assertTrue(await(() -> own.listings.size() == 2));
        // Clearing the listings stands for a refresh cut short. The pause and resume below must
        // then load the first page again.
        own.resetListings();
        controller.pause().resume();
        // The test waits for currentState to read 2 and checks that the two seeded rows are back.
        assertTrue(await(() -> own.currentState == 2));
        assertEquals(2, own.listings.size());
    }
}

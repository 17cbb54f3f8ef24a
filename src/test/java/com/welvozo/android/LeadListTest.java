/*
 * Tests drive LeadListFragment, looked up by its F_LeadList tag. They check a first page of 10
 * leads and further pages loaded on scroll until agent1's 14 open leads are in. They also check a
 * reload from the refresh menu item, a new-lead broadcast, and a page load cut off by a pause.
 * stored() hands back the backend's row for a lead, so editing it changes what the next request
 * returns. SessionSeed.await polls until the fragment's fields reach the expected values.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listing.LeadListFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lead list in pages, refresh, and a new lead arriving while it shows. */
@RunWith(RobolectricTestRunner.class)
public class LeadListTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /** The seeded lead with this id. */
    public static JSONObject stored(int id) throws Exception {
        // The row is the object the backend serves from, as the refresh test relies on: changes to
        // it show up after a reload.
        return SessionSeed.stored("leads", "id", id);
    }

    private static LeadListFragment list(LeadListActivity activity) {
        return (LeadListFragment) activity.getSupportFragmentManager().findFragmentByTag("F_LeadList");
    }

    @Test
    public void listPagesOnScrollAndReloadsOnRefresh() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadListActivity activity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
        LeadListFragment list = list(activity);
        // The first page is 10 leads, out of the 14 that match.
        assertTrue(await(() -> list.leads.size() == 10));
        // newest first, only the user's open leads
        assertEquals(14, list.leads.get(0).leadId);
        // Measuring and laying the RecyclerView out by hand makes it bind rows, so
        // findViewByPosition can return the second row.
        list.leadRecycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.leadRecycler.layout(0, 0, 480, 800);
        View row = list.leadRecycler.getLayoutManager().findViewByPosition(1);
        assertEquals("SMS (555) 300-0013", ((TextView) row.findViewById(R.id.lead_source)).getText().toString());
        assertEquals("Sign 110", ((TextView) row.findViewById(R.id.lead_from)).getText().toString());
        // a date of this year shows month and day, an older one the full date
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-11-21").before(AppUtils.startOfYear()) ? "11/21/2026" : "Nov 21";
        // The expected text is chosen at run time against the start of the current year, so the
        // check holds in any year.
        assertEquals(date, ((TextView) row.findViewById(R.id.lead_date)).getText().toString());
        // Scrolling far past the end fires the scroll listener, which loads the remaining 4 leads,
        // ending with lead 1, and then turns itself off since no more pages remain.
        list.leadRecycler.scrollBy(0, 5000);
        assertTrue(await(() -> list.leads.size() == 14));
        assertEquals(1, list.leads.get(13).leadId);
        assertEquals(false, list.scrollListener.enabled);

        // Renaming lead 14 and archiving lead 13 in the backend, then refreshing, reloads from the
        // first page: still 10 leads, 13 is gone so 12 is second, and 14 shows the new name.
        stored(14).put("first_name", "Changed");
        stored(13).put("archive_status", 2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_refresh));
        assertTrue(await(() -> list.leads.size() == 10 && list.leads.get(1).leadId == 12));
        assertEquals("Changed", list.leads.get(0).firstName);
        assertEquals(false, list.swipeRefresh.isRefreshing());
    }

    @Test
    public void newLeadBroadcastPutsTheLeadOnTopUnopened() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadListActivity activity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
        LeadListFragment list = list(activity);
        assertTrue(await(() -> list.leads.size() == 10));
        JSONObject fresh = new JSONObject(stored(3).toString()).put("id", 99).put("opened", 0)
                .put("lead_date", "2026-12-14T08:00:00-0600");
        // Lead 99 is a copy of lead 3 with a later date and opened 0, put only in the backend so
        // the list must fetch it.
        Backend.data.getJSONArray("leads").put(fresh);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.homeonthephone.android.intent.ACTION_NEW_LEAD").putExtra("leadId", "99"));
        // The broadcast carries only the id; the fragment fetches lead 99 and puts it first.
        assertTrue(await(() -> list.leads.get(0).leadId == 99));
        assertEquals(Integer.valueOf(0), list.leadPositions.get("99"));
        // Fetching the lead for the list leaves it marked unopened in the backend.
        assertEquals(0, stored(99).getInt("opened"));
        assertEquals(11, list.leadAdapter.getItemCount());
    }

    @Test
    public void pageCutShortByAPauseIsLoadedOnResume() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        ActivityController<LeadListActivity> controller = Robolectric.buildActivity(LeadListActivity.class).setup();
        LeadListFragment list = list(controller.get());
        assertTrue(await(() -> list.leads.size() == 10));
        // onLoadMore asks for the second page, and the pause comes before its reply; after resume
        // the page must load again, reaching state 2 with all 14 leads.
        list.onLoadMore();
        controller.pause().resume();
        assertTrue(await(() -> list.state == 2));
        assertEquals(14, list.leads.size());
    }
}

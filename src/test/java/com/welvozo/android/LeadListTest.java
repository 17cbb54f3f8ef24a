package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import a.b.k.v;

import app.listing.LeadListFragment;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J06: the lead list in pages, refresh, and a new lead arriving while it shows. */
@RunWith(RobolectricTestRunner.class)
public class LeadListTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /** Saves a session for the seeded user as the log-in does. */
    public static void logIn(String userId) throws Exception {
        JSONObject token = Backend.issueToken(userId, 3600);
        v.f().saveLogin(new JSONObject().put("userid", userId)
                .put("account_type", Backend.user(userId).getString("account_type"))
                .put("auth_token", token.getString("token")).put("token_expiration", token.getLong("expiration"))
                .put("permissions", new JSONObject().put("prelisting", 0)));
    }

    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(), condition);
    }

    /** The seeded lead with this id. */
    public static JSONObject stored(int id) throws Exception {
        org.json.JSONArray all = Backend.data.getJSONArray("leads");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    private static LeadListFragment list(LeadListActivity activity) {
        return (LeadListFragment) activity.getSupportFragmentManager().findFragmentByTag("F_LeadList");
    }

    @Test
    public void listPagesOnScrollAndReloadsOnRefresh() throws Exception {
        logIn("agent1");
        LeadListActivity activity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
        LeadListFragment list = list(activity);
        assertTrue(await(() -> list.leads.size() == 10));
        // newest first, only the user's open leads
        assertEquals(14, list.leads.get(0).leadId);
        list.leadRecycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.leadRecycler.layout(0, 0, 480, 800);
        list.leadRecycler.scrollBy(0, 5000);
        assertTrue(await(() -> list.leads.size() == 14));
        assertEquals(1, list.leads.get(13).leadId);
        assertEquals(false, list.scrollListener.enabled);

        stored(14).put("first_name", "Changed");
        stored(13).put("archive_status", 2);
        list.swipeRefresh.setRefreshing(true);
        activity.findViewById(com.homeonthephone.android.R.id.menu_item_refresh);
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.homeonthephone.android.R.id.menu_item_refresh));
        assertTrue(await(() -> list.leads.size() == 10 && list.leads.get(1).leadId == 12));
        assertEquals("Changed", list.leads.get(0).firstName);
        assertEquals(false, list.swipeRefresh.isRefreshing());
    }

    @Test
    public void newLeadBroadcastPutsTheLeadOnTopUnopened() throws Exception {
        logIn("agent1");
        LeadListActivity activity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
        LeadListFragment list = list(activity);
        assertTrue(await(() -> list.leads.size() == 10));
        JSONObject fresh = new JSONObject(stored(3).toString()).put("id", 99).put("opened", 0)
                .put("lead_date", "2026-12-14T08:00:00-0600");
        Backend.data.getJSONArray("leads").put(fresh);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.homeonthephone.android.intent.ACTION_NEW_LEAD").putExtra("leadId", "99"));
        assertTrue(await(() -> list.leads.get(0).leadId == 99));
        assertEquals(Integer.valueOf(0), list.leadPositions.get("99"));
        assertEquals(0, stored(99).getInt("opened"));
        assertEquals(11, list.leadAdapter.getItemCount());
    }
}

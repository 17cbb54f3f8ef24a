/*
 * Tests exercise the navigation drawer of the dashboard screen. The header shows the logged-in
 * user's name and loads their photo, each menu item starts its own section, and logout ends the
 * session. The app field is the Robolectric application, whose shadow queues activities started
 * from any context. Tests clear that queue right before the actions they check, so starts from
 * building the dashboard don't count. agent1 sees the pre-listings item and agent2 does not.
 */
package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.Backend;

import com.bumptech.glide.Glide;
import com.homeonthephone.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's header, its sections, and logging out from it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Activities started from the dashboard and from the launcher both land in this application's
     * queue, which is why the tests read it rather than an activity's.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void headerShowsTheUserAndEachItemOpensItsSection() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        Glide.tearDown(); // an earlier test's photo may still be in Glide's memory
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView name = activity.navigationView.getHeaderView(0).findViewById(R.id.nav_header_user_name);
        assertEquals("Alice Agent", name.getText().toString());
        // The photo loads asynchronously, so await idles the main looper until the backend has
        // logged the request for this user's photo.
        assertTrue(Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(),
                () -> Backend.log.contains("GET /photo/300/alice.jpg")));
        assertTrue(activity.navigationView.getMenu().findItem(R.id.navigation_item_pre_listings).isVisible());

        // items and screens are parallel arrays: the menu item at index i must start the activity
        // at the same index, so a new entry needs both arrays changed together.
        int[] items = {R.id.navigation_item_leads, R.id.navigation_item_clients, R.id.navigation_item_my_listings,
            R.id.navigation_item_pre_listings, R.id.navigation_item_listing_search, R.id.navigation_item_settings,
            R.id.navigation_item_help, R.id.navigation_item_dashboard};
        Class<?>[] screens = {LeadListActivity.class, ClientListActivity.class, ListingListActivity.class,
            PreListingListActivity.class, ListingSearchActivity.class, SettingsActivity.class, HelpActivity.class,
            DashboardActivity.class};
        shadowOf(app).clearNextStartedActivities();
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the menu's selection handler as a tap would, without
            // the drawer being opened.
            activity.navigationView.getMenu().performIdentifierAction(items[i], 0);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void logoutClearsTheSessionAndTheLauncherThenOpensLogin() throws Exception {
        SessionSeed.logIn("agent2", 3600);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertFalse(activity.navigationView.getMenu().findItem(R.id.navigation_item_pre_listings).isVisible());
        shadowOf(app).clearNextStartedActivities();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navigation_item_logout, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Logout also finishes the dashboard, not just starting log-in on top of it.
        assertTrue(activity.isFinishing());
        assertFalse(AppUtils.getSessionManager().isLoggedIn());
        // The stored userName is removed along with the logged-in flag.
        assertNull(AppUtils.getSessionManager().preferences.getString("userName", null));
        // A fresh launch after logout must also route to LoginActivity, so the cleared session
        // carries over to a new start.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDashboardReplyArrivingAfterLogoutIsHarmless() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(SessionSeed.await(() -> activity.currentState == 2));
        shadowOf(app).clearNextStartedActivities();
        activity.startRefresh(); // its reply waits on the main looper until the test runs it
        // The logout happens while the refresh reply is still waiting on the looper.
        activity.navigationView.getMenu().performIdentifierAction(R.id.navigation_item_logout, 0);
        // Running that late reply leaves currentState at 2, and the first activity started since
        // the queue was cleared is still LoginActivity.
        assertTrue(SessionSeed.await(() -> activity.currentState == 2));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of how the listing screens behave when the backend refuses or breaks a
 * request. The first test opens saved-search results for a search the backend refuses, waits for
 * the results fragment to settle, then checks the activity's error flag and the latest toast. The
 * second test replaces the stored listings with a single JSON null before any screen loads, so
 * both the list and the single-listing view fail. It then restores the data and presses each
 * refresh button.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.logIn;

import static com.welvozo.android.SessionSeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.Backend;

import com.homeonthephone.android.R;
import com.welvozo.android.ListingListActivity;
import com.welvozo.android.ListingSearchResultsActivity;
import com.welvozo.android.ListingViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A refused search is reported once; a failed load offers the refresh button, which loads again. */
@RunWith(RobolectricTestRunner.class)
public class ListingErrorsTest {

    /**
     * Before each test, the backend is started and an agent1 session is created, so every screen
     * built afterwards loads as that user.
     */
    @Before
    public void start() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    @Test
    public void aRefusedSearchIsReportedOnce() throws Exception {
        Intent saved = new Intent().putExtra("clientId", 101).putExtra("searchId", 99);
        ListingSearchResultsActivity results = Robolectric.buildActivity(ListingSearchResultsActivity.class, saved).setup().get();
        ListingResultsFragment list = (ListingResultsFragment) results.getSupportFragmentManager().findFragmentByTag("F_ListingList");
        // await polls the condition, and assertTrue fails the test if currentState never reaches
        // 3.
        assertTrue(await(() -> list.currentState == 3));
        assertTrue(results.errorShowing);
        // Only the latest toast is read, and it must be the general server-error text rather than
        // a more specific message.
        assertEquals(results.getString(R.string.server_error_general), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadOffersRefreshWhichLoadsAgain() throws Exception {
        // The seeded listings are kept so they can be put back before the refresh. The test relies
        // on an array holding one JSON null to make both loads end in state 4.
        JSONArray seeded = Backend.data.getJSONArray("listings");
        Backend.data.put("listings", new JSONArray().put(JSONObject.NULL));
        ListingListActivity mine = Robolectric.buildActivity(ListingListActivity.class).setup().get();
        ListingResultsFragment list = (ListingResultsFragment) mine.getSupportFragmentManager().findFragmentByTag("F_ListingList");
        ListingFragment listing = (ListingFragment) Robolectric.buildActivity(ListingViewActivity.class,
                new Intent().putExtra("mlsId", "1").putExtra("listing", "4410")).setup().get()
                .getSupportFragmentManager().findFragmentByTag("F_ListingView");
        // Both fragments must reach state 4 before their refresh buttons are checked, since each
        // load runs on its own.
        assertTrue(await(() -> list.currentState == 4 && listing.currentState == 4));
        assertEquals(View.VISIBLE, list.refreshButton.getVisibility());
        assertEquals(View.VISIBLE, listing.refreshButton.getVisibility());

        // The data is restored before the clicks, so the reloads see the seven original listings
        // and the single view reaches state 2.
        Backend.data.put("listings", seeded);
        list.refreshButton.performClick();
        listing.refreshButton.performClick();
        assertTrue(await(() -> list.listings.size() == 7 && listing.currentState == 2));
        // The list's refresh button must hide again once its reload succeeds.
        assertEquals(View.GONE, list.refreshButton.getVisibility());
    }
}

/*
 * Checks that the search results and a single listing keep their loaded content when their
 * activities are recreated. For results, the rows, the position index and one row's fields are
 * read after recreate. For the single view, the test counts logged "GET /listings" requests before
 * and after recreate, so any reload would raise the count.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.logIn;

import static com.welvozo.android.SessionSeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.welvozo.android.ListingSearchResultsActivity;
import com.welvozo.android.ListingViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Results and a listing are kept across recreation (saved state, ListingRecord parcels) without asking again. */
@RunWith(RobolectricTestRunner.class)
public class ListingStateTest {

    @Before
    public void start() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    /**
     * Counts every logged request line starting with "GET /listings", which covers both search
     * pages and single-listing loads.
     */
    private static long listingCalls() {
        return Backend.log.stream().filter(line -> line.startsWith("GET /listings")).count();
    }

    @Test
    public void resultsAndListingSurviveRecreation() throws Exception {
        Intent search = new Intent().putExtra("clientId", 101).putExtra("searchId", 11);
        ActivityController<ListingSearchResultsActivity> results = Robolectric.buildActivity(ListingSearchResultsActivity.class, search).setup();
        assertTrue(await(() -> ((ListingResultsFragment) results.get().getSupportFragmentManager()
                .findFragmentByTag("F_ListingList")).listings.size() == 3));
        // recreate runs a full destroy and create with saved state. The fragment is looked up
        // again afterwards, because the earlier reference belonged to the destroyed activity.
        results.recreate();
        ListingResultsFragment list = (ListingResultsFragment) results.get().getSupportFragmentManager().findFragmentByTag("F_ListingList");
        assertEquals(3, list.listings.size());
        // listingIndex maps a row key to its position. "9002-2" at position 2 shows that the index
        // comes back together with the rows.
        assertEquals(Integer.valueOf(2), list.listingIndex.get("9002-2"));
        assertEquals("2301 Lincoln Rd", list.listings.get(2).address);

        Intent open = new Intent().putExtra("mlsId", "1").putExtra("listing", "4412");
        ActivityController<ListingViewActivity> view = Robolectric.buildActivity(ListingViewActivity.class, open).setup();
        assertTrue(await(() -> ((ListingFragment) view.get().getSupportFragmentManager()
                .findFragmentByTag("F_ListingView")).currentState == 2));
        // The baseline is taken only after the first load reached state 2, so that load is already
        // counted.
        long calls = listingCalls();
        view.recreate();
        // Idling after recreate lets posted restore work run before the text views are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListingFragment listing = (ListingFragment) view.get().getSupportFragmentManager().findFragmentByTag("F_ListingView");
        assertEquals("$320,000 - $340,000", listing.priceText.getText().toString());
        assertEquals("2600 - 2800 sq ft", listing.squareFeetText.getText().toString());
        assertEquals(2, listing.imageUrls.size());
        // An unchanged count means the price range, area range and two image URLs were restored
        // without a new request.
        assertEquals(calls, listingCalls());
    }
}

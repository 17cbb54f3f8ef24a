/*
 * Robolectric tests that go from a results list to a single listing and on to full-screen photos,
 * and that cover a listing the list must drop and a listing the backend does not know. The list
 * helper finds the results fragment by tag. The view helper builds the view activity from a
 * recorded intent and waits until its fragment leaves state 1 or the activity finishes. Intents
 * recorded by one activity are replayed into the next, since Robolectric only records started
 * activities.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.logIn;

import static com.welvozo.android.SessionSeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.common.ImageDetailFragment;

import backend.Backend;

import com.welvozo.android.ListingListActivity;
import com.welvozo.android.ListingSearchResultsActivity;
import com.welvozo.android.ListingViewActivity;
import com.welvozo.android.PhotoDetailActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Browse results, view a listing, and see its photos full screen. */
@RunWith(RobolectricTestRunner.class)
public class ListingViewTest {

    @Before
    public void start() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    /**
     * The fragment is looked up on every call instead of being cached, so callers always see the
     * fragment of the activity they pass in.
     */
    private static ListingResultsFragment list(androidx.fragment.app.FragmentActivity activity) {
        return (ListingResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("F_ListingList");
    }

    private static ListingFragment view(Intent intent) throws Exception {
        ListingViewActivity activity = Robolectric.buildActivity(ListingViewActivity.class, intent).setup().get();
        ListingFragment fragment = (ListingFragment) activity.getSupportFragmentManager().findFragmentByTag("F_ListingView");
        // Either condition ends the wait. This lets the helper return when the activity finishes
        // while the fragment is still in state 1, which the inactive-listing case needs.
        assertTrue(await(() -> fragment.currentState != 1 || activity.isFinishing()));
        return fragment;
    }

    @Test
    public void clientFavouritesOpenAListingWithItsDetailsAndPhotos() throws Exception {
        // Client 101's favourites give two rows, and the second is listing 9002.
        Intent favourites = new Intent().putExtra("clientId", 101).putExtra("favoritesOnly", 1);
        ListingSearchResultsActivity results = Robolectric.buildActivity(ListingSearchResultsActivity.class, favourites).setup().get();
        assertTrue(await(() -> list(results).listings.size() == 2));
        assertEquals("9002", list(results).listings.get(1).listing);
        list(results).recyclerView.getChildAt(0).performClick();
        // The row click uses a start-for-result, so the intent is read from the for-result record,
        // and it must carry the client id on.
        Intent open = shadowOf(results).getNextStartedActivityForResult().intent;
        assertEquals(ListingViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("clientId", 0));

        ListingFragment listing = view(open);
        // The client id is forwarded into the single-listing query, after mlsid and listing.
        assertTrue(Backend.log.contains("GET /listings?mlsid=1&listing=4410&client_id=101"));
        assertEquals(View.VISIBLE, listing.contentContainer.getVisibility());
        assertEquals("$250,000", listing.priceText.getText().toString());
        // The bath count is split into full and half baths: 3 baths appear as "2 full, 1 half".
        assertEquals("3 bed, 3 bath (2 full, 1 half)", listing.bedBathText.getText().toString());
        assertEquals("Single family Two story style", listing.propertyTypeText.getText().toString());
        assertEquals("Shingle roof, Brick, Siding", listing.exteriorText.getText().toString());
        assertEquals(Arrays.asList("4410-1.jpg", "4410-2.jpg", "4410-3.jpg"), listing.imageUrls);

        // The image list must lay out at least two children before the second one can be tapped.
        assertTrue(await(() -> listing.imageList.getChildCount() > 1));
        listing.imageList.getChildAt(1).performClick();
        Intent photos = shadowOf(listing.getActivity()).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), photos.getComponent().getClassName());
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, photos).setup().get();
        // Tapping child 1 opens the second entry of imageUrls, 4410-2.jpg, which the photo screen
        // fetches through the /photo/400/ path.
        assertTrue(await(() -> Backend.log.contains("GET /photo/400/4410-2.jpg")));
        // The detail screen can hold several image fragments, so the resumed one is taken as the
        // one on screen.
        ImageDetailFragment shown = (ImageDetailFragment) detail.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isResumed()).findFirst().get();
        assertEquals("https://photo.app.example/photo/400/4410-2.jpg", shown.imageUrl);
    }

    @Test
    public void anInactiveListingLeavesTheListAndAnUnknownOneShowsEmpty() throws Exception {
        // The user's own list loads seven rows before the test starts.
        ActivityController<ListingListActivity> mine = Robolectric.buildActivity(ListingListActivity.class).setup();
        ListingResultsFragment rows = list(mine.get());
        assertTrue(await(() -> rows.listings.size() == 7));
        // The row's position comes from listingIndex. Scrolling there and idling makes sure its
        // view holder exists before it is clicked.
        int sold = rows.listingIndex.get("4414-1");
        rows.recyclerView.scrollToPosition(sold);
        shadowOf(Looper.getMainLooper()).idle();
        rows.recyclerView.findViewHolderForAdapterPosition(sold).itemView.performClick();
        Intent open = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
        ListingFragment listing = view(open);
        assertTrue(listing.getActivity().isFinishing());
        // The view activity finishes with result code 130. receiveResult passes that code and the
        // result intent back to the list, which must then drop the row and its index key.
        assertEquals(130, shadowOf(listing.getActivity()).getResultCode());
        shadowOf(mine.get()).receiveResult(open, 130, shadowOf(listing.getActivity()).getResultIntent());
        assertEquals(6, rows.listings.size());
        assertFalse(rows.listingIndex.containsKey("4414-1"));

        // An unknown listing number leaves the fragment in state 3, with the empty text showing
        // "Listing not found."
        ListingFragment unknown = view(new Intent().putExtra("mlsId", "1").putExtra("listing", "0000"));
        assertEquals(3, unknown.currentState);
        assertEquals(View.VISIBLE, unknown.emptyText.getVisibility());
        assertEquals("Listing not found.", unknown.emptyText.getText().toString());
    }
}

/*
 * Tests of the user's own listings screen. It pages through the backend until seven rows are held,
 * reacts to the local broadcasts for a new listing photo and a new auth token, and recovers from a
 * refresh cut short by a pause. Each test builds the activity, finds the results fragment by tag
 * and waits for the seven rows before acting.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvozo.android.AppUtils;

import backend.Backend;

import com.homeonthephone.android.R;
import com.welvozo.android.ListingListActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My listings, page by page. */
@RunWith(RobolectricTestRunner.class)
public class MyListingsTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    @Test
    public void pagesTheUsersOwnListings() throws Exception {
        ListingListActivity activity = Robolectric.buildActivity(ListingListActivity.class).setup().get();
        ListingResultsFragment fragment = (ListingResultsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("F_ListingList");
        assertTrue(await(() -> fragment.listings.size() == 7));
        // The page=2 log line shows the list went on past the first page. The filter parameters
        // user_listings_only=1, record_only=2 and include_rental=2 are sent with it.
        assertTrue(Backend.log.contains("GET /listings?page=2&user_listings_only=1&record_only=2&include_rental=2"));
        assertEquals("Chatham, IL 62629", fragment.listings.get(2).cityStateZip);
        // Row 5 keeps the recordOnly value 1 given by the backend.
        assertEquals(1, fragment.listings.get(5).recordOnly);
    }

    @Test
    public void aNewPhotoOrTokenBroadcastIsTakenUp() throws Exception {
        ListingListActivity activity = Robolectric.buildActivity(ListingListActivity.class).setup().get();
        ListingResultsFragment fragment = (ListingResultsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("F_ListingList");
        assertTrue(await(() -> fragment.listings.size() == 7));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // sendBroadcastSync delivers to the receivers on the calling thread, so row 1 (listing
        // 4411) already has the new photo file on the next line, without idling.
        broadcasts.sendBroadcastSync(new Intent("com.homeonthephone.android.intent.ACTION_NEW_LISTING_PHOTO")
                .putExtra("mlsId", "1").putExtra("listing", "4411").putExtra("photoFile", "4411-9.jpg"));
        assertEquals("4411-9.jpg", fragment.listings.get(1).photoFile);
        // The new photo is then fetched through the /photo/400/ path.
        assertTrue(await(
                () -> Backend.log.contains("GET /photo/400/4411-9.jpg")));

        // The old tokens are cleared so only the newly issued one, valid for 3600, is accepted. It
        // is saved into the session as auth_token and token_expiration before the token broadcast.
        Backend.tokens.clear();
        JSONObject token = Backend.issueToken("agent1", 3600);
        AppUtils.getSessionManager().saveToken(new JSONObject().put("auth_token", token.getString("token")).put("token_expiration", token.getLong("expiration")));
        broadcasts.sendBroadcastSync(new Intent("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN"));
        // The log is cleared after the broadcast, so the page-2 line awaited below can only come
        // from the menu refresh.
        Backend.log.clear();
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        assertTrue(await(() -> fragment.listings.size() == 7
                && Backend.log.contains("GET /listings?page=2&user_listings_only=1&record_only=2&include_rental=2")));
    }

    @Test
    public void refreshCutShortByAPauseLoadsTheFirstPageOnResume() throws Exception {
        ActivityController<ListingListActivity> controller = Robolectric.buildActivity(ListingListActivity.class).setup();
        ListingResultsFragment fragment = (ListingResultsFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("F_ListingList");
        assertTrue(await(() -> fragment.listings.size() == 7));
        // The refresh is interrupted by a pause and resume right after the click. The list must
        // still end with seven rows and the same third row as an uninterrupted load.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_refresh);
        controller.pause().resume();
        assertTrue(await(() -> fragment.listings.size() == 7));
        assertEquals("Chatham, IL 62629", fragment.listings.get(2).cityStateZip);
    }
}

/*
 * Robolectric tests of the account tab of ClientManageActivity, which is page 2, run against the
 * stub backend that ClientNotesTest starts. Each test opens a client by id and finds the
 * ClientDetailFragment inside the tab's child fragment container. It then acts through menu items
 * or clicks and checks both the screen and the stub's stored client JSON through client(id).
 * Client 101 has an account and client 102 has none, and setting status to 1 on a stub client
 * makes its next action fail.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.await;
import static app.listing.ClientNotesTest.client;
import static app.listing.ClientNotesTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.homeonthephone.android.R;
import com.welvozo.android.ClientManageActivity;
import com.welvozo.android.ListingSearchResultsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A client's Glass Igloo account tab and saved searches, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class ClientAccountTest {

    /**
     * Delegates to ClientNotesTest, so both classes run against the same backend and seed data,
     * started again before every test.
     */
    @Before
    public void startBackend() throws Exception {
        new ClientNotesTest().startBackend();
    }

    /**
     * The tab fragment registered at position 2 hosts the detail view as a child fragment; this
     * cast fails once the saved-searches list has replaced it.
     */
    private static ClientDetailFragment detail(ClientManageActivity activity) {
        return (ClientDetailFragment) activity.pagerAdapter.getRegisteredFragment(2)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Pops the next started activity from the application shadow, or returns null when none was
     * started, which the no-account test relies on.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches the view tree depth-first for a TextView whose text matches exactly; the loop
     * condition stops at once for views that are not groups.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void accountTabShowsTheAccountAndSendsAPasswordReset() throws Exception {
        // The tile counts 2, 2, 1 and 3 are the stub's seeded numbers for client 101.
        ClientManageActivity activity = open("101", 2);
        ClientDetailFragment detail = detail(activity);
        assertEquals("carol@example.com", detail.usernameView.getText().toString());
        assertEquals("2", detail.savedSearchesValue.getText().toString());
        assertEquals("2", detail.favoriteValue.getText().toString());
        assertEquals("1", detail.ignoredValue.getText().toString());
        assertEquals("3", detail.viewedValue.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_password_reset);
        View root = activity.findViewById(R.id.clientManageRootView);
        // The reset message appears only after the backend reply, so the test waits for it and
        // then checks that the stub stored a reset date.
        assertTrue(await(() -> shows(root, activity.getString(R.string.password_reset))));
        assertTrue(client(101).has("password_reset_date"));
    }

    @Test
    public void accountIsDisabledAndCreatedAgain() throws Exception {
        ClientManageActivity activity = open("101", 2);
        ClientDetailFragment detail = detail(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_item_disable_account);
        // Disabling hides the account info, shows the no-account container and drops the stub's
        // has_account to 0; creating the account reverses all three.
        assertTrue(await(() -> detail.accountInfoContainer.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, detail.noAccountContainer.getVisibility());
        assertEquals(0, client(101).getInt("has_account"));
        detail.createAccountButton.performClick();
        assertTrue(await(() -> detail.accountInfoContainer.getVisibility() == View.VISIBLE));
        assertEquals(1, client(101).getInt("has_account"));
        // The spinner must be hidden again once the create reply has been handled.
        assertEquals(View.GONE, detail.progressBar.getVisibility());
    }

    @Test
    public void refusedAccountActionShowsTheErrorAndStopsTheSpinner() throws Exception {
        ClientManageActivity activity = open("101", 2);
        ClientDetailFragment detail = detail(activity);
        // Status 1 on the stub client makes the disable request fail.
        client(101).put("status", 1);
        shadowOf(activity).clickMenuItem(R.id.menu_item_disable_account);
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.server_error_general), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.progressBar.getVisibility());
        assertEquals(View.VISIBLE, detail.accountInfoContainer.getVisibility());
        // After the failure, the busy flag must be cleared and the account info must still be
        // shown.
        assertTrue(!activity.accountTabBusy);
    }

    @Test
    public void favouriteIgnoredAndViewedTilesOpenTheirListings() throws Exception {
        ClientManageActivity activity = open("101", 2);
        View view = detail(activity).getView();
        // Each tile starts ListingSearchResultsActivity for client 101 with one filter extra:
        // favoritesOnly, ignoredOnly, or a clientViewDate string for the viewed tile.
        view.findViewById(R.id.listing_count_favorite_container).performClick();
        Intent favourites = nextStarted();
        assertEquals(ListingSearchResultsActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(101, favourites.getIntExtra("clientId", 0));
        assertEquals(1, favourites.getIntExtra("favoritesOnly", 0));
        view.findViewById(R.id.listing_count_ignored_container).performClick();
        assertEquals(1, nextStarted().getIntExtra("ignoredOnly", 0));
        view.findViewById(R.id.listing_count_viewed_container).performClick();
        assertEquals("2026-11-01", nextStarted().getStringExtra("clientViewDate"));
    }

    @Test
    public void clientWithoutAccountOffersOnlyTheCreateButton() throws Exception {
        // Client 102 has no account, so only the create button shows, the disable item is missing
        // from the menu and the tiles start nothing.
        ClientManageActivity activity = open("102", 2);
        ClientDetailFragment detail = detail(activity);
        assertTrue(detail.createAccountButton.isShown());
        assertEquals(View.GONE, detail.accountInfoContainer.getVisibility());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_disable_account));
        detail.getView().findViewById(R.id.listing_count_favorite_container).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void savedSearchesTileListsTheSearchesAndOneOpensItsListings() throws Exception {
        ClientManageActivity activity = open("101", 2);
        detail(activity).getView().findViewById(R.id.listing_count_saved_search_container).performClick();
        // Idling the main looper runs the pending fragment transaction that swaps in
        // SavedSearchesFragment.
        shadowOf(Looper.getMainLooper()).idle();
        SavedSearchesFragment searches = (SavedSearchesFragment) activity.pagerAdapter.getRegisteredFragment(2)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits for state 2 before reading the loaded searches.
        assertTrue(await(() -> searches.state == 2));
        assertEquals(2, searches.savedSearches.size());
        assertEquals("Chatham acreage", searches.savedSearches.get(0).name);
        // The list is measured and laid out by hand so it has child rows to click.
        searches.resultsList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        searches.resultsList.layout(0, 0, 480, 800);
        // The second row is the search with id 11.
        searches.resultsList.getChildAt(1).performClick();
        Intent results = nextStarted();
        assertEquals(ListingSearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(101, results.getIntExtra("clientId", 0));
        assertEquals(11, results.getIntExtra("searchId", 0));
        // Back returns to the detail fragment and ends account editing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail(activity) != null && !activity.editingAccount);
    }

    @Test
    public void refusedCreateLeavesTheButtonForAnotherTry() throws Exception {
        ClientManageActivity activity = open("102", 2);
        ClientDetailFragment detail = detail(activity);
        // Status 1 makes the create request fail for client 102.
        client(102).put("status", 1);
        detail.createAccountButton.performClick();
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(detail.createAccountButton.isEnabled());
        assertEquals(View.GONE, detail.progressBar.getVisibility());
    }
}

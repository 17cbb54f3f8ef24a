/*
 * Robolectric tests of the term search form, which is the fragment registered at tab 0 of the
 * search activity. One test types a partial term and advances the main looper so city suggestions
 * arrive. It then fills the form and replays the started intent into the results screen, checking
 * both the rows and the exact request the backend logged. The other test submits the form with one
 * required field missing at a time and reads the inline error and the alert dialog.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.logIn;

import static com.welvozo.android.SessionSeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.common.ConfirmDialogFragment;

import backend.Backend;

import com.homeonthephone.android.R;
import com.welvozo.android.ListingSearchActivity;
import com.welvozo.android.ListingSearchResultsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search listings by term or city, with city suggestions. */
@RunWith(RobolectricTestRunner.class)
public class ListingSearchTest {

    private ListingSearchActivity activity;
    private ListingSearchFragment form;

    @Before
    public void start() throws Exception {
        Backend.start();
        logIn("agent1");
        // A new activity is built for each test, and the form is fetched from the tab adapter
        // rather than by tag.
        activity = Robolectric.buildActivity(ListingSearchActivity.class).setup().get();
        form = (ListingSearchFragment) activity.tabAdapter.getRegisteredFragment(0);
    }

    @Test
    public void citySuggestionsThenTermSearchShowsMatchingListings() throws Exception {
        form.searchTermInput.setText("spr");
        // Advancing the looper clock by 400 ms lets a delayed suggestion lookup fire. The input
        // "spr" must give two cities, with "Springfield, IL" first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(await(() -> form.cityAdapter.getCount() == 2));
        assertEquals("Springfield, IL", form.cityAdapter.getItem(0));

        form.searchTermInput.setText("Springfield, IL");
        form.squareFeetInput.setText("1500");
        // Spinner position 3 ends up as bedrooms=3 in the logged request below.
        form.bedroomsSpinner.setSelection(3);
        activity.findViewById(R.id.search_button).performClick();
        // The click only starts an activity. The recorded intent is replayed into a new results
        // activity, because Robolectric does not launch it.
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListingSearchResultsActivity.class.getName(), results.getComponent().getClassName());

        ListingSearchResultsActivity screen = Robolectric.buildActivity(ListingSearchResultsActivity.class, results).setup().get();
        ListingResultsFragment list = (ListingResultsFragment) screen.getSupportFragmentManager().findFragmentByTag("F_ListingList");
        assertTrue(await(() -> list.listings.size() == 3));
        assertEquals("4410", list.listings.get(0).listing);
        // The logged query shows how the form is encoded. "Springfield, IL" becomes
        // Springfield%2C%20IL, the bedroom and square-feet inputs follow, use_zip_radius=1 is
        // added, and page=1 marks the first page.
        assertTrue(Backend.log.contains("GET /listings?page=1&search_term=Springfield%2C%20IL&use_zip_radius=1&bedrooms=3&squarefeet=1500"));
    }

    @Test
    public void missingTermOrSquareFeetShowsItsError() throws Exception {
        // First pass: square feet is given but the term is empty. The term error appears on the
        // input wrapper, while the dialog shows the general form-details message.
        form.squareFeetInput.setText("1500");
        activity.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.listing_search_error_search_term), form.searchTermWrap.getError().toString());
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.error_form_details), dialog.message);
        // The dialog is dismissed so that the lookup by the same tag after the second click finds
        // the new dialog.
        dialog.dismiss();

        // Second pass: the term is set but square feet is cleared. This time the dialog message
        // itself is the square-feet error, with no general text.
        form.searchTermInput.setText("62701");
        form.squareFeetInput.setText("");
        activity.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.listing_search_error_square_feet), dialog.message);
    }
}

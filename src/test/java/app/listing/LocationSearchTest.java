/*
 * Robolectric tests of the nearby and house-number tabs of the listing search activity, driven
 * through a shadowed location manager. Setup marks the device as having GPS with the GPS provider
 * enabled, then builds the activity. Each test then grants or withholds fine-location permission
 * and supplies either a last-known fix or a simulated live fix. Helpers switch tabs, press a tab's
 * search button, replay the started intent into a results screen, and read the alert dialog by
 * tag.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.logIn;

import static com.welvozo.android.SessionSeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.common.ConfirmDialogFragment;

import backend.Backend;

import com.homeonthephone.android.R;
import com.welvozo.android.ListingSearchActivity;
import com.welvozo.android.ListingSearchResultsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Listings near the device's position, and by house number near it. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {

    private Application app;
    private LocationManager locations;
    /**
     * The controller is kept so tests can pause and resume the activity; activity is the instance
     * it built.
     */
    private ActivityController<ListingSearchActivity> controller;
    private ListingSearchActivity activity;

    @Before
    public void start() throws Exception {
        Backend.start();
        logIn("agent1");
        app = RuntimeEnvironment.getApplication();
        // Both the GPS feature and the GPS provider are turned on here. One test later turns off
        // the GPS and network providers to reach the location-settings path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(ListingSearchActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current wall-clock time.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Selecting the page and idling lets the pager create the fragment before the adapter is asked
     * for it. The cast is unchecked, so a wrong position only fails at the caller's assignment.
     */
    private <T> T tab(int position) {
        activity.viewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.tabAdapter.getRegisteredFragment(position);
        return fragment;
    }

    /**
     * Clicks the search button inside the given tab's own view, then idles so any dialog,
     * permission request or started activity is recorded before the caller checks.
     */
    private void search(androidx.fragment.app.Fragment tab) {
        tab.getView().findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the intent targets the results screen, replays it, and waits for exactly count
     * rows. The fragment is returned for further checks.
     */
    private ListingResultsFragment results(Intent intent, int count) throws Exception {
        assertEquals(ListingSearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        ListingSearchResultsActivity screen = Robolectric.buildActivity(ListingSearchResultsActivity.class, intent).setup().get();
        ListingResultsFragment list = (ListingResultsFragment) screen.getSupportFragmentManager().findFragmentByTag("F_ListingList");
        assertTrue(await(() -> list.listings.size() == count));
        return list;
    }

    /**
     * Expects a ConfirmDialogFragment under the "alertDialog" tag; a missing dialog ends in a
     * NullPointerException.
     */
    private String dialogMessage() {
        return ((ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog")).message;
    }

    @Test
    public void nearbyWithAPositionShowsListingsByDistance() throws Exception {
        // Permission and a last-known fix are set before the tab opens, so the search can use the
        // fix at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.7817, -89.6501));
        ListingSearchNearbyFragment nearby = tab(1);
        nearby.squareFeetField.setText("1000");
        search(nearby);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // searchType "loc" marks a nearby search. It returns five rows, with 4410 first and 4412
        // last, and row 1 shows a visible distance of "1.2 mi".
        assertEquals("loc", intent.getStringExtra("searchType"));
        ListingResultsFragment list = results(intent, 5);
        assertEquals("4410", list.listings.get(0).listing);
        assertEquals("4412", list.listings.get(4).listing);
        android.widget.TextView distance = list.recyclerView.getChildAt(1).findViewById(R.id.listing_distance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals("1.2 mi", distance.getText().toString());
    }

    @Test
    public void withoutPermissionOrLocationTheCodesMessagesShowAndAGrantReruns() throws Exception {
        ListingSearchNearbyFragment nearby = tab(1);
        nearby.squareFeetField.setText("1000");
        search(nearby);
        // With no permission granted, the search requests it under code 1004 instead of starting
        // results.
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is fed in by hand. The activity is then paused, resumed and idled before the
        // explanation message is expected in the dialog.
        activity.onRequestPermissionsResult(1004, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permission_explanation_listing_search), dialogMessage());

        // The grant case sets both the permission and a fix before answering 1004 as granted.
        // After the resume the search reruns by itself, with no further click, and starts results
        // with searchType "loc".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.7817, -89.6501));
        activity.onRequestPermissionsResult(1004, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loc", shadowOf(activity).getNextStartedActivity().getStringExtra("searchType"));

        // With both providers off, searching asks for a resolution through an IntentSender under
        // code 1005. Cancelling that request brings up the location-service-disabled message.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        search(nearby);
        assertEquals(1005, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(1005, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_location_service_disabled), dialogMessage());
    }

    @Test
    public void houseNumberNearALiveFixShowsThatNumbersListings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListingSearchHouseNumberFragment houseNumber = tab(2);
        // An empty house number only sets the inline error on the term layout.
        search(houseNumber);
        assertEquals(activity.getString(R.string.listing_search_error_house_number), houseNumber.searchTermLayout.getError().toString());

        houseNumber.searchTermEdit.setText("120");
        search(houseNumber);
        // With a number entered, the tab shows its progress bar and waits for a live fix.
        // simulateLocation delivers that fix, and idling lets the search go on to start results.
        assertEquals(View.VISIBLE, houseNumber.progressBar.getVisibility());
        shadowOf(locations).simulateLocation(at(39.7817, -89.6501));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent carries searchType "hn" and the typed number as searchTerm. The results are
        // the two listings at that number.
        assertEquals("hn", intent.getStringExtra("searchType"));
        assertEquals("120", intent.getStringExtra("searchTerm"));
        ListingResultsFragment list = results(intent, 2);
        assertEquals("120 Oak St", list.listings.get(0).address);
        assertEquals("120 Maple Dr", list.listings.get(1).address);
    }
}

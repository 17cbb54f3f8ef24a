/*
 * Tests ClientListFragment in both of its hosts: ClientListActivity, which pages the user's
 * clients, and ClientSearchResultsActivity, which shows the results of a search. Criteria reach
 * the results screen either from the ClientSearchActivity form or directly as intent extras. The
 * tests cover row binding and clicks, paging, form validation, how result codes from
 * ClientManageActivity change the rows, and a page load interrupted by a pause. Each test waits
 * for the fragment's currentState to reach 2 before it reads clients.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.common.ConfirmDialogFragment;
import app.listing.ClientListFragment;
import app.model.client.ClientModel;

import backend.Backend;

import com.homeonthephone.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** The client list and client search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientListTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    static ClientListFragment list(androidx.fragment.app.FragmentActivity activity) {
        // Both host activities add the list under the tag "F_ClientList", so one lookup serves
        // both.
        return (ClientListFragment) activity.getSupportFragmentManager().findFragmentByTag("F_ClientList");
    }

    @Test
    public void listPagesTheUsersActiveClients() throws Exception {
        ClientListActivity activity = Robolectric.buildActivity(ClientListActivity.class).setup().get();
        ClientListFragment list = list(activity);
        assertTrue(await(() -> list.currentState == 2));
        // The first page holds 10 clients, and a second page is needed to reach all 12.
        assertEquals(10, list.clients.size());
        // The list is measured and laid out by hand at 480 by 1600 pixels so that its child row
        // views exist. Without this step getChildAt(0) would have no row to read.
        list.clientList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.clientList.layout(0, 0, 480, 1600);
        View row = list.clientList.getChildAt(0);
        assertEquals("Carol Client", ((TextView) row.findViewById(R.id.client_name)).getText().toString());
        // The row shows the stored digits-only mobile number in formatted form.
        assertEquals("(217) 555-0101", ((TextView) row.findViewById(R.id.client_phone)).getText().toString());
        row.performClick();
        // A row click starts ClientManageActivity for a result, passing the client id as a string
        // extra; the results come back through onActivityResult.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ClientManageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("clientId"));
        // Loading more appends the second page. Once the list holds all 12 clients the paginator
        // is disabled.
        list.onLoadMore();
        assertTrue(await(() -> list.clients.size() == 12));
        assertTrue(!list.paginator.enabled);
    }

    /** Picks a date in the search form's picker for the button. */
    private static void pickDate(ClientSearchActivity activity, View button, int year, int month, int day) {
        // The button opens the form's datePicker dialog. Idling the looper lets it show, and
        // idling again after the positive button lets the choice reach the form.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) activity.datePicker.getDialog();
        // The month passed in is zero-based, as DatePickerDialog expects, so 9 ends up as month 10
        // in the stored date string.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the search form and opens its results screen, returning the loaded list. */
    private static ClientListFragment results(ClientSearchActivity activity) throws InterruptedException {
        // The search button starts ClientSearchResultsActivity with the criteria as extras.
        // Robolectric only records that start, so the test builds the results activity from the
        // recorded intent.
        activity.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        ClientSearchResultsActivity results = Robolectric.buildActivity(ClientSearchResultsActivity.class, search).setup().get();
        ClientListFragment list = list(results);
        assertTrue(await(() -> list.currentState == 2));
        return list;
    }

    /**
     * Joins the first names in list order with a space after each and trims the last one away. An
     * empty list gives an empty string.
     */
    private static String names(ClientListFragment list) {
        StringBuilder names = new StringBuilder();
        for (ClientModel client : list.clients) names.append(client.firstName).append(' ');
        return names.toString().trim();
    }

    @Test
    public void searchNarrowsByTermStatusGlassIglooAndDates() throws Exception {
        ClientSearchActivity activity = Robolectric.buildActivity(ClientSearchActivity.class).setup().get();
        activity.glassIglooSpinner.setSelection(2);
        // Picking month index 9 on the start-date button yields a startDate whose month part is
        // 10, as the next assertion shows.
        pickDate(activity, activity.startDateButton, 2026, 9, 1);
        assertEquals("2026-10-01", activity.startDate);
        assertEquals("Carol Erin", names(results(activity)));

        activity.glassIglooSpinner.setSelection(0);
        // The reset button clears the dates so the earlier date filter does not carry over into
        // the term searches.
        activity.findViewById(R.id.client_date_reset_button).performClick();
        activity.statusSpinner.setSelection(0);
        // The term matches inside a name, not only at its start, so "ol" finds two clients.
        activity.searchTermField.setText("ol");
        assertEquals("Carol Olga", names(results(activity)));
        // Changing the status selection on the same term cuts the two matches down to one.
        activity.statusSpinner.setSelection(2);
        assertEquals("Olga", names(results(activity)));
        // The term also matches a fragment of a phone number, including its dash.
        activity.searchTermField.setText("555-0106");
        activity.statusSpinner.setSelection(1);
        assertEquals("Hank", names(results(activity)));
    }

    @Test
    public void reversedDateRangeIsRefusedBeforeSearching() throws Exception {
        ClientSearchActivity activity = Robolectric.buildActivity(ClientSearchActivity.class).setup().get();
        // The activity start date is picked a month after the end date, which makes the range
        // reversed.
        pickDate(activity, activity.activityStartDateButton, 2026, 11, 5);
        pickDate(activity, activity.activityEndDateButton, 2026, 10, 5);
        activity.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        // The reversed range is caught in the form: an alert appears and no results activity is
        // started.
        assertEquals(activity.getString(R.string.date_range_error_activity), error.message);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationSearchesFindGlassIglooClientsByLoginAndActivity() throws Exception {
        // Extras put straight on the intent skip the form: glassIgloo 1 together with
        // glassIglooLogin 0 select the one client who never logged in.
        Intent neverLoggedIn = new Intent(RuntimeEnvironment.getApplication(), ClientSearchResultsActivity.class)
                .putExtra("glassIgloo", 1).putExtra("glassIglooLogin", 0);
        ClientListFragment list = list(Robolectric.buildActivity(ClientSearchResultsActivity.class, neverLoggedIn).setup().get());
        assertTrue(await(() -> list.currentState == 2));
        assertEquals("Erin", names(list));
        Intent inactive = new Intent(RuntimeEnvironment.getApplication(), ClientSearchResultsActivity.class)
                .putExtra("glassIgloo", 1).putExtra("activityEndDate", "2026-11-30T00:00:00-0600");
        ClientListFragment idle = list(Robolectric.buildActivity(ClientSearchResultsActivity.class, inactive).setup().get());
        assertTrue(await(() -> idle.currentState == 2));
        assertEquals("Frank", names(idle));
    }

    @Test
    public void manageResultsReplaceOrRemoveTheRow() throws Exception {
        ClientListActivity activity = Robolectric.buildActivity(ClientListActivity.class).setup().get();
        ClientListFragment list = list(activity);
        assertTrue(await(() -> list.currentState == 2));
        ClientModel edited = list.clients.get(1);
        edited.city = "Rochester";
        // Result code 121, the code ClientManageActivity returns after an edit, replaces the row
        // with the parcelled client from the extras, so the changed city shows.
        list.onActivityResult(6, 121, new Intent().putExtra("clientId", "102").putExtra("client", edited));
        assertEquals("Rochester", list.clients.get(1).city);
        // Result code 122, returned after an archive, removes the row. The list drops to 9 rows
        // and clientIndexById is rebuilt, so "102" now maps to position 0.
        list.onActivityResult(6, 122, new Intent().putExtra("clientId", "101"));
        assertEquals(9, list.clients.size());
        assertEquals("Dan", list.clients.get(0).firstName);
        assertEquals(Integer.valueOf(0), list.clientIndexById.get("102"));
        // Result code 124 also removes the row for the given id, so the next client moves up to
        // position 0.
        list.onActivityResult(6, 124, new Intent().putExtra("clientId", "102"));
        assertEquals("Erin", list.clients.get(0).firstName);
    }

    @Test
    public void pageCutShortByAPauseIsLoadedOnResume() throws Exception {
        ActivityController<ClientListActivity> controller = Robolectric.buildActivity(ClientListActivity.class).setup();
        ClientListFragment list = list(controller.get());
        assertTrue(await(() -> list.currentState == 2));
        list.onLoadMore();
        // Pausing straight after asking for the next page cuts that load short, and resuming loads
        // it again. Ending at exactly 12 shows the page was neither lost nor added twice.
        controller.pause().resume();
        assertTrue(await(() -> list.currentState == 2));
        assertEquals(12, list.clients.size());
    }
}

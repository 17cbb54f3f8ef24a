/*
 * Tests drive the lead search screen and its results list. pick() sets the range buttons through
 * the real date dialogs, the search button starts LeadSearchResultsActivity with filter extras,
 * and results() opens that activity and returns the listed lead ids in order. A range whose start
 * is after its end starts nothing and shows that range's error. Other tests build result intents
 * directly to check the archive, activity, next-contact and listing filters.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.common.ConfirmDialogFragment;
import app.lead.Lead;
import app.listing.LeadListFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Search leads by status, archive reason and date ranges. */
@RunWith(RobolectricTestRunner.class)
public class LeadSearchTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        SessionSeed.logIn("agent1", 3600);
    }

    /** Opens the date picker of a button and picks the date (month 1-12). */
    private static void pick(LeadSearchActivity activity, int button, int year, int month, int day) {
        // The dialog is shown through posted work, hence the idle before reading it.
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 11 here is passed as 10.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the chosen date reach the button and the activity's state before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> results(Intent intent) throws InterruptedException {
        LeadSearchResultsActivity results = Robolectric.buildActivity(LeadSearchResultsActivity.class, intent).setup().get();
        LeadListFragment list = (LeadListFragment) results.getSupportFragmentManager().findFragmentByTag("F_LeadList");
        // State 2 is the finished load; the ids are returned in list order, newest first.
        assertTrue(await(() -> list.state == 2));
        List<Integer> ids = new ArrayList<>();
        for (Lead lead : list.leads) ids.add(lead.leadId);
        return ids;
    }

    @Test
    public void statusAndReceivedRangeFindTheMatchingLeads() throws Exception {
        LeadSearchActivity activity = Robolectric.buildActivity(LeadSearchActivity.class).setup().get();
        // Spinner position 2 sends status 1, and with no archive choice archiveStatus is 0.
        activity.statusSpinner.setSelection(2);
        pick(activity, R.id.lead_start_date_button, 2026, 11, 15);
        pick(activity, R.id.lead_end_date_button, 2026, 11, 21);
        activity.findViewById(R.id.search_button).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LeadSearchResultsActivity.class.getName(), next.getComponent().getClassName());
        // The chosen start date is passed as a year-month-day string.
        assertEquals("2026-11-15", next.getStringExtra("startDate"));
        assertEquals(1, next.getIntExtra("status", -9));
        assertEquals(0, next.getIntExtra("archiveStatus", -9));
        assertEquals(List.of(13, 12, 11), results(next));
    }

    @Test
    public void aStartAfterItsEndShowsThatRangesError() throws Exception {
        // Each row holds the start button, the end button and that range's error string.
        int[][] ranges = {
                {R.id.lead_start_date_button, R.id.lead_end_date_button, R.string.date_range_error_received},
                {R.id.lead_activity_start_date_button, R.id.lead_activity_end_date_button, R.string.date_range_error_activity},
                {R.id.lead_next_contact_start_date_button, R.id.lead_next_contact_end_date_button,
                        R.string.date_range_error_next_contact}};
        for (int[] range : ranges) {
            LeadSearchActivity activity = Robolectric.buildActivity(LeadSearchActivity.class).setup().get();
            // The start is set one day after the end.
            pick(activity, range[0], 2026, 11, 2);
            pick(activity, range[1], 2026, 11, 1);
            activity.findViewById(R.id.search_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The invalid range starts nothing and puts up an alert carrying that range's message.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
            assertEquals(activity.getString(range[2]), dialog.message);
        }
    }

    @Test
    public void archiveReasonActivityNextContactAndListingFiltersReachTheList() throws Exception {
        // The intent is built directly, skipping the search screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadSearchResultsActivity.class)
                .putExtra("archiveStatus", -1).putExtra("activityStartDate", "2026-09-01")
                .putExtra("activityEndDate", "2026-10-31").putExtra("startDate", "");
        // archived lead 15 and open leads 1 and 2 had activity then; the empty start date is not sent
        assertEquals(List.of(2, 1, 15), results(intent));
        // The last request in the backend log carries archive_status=-1 followed by
        // activity_start_date.
        assertTrue(Backend.log.get(Backend.log.size() - 1).contains("archive_status=-1&activity_start_date=2026-09-01"));
        assertFalse(Backend.log.get(Backend.log.size() - 1).contains("&start_date="));
        intent = new Intent(RuntimeEnvironment.getApplication(), LeadSearchResultsActivity.class)
                .putExtra("nextContactStartDate", "2026-12-21").putExtra("nextContactEndDate", "2026-12-23");
        // Only the next-contact range is set, matching leads 14, 13 and 12.
        assertEquals(List.of(14, 13, 12), results(intent));
        intent = new Intent(RuntimeEnvironment.getApplication(), LeadSearchResultsActivity.class)
                .putExtra("archiveStatus", 2);
        // Archive reason 2 matches only lead 15.
        assertEquals(List.of(15), results(intent));
        intent = new Intent(RuntimeEnvironment.getApplication(), LeadSearchResultsActivity.class)
                .putExtra("mlsId", 3).putExtra("listing", "A1001");
        // The mlsId and listing extras together narrow the results to lead 1.
        assertEquals(List.of(1), results(intent));
    }
}

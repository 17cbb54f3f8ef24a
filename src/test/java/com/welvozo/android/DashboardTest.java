/*
 * Tests drive the dashboard screen against a Backend restarted before each test and seeded with
 * the user dash1 and that user's leads and clients. Each test logs a user in through SessionSeed
 * and opens the screen with open(), which runs main-looper work until currentState leaves 1. The
 * tests then read the tile counts, the keyword and number lists and the started intents. A
 * finished load leaves currentState at 2. A token the server refuses, or missing credentials,
 * leaves it at 4.
 */
package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.common.ConfirmDialogFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard shows the counts and lists the backend computes for the user. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void startBackend() throws Exception {
        // The seeding below writes into Backend.data, so it has to come after Backend.start.
        Backend.start();
        // dash1 is an agent with one SMS keyword and one dnis entry; the first test expects the
        // keyword list and one formatted number line built from exactly these.
        Backend.data.getJSONArray("users").put(new JSONObject().put("userid", "dash1").put("pin", "1")
                .put("account_type", "agent").put("firstname", "Dee").put("lastname", "Ash").put("photo", "")
                .put("sms_keywords", new JSONArray().put(new JSONObject().put("keyword", "OAK")))
                .put("dnis", new JSONArray().put(new JSONObject().put("dnis", "3125550199")
                        .put("description", "Sign").put("state", "IL"))));
        // Each pair is {status, archive_status}. The expected counts follow from it: two rows of
        // status 0 with archive 0 give new 2, one row of status 1 gives 1, and three rows of
        // status 2 give 3. The {0, 3} row carries an archive status and is left out of the new
        // count.
        int[][] leads = {{0, 0}, {0, 0}, {0, 3}, {1, 0}, {2, 0}, {2, 0}, {2, 0}};
        for (int[] lead : leads) {
            SessionSeed.add("leads", new JSONObject().put("userid", "dash1").put("status", lead[0]).put("archive_status", lead[1]));
        }
        // Each pair is {status, has_account}. The four status-0 rows give the total of 4, and the
        // two of those with has_account 1 give the glass igloo count of 2. The status-1 row counts
        // in neither.
        int[][] clients = {{0, 1}, {0, 1}, {0, 0}, {0, 0}, {1, 1}};
        for (int[] client : clients) {
            SessionSeed.add("clients", new JSONObject().put("userid", "dash1").put("status", client[0]).put("has_account", client[1]));
        }
    }

    private static DashboardActivity open() throws Exception {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Backend.await keeps idling the main looper so the activity's posted reply can run, and
        // reports whether currentState moved off 1; if it never does, the assertion fails here
        // instead of in a later check.
        assertTrue(Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(), () -> activity.currentState != 1));
        return activity;
    }

    @Test
    public void showsTheUsersCountsAndListsAndOpensTheTiles() throws Exception {
        SessionSeed.logIn("dash1", 3600);
        DashboardActivity activity = open();
        assertEquals(2, activity.currentState);
        assertEquals("2", activity.leadNewCount.getText().toString());
        assertEquals("1", activity.leadCbrCount.getText().toString());
        assertEquals("3", activity.leadIpCount.getText().toString());
        assertEquals("2", activity.glassIglooCount.getText().toString());
        assertEquals("4", activity.totalClientCount.getText().toString());
        assertEquals(Arrays.asList("OAK"), activity.dashboardData.smsKeywords);
        // The ten-digit dnis is shown as a bracketed area code, a prefix and a line number,
        // followed by " - ", the description and the state in brackets.
        assertEquals(Arrays.asList("(312) 555-0199 - Sign (IL)"), activity.dashboardData.dnisNumbers);
        assertEquals(View.VISIBLE, activity.smsKeywordsHeader.getVisibility());

        // The new-leads tile opens lead search results for status 0 and allows new data; further
        // down, the glass igloo tile opens client results with glassIgloo 1.
        activity.findViewById(R.id.lead_count_new_container).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeadSearchResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("status", -1));
        assertTrue(next.getBooleanExtra("allowNewData", false));
        activity.findViewById(R.id.client_count_glass_igloo_container).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientSearchResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("glassIgloo", -1));
        // Opening a tile leaves shouldFetchData set on the dashboard.
        assertTrue(activity.shouldFetchData);
    }

    @Test
    public void lenderSeesNoSmsKeywords() throws Exception {
        // lender1 is not among the users added in setup; for this lender the load still ends in
        // state 2, but the keyword header and list are both hidden.
        SessionSeed.logIn("lender1", 3600);
        DashboardActivity activity = open();
        assertEquals(2, activity.currentState);
        assertEquals(View.GONE, activity.smsKeywordsHeader.getVisibility());
        assertEquals(View.GONE, activity.smsKeywordList.getVisibility());
    }

    @Test
    public void tokenTheServerRefusesShowsExpiryThenLogsOut() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        // Clearing the backend's tokens after logging in makes the server refuse the session's
        // token, so the load ends in state 4 and shows the expired-token alert.
        Backend.tokens.clear();
        DashboardActivity activity = open();
        assertEquals(4, activity.currentState);
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.server_error_expired_auth_token), dialog.message);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the posted work lets the logout finish, which clears the session and starts
        // LoginActivity from the application context.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.getSessionManager().isLoggedIn());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadWithoutCredentialsOffersTheRetry() throws Exception {
        SessionSeed.logIn("dash1", 3600);
        DashboardActivity activity = open();
        // With an empty password, startRefresh fails at once: state 4 and the visible retry button
        // are checked straight after the call, without idling the looper.
        activity.accountApi.password = "";
        activity.startRefresh();
        assertEquals(4, activity.currentState);
        assertEquals(View.VISIBLE, activity.refreshButton.getVisibility());
    }
}

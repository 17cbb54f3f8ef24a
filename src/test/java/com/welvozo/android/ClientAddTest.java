/*
 * Drives ClientAddActivity end to end against the backend. It covers saving a filled form, opening
 * the form from a lead through LeadManageActivity's convert action, validation refused locally
 * before any request, field errors returned by the server, and the immediate failure when
 * credentials are missing. Before each test the backend is started and agent1 is logged in. Stored
 * results are read back through ClientManageTest.client. In these tests a newly added client gets
 * id 203, and a refused save leaves 203 absent.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;
import static com.welvozo.android.ClientManageTest.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.common.ConfirmDialogFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding a client, also from a lead, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientAddTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    /**
     * Returns the error dialog tagged "alertDialog", or null while none is showing; the
     * server-error check waits on that null turning non-null.
     */
    static ConfirmDialogFragment alert(ClientAddActivity activity) {
        return (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
    }

    @Test
    public void savedFormOpensTheNewClient() throws Exception {
        ClientAddActivity activity = Robolectric.buildActivity(ClientAddActivity.class).setup().get();
        activity.firstNameInput.setText("Sam");
        activity.lastNameInput.setText("Stone");
        activity.mobilePhoneInput.setText("(217) 555-0199");
        activity.emailInput.setText("sam@example.com");
        // Turning on giCreateSwitch makes the new client be created with an account, so
        // has_account is stored as 1.
        activity.giCreateSwitch.setChecked(true);
        // Saving from the menu item and from saveButton both lead to the same save; the activity
        // finishing is the sign that the save succeeded.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertTrue(await(activity::isFinishing));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The save can start other activities before the client screen, so the loop discards
        // intents until the ClientManageActivity one turns up.
        while (next != null && !next.getComponent().getClassName().equals(ClientManageActivity.class.getName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The new client's id is handed on as a string extra, and the backend's stored record for
        // that id is checked next.
        assertEquals("203", next.getStringExtra("clientId"));
        // The formatted mobile number is saved with its punctuation stripped, leaving ten digits,
        // and a state left blank is saved as an empty string.
        assertEquals("2175550199", client(203).getString("mobile_phone"));
        assertEquals(1, client(203).getInt("has_account"));
        assertEquals("", client(203).getString("state"));
    }
    @Test
    public void leadConvertedToAClientPrefillsTheFormAndLinksTheLead() throws Exception {
        Intent lead = new Intent(RuntimeEnvironment.getApplication(), LeadManageActivity.class).putExtra("leadId", "3");
        LeadManageActivity leadScreen = Robolectric.buildActivity(LeadManageActivity.class, lead).setup().get();
        // After waiting for the lead to load, the main looper is idled so pending UI work runs
        // before the convert menu item is clicked.
        assertTrue(await(() -> leadScreen.hasLead));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(leadScreen).clickMenuItem(R.id.menu_item_convert_to_client);
        // The convert action starts ClientAddActivity for a result. Robolectric only records that
        // start, so the test builds the activity itself from the recorded intent to see the
        // prefill.
        org.robolectric.shadows.ShadowActivity.IntentForResult convert = shadowOf(leadScreen).getNextStartedActivityForResult();
        assertEquals(ClientAddActivity.class.getName(), convert.intent.getComponent().getClassName());
        ClientAddActivity activity = Robolectric.buildActivity(ClientAddActivity.class, convert.intent).setup().get();
        assertEquals("Fay", activity.firstNameInput.getText().toString());
        // The lead's digits-only mobile number is shown formatted in the form field.
        assertEquals("(555) 400-0003", activity.mobilePhoneInput.getText().toString());
        assertEquals("fay@example.com", activity.emailInput.getText().toString());
        activity.saveButton.performClick();
        assertTrue(await(activity::isFinishing));
        // Saving a converted lead stores the lead's id on the new client as lead_id, and the last
        // name comes from the lead as well.
        assertEquals(3, client(203).getInt("lead_id"));
        assertEquals("Fox", client(203).getString("last_name"));
    }

    @Test
    public void missingRequiredFieldIsRefusedAndServerFieldErrorsAreShown() throws Exception {
        ClientAddActivity activity = Robolectric.buildActivity(ClientAddActivity.class).setup().get();
        activity.firstNameInput.setText("Sam");
        activity.emailInput.setText("sam@example.com");
        // With the last name empty the save is refused on the device. A generic alert appears and
        // the field carries its own error.
        activity.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_form_details), alert(activity).message);
        assertEquals(activity.getString(R.string.lead_edit_error_last_name), activity.lastNameLayout.getError().toString());
        // No "POST /client/add" line in Backend.log proves the refusal happens before any request
        // is sent.
        assertTrue(Backend.log.stream().noneMatch(line -> line.startsWith("POST /client/add")));
        alert(activity).dismiss();

        activity.lastNameInput.setText("Stone");
        // A four-digit zip passes the local checks, so this save does reach the server. The
        // server's zip error then arrives asynchronously.
        activity.zipInput.setText("6270");
        activity.saveButton.performClick();
        assertTrue(await(() -> alert(activity) != null));
        assertEquals(activity.getString(R.string.edit_error_zip), alert(activity).message);
        // The server's field error is shown both in the alert and on the zip field, the save
        // button is enabled again, and no client 203 is stored.
        assertEquals(activity.getString(R.string.edit_error_zip), activity.zipLayout.getError().toString());
        assertTrue(activity.saveButton.isEnabled());
        assertNull(client(203));
    }

    @Test
    public void saveWithoutCredentialsFailsAtOnce() throws Exception {
        ClientAddActivity activity = Robolectric.buildActivity(ClientAddActivity.class).setup().get();
        activity.firstNameInput.setText("Sam");
        activity.lastNameInput.setText("Stone");
        activity.emailInput.setText("sam@example.com");
        // An empty password on the workflow's api makes the request fail before anything is sent.
        activity.clientWorkflow.api.password = "";
        activity.saveButton.performClick();
        assertTrue(activity.saveButton.isEnabled());
        // Both checks run right after the click without waiting: the button stays enabled and
        // requestState is -1, so the failure is synchronous.
        assertEquals(-1, activity.clientWorkflow.requestState);
    }
}

/*
 * Tests ClientManageActivity for a single client. It checks the data tab's view fragment, the
 * call, SMS and email intents, the edit form shown with the FAB, archiving and reactivating along
 * with their result codes, the not-found and lender views, edits refused by the server, and the
 * immediate failures when no password is set. The static helpers find the fragments in order: the
 * pager's data fragment, then whichever view or edit fragment occupies its fragment_container.
 * ClientAddTest reuses client to read stored records. Before each test the backend is started and
 * agent1 is logged in, so every test starts from the same clients.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.common.ConfirmDialogFragment;
import app.common.MessageDialogFragment;
import app.listing.ClientDataFragment;
import app.listing.ClientDataViewFragment;
import app.listing.ClientDataEditFragment;
import app.model.client.ClientModel;

import backend.Backend;

import com.homeonthephone.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A client's screen, contacting, editing, archiving and reactivating, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientManageTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    static JSONObject client(int id) {
        // Reads the stored record with the given id from the "clients" data, or null when none
        // exists. The refused-edit test relies on a put into the returned object reaching what the
        // backend holds.
        return SessionSeed.stored("clients", "id", id);
    }

    static ClientManageActivity open(String clientId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientManageActivity.class)
                .putExtra("clientId", clientId);
        ClientManageActivity activity = Robolectric.buildActivity(ClientManageActivity.class, intent).setup().get();
        // Waiting for hasClientSelected and then idling the main looper lets the fragments be
        // attached and filled before a caller reads their views.
        assertTrue(await(() -> activity.hasClientSelected));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ClientDataFragment data(ClientManageActivity activity) {
        // The data tab is the fragment the pager adapter registered at position 0.
        return (ClientDataFragment) activity.pagerAdapter.getRegisteredFragment(0);
    }

    static ClientDataViewFragment view(ClientManageActivity activity) {
        // The view and edit fragments take turns in the data fragment's child fragment_container,
        // so this cast only holds while the client is not being edited.
        return (ClientDataViewFragment) data(activity).getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void clientScreenShowsTheClientAndItsTabs() throws Exception {
        ClientManageActivity activity = open("101");
        assertEquals(3, activity.pagerAdapter.getCount());
        ClientDataViewFragment view = view(activity);
        assertEquals("Carol Client", view.nameView.getText().toString());
        assertEquals("12 Elm St", view.addressLine1View.getText().toString());
        assertEquals("Springfield, IL 62701", view.addressLine3View.getText().toString());
        assertEquals("(217) 555-0101", view.mobileView.getText().toString());
        assertEquals("carol@example.com", view.emailView.getText().toString());
        // Opened by an agent, the screen shows the lender's name. An active client has no archive
        // date, so that line is hidden.
        assertEquals("Lena Lender", data(activity).lenderNameText.getText().toString());
        assertEquals(View.GONE, data(activity).archiveDateText.getVisibility());
        assertTrue(activity.fab.isOrWillBeShown());
    }
    /** Lets the device place calls and offers an app for each scheme, as a phone would. */
    static void addContactApps() {
        // Turns on the telephony feature and registers an activity with a matching intent filter
        // for each of dial/tel, sendto/smsto and sendto/mailto. This lets those intents resolve
        // the way they would on a phone.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        String[][] apps = {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_SENDTO, "smsto"}, {Intent.ACTION_SENDTO, "mailto"}};
        for (String[] app : apps) {
            android.content.ComponentName component = new android.content.ComponentName("com.example." + app[1], "Main");
            android.content.IntentFilter filter = new android.content.IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[1]);
            // The activity must be registered before an intent filter can be attached to it.
            pm.addActivityIfNotPresent(component);
            try {
                pm.addIntentFilterForActivity(component, filter);
            } catch (Exception e) {
                // Registering the filter can throw a checked exception, so it is wrapped to fail
                // the test directly.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void callSmsAndEmailButtonsStartTheirIntents() throws Exception {
        addContactApps();
        ClientDataViewFragment view = view(open("101"));
        assertEquals(View.VISIBLE, view.callButton.getVisibility());
        view.callButton.performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI carries the digits-only stored number, not the formatted text shown on
        // screen.
        assertEquals("tel:2175550101", call.getDataString());
        view.smsButton.performClick();
        assertEquals("smsto:2175550101", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        view.emailButton.performClick();
        assertEquals("mailto:carol@example.com", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /** Opens the client's edit form with the FAB. */
    static ClientDataEditFragment editForm(ClientManageActivity activity) {
        // The FAB swaps the edit fragment into the same container. Idling commits that transaction
        // so the lookup finds it.
        activity.fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ClientDataEditFragment) data(activity).getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void editSavesTheClientAndShowsIt() throws Exception {
        ClientManageActivity activity = open("101");
        ClientDataEditFragment edit = editForm(activity);
        assertEquals("Carol", edit.firstNameInput.getText().toString());
        edit.cityInput.setText("Chatham");
        edit.zipInput.setText("62629");
        edit.saveButton.performClick();
        // editingClient turning false marks the end of the save, and idling lets the view fragment
        // return with the new values.
        assertTrue(await(() -> !activity.editingClient));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chatham", client(101).getString("city"));
        assertEquals("Chatham, IL 62629", view(activity).addressLine3View.getText().toString());
        // The activity leaves result code 121 together with the parcelled, updated client, which
        // is what ClientListFragment uses to replace its row.
        assertEquals(121, shadowOf(activity).getResultCode());
        assertEquals("Chatham", ((ClientModel) shadowOf(activity).getResultIntent().getParcelableExtra("client")).city);
    }

    @Test
    public void archiveAsksThenClosesAndActivateBringsTheClientBack() throws Exception {
        ClientManageActivity activity = open("102");
        shadowOf(activity).clickMenuItem(R.id.menu_item_archive);
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog lives in the data fragment's child fragment manager under
        // "archiveClientDialog", not in the activity's manager.
        MessageDialogFragment ask = (MessageDialogFragment) data(activity).getChildFragmentManager().findFragmentByTag("archiveClientDialog");
        assertEquals(activity.getString(R.string.client_archive_confirm), ask.message);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(activity::isFinishing));
        // A confirmed archive finishes the screen with result 122 and sets the stored status to 1.
        assertEquals(122, shadowOf(activity).getResultCode());
        assertEquals(1, client(102).getInt("status"));

        ClientManageActivity archived = open("102");
        assertTrue(data(archived).archiveDateText.getVisibility() == View.VISIBLE);
        // Reopening the archived client shows its archive date, and the menu offers activate
        // instead of archive.
        assertNull(shadowOf(archived).getOptionsMenu().findItem(R.id.menu_item_archive));
        shadowOf(archived).clickMenuItem(R.id.menu_item_activate);
        // Activation sets result 123 without finishing the screen, so the test waits on the result
        // code rather than on isFinishing.
        assertTrue(await(() -> shadowOf(archived).getResultCode() == 123));
        assertEquals(0, client(102).getInt("status"));
        // The menu is rebuilt and the looper idled so the check sees the menu for the now-active
        // client, with activate gone and the archive date hidden.
        archived.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(archived).getOptionsMenu().findItem(R.id.menu_item_activate));
        assertEquals(View.GONE, data(archived).archiveDateText.getVisibility());
    }
    @Test
    public void unknownClientShowsNotFoundAndALenderSeesTheAgent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientManageActivity.class).putExtra("clientId", "201");
        ClientManageActivity activity = Robolectric.buildActivity(ClientManageActivity.class, intent).setup().get();
        // Client 201 is not found for agent1. The data fragment switches to STATE_CLIENT_NOT_FOUND
        // and shows the not-found text.
        assertTrue(await(() -> data(activity).state == ClientDataFragment.STATE_CLIENT_NOT_FOUND));
        assertEquals(activity.getString(R.string.client_client_not_found), data(activity).emptyText.getText().toString());
        logIn("lender1");
        // After logging in as lender1 the same client opens. The lender sees the agent's name and
        // not the lender line.
        ClientManageActivity lender = open("201");
        assertEquals("Bob Broker", data(lender).agentNameText.getText().toString());
        assertEquals(View.GONE, data(lender).lenderNameText.getVisibility());
    }

    @Test
    public void refusedEditMarksTheFieldAndAVanishedClientEndsTheEdit() throws Exception {
        ClientManageActivity activity = open("101");
        ClientDataEditFragment edit = editForm(activity);
        // An email without an at sign reaches the server, which refuses it. The error shows in the
        // alert and on the email field, and the stored email stays unchanged.
        edit.emailInput.setText("carol.example.com");
        edit.saveButton.performClick();
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null));
        ConfirmDialogFragment error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.lead_edit_error_email), error.message);
        assertEquals(activity.getString(R.string.lead_edit_error_email), edit.emailLayout.getError().toString());
        assertEquals("carol@example.com", client(101).getString("email"));
        error.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Giving the stored client to another user makes the next save fail with the general
        // client error instead of a field error.
        client(101).put("userid", "agent2");
        edit.emailInput.setText("carol@example.org");
        edit.saveButton.performClick();
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null));
        error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.client_edit_error_other), error.message);
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> !activity.editingClient));
        assertTrue(view(activity) != null);
    }

    @Test
    public void editWithoutCredentialsFailsAtOnce() throws Exception {
        ClientManageActivity activity = open("101");
        ClientDataEditFragment edit = editForm(activity);
        // An empty password makes the save fail before any request. The progress bar stays hidden,
        // the button stays enabled and requestState is -1, all checked straight after the click.
        edit.workflow.api.password = "";
        edit.cityInput.setText("Chatham");
        edit.saveButton.performClick();
        assertEquals(View.GONE, edit.progressBar.getVisibility());
        assertTrue(edit.saveButton.isEnabled());
        assertEquals(-1, edit.workflow.requestState);
    }

    @Test
    public void loadWithoutCredentialsOffersTheRetry() throws Exception {
        ClientManageActivity activity = open("101");
        // The same early failure on loading leaves the fragment in STATE_RETRY with its refresh
        // button visible, so the user can try again.
        data(activity).requestParams.password = "";
        data(activity).loadClient();
        assertEquals(ClientDataFragment.STATE_RETRY, data(activity).state);
        assertEquals(View.VISIBLE, data(activity).refreshButton.getVisibility());
    }
}

/*
 * Covers the details tab of LeadManageActivity: loading a lead, contact intents, editing, status
 * changes from the menu, the callback dialog, archiving, and the result codes that lead lists act
 * on. Each test starts the backend and logs in as agent1, and the lender test logs in again to
 * override that. detail() is pager index 0, whose child container swaps LeadDataFragment and
 * LeadEditFragment, so data() is null while the form is shown. loaded() waits for state 2 and a
 * created data view before tests read fields or click menu items. stored(id) reads the backend's
 * lead record, both to seed values and to check what a save sent.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.LeadListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.common.ConfirmDialogFragment;
import app.common.MessageDialogFragment;
import app.lead.ArchiveStatusDialog;
import app.lead.CallbackTimeDialog;

import backend.Backend;

import com.homeonthephone.android.R;
import com.welvozo.android.LeadListActivity;
import com.welvozo.android.LeadManageActivity;
import com.welvozo.android.LeadSearchResultsActivity;
import com.welvozo.android.SessionSeed;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** View a lead, contact it, edit it, mark it in progress, schedule a callback, archive it. */
@RunWith(RobolectricTestRunner.class)
public class LeadViewTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        SessionSeed.logIn("agent1", 3600);
    }

    private static LeadManageActivity open(String leadId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadManageActivity.class).putExtra("leadId", leadId);
        return Robolectric.buildActivity(LeadManageActivity.class, intent).setup().get();
    }

    private static LeadDetailFragment detail(LeadManageActivity activity) {
        // Index 0 is the details tab, which owns the data and edit fragments.
        return (LeadDetailFragment) activity.pagerAdapter.getRegisteredFragment(0);
    }

    /** The lead's data part, or null while the edit form or nothing is there. */
    private static LeadDataFragment data(LeadManageActivity activity) {
        Object child = detail(activity).getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // instanceof rather than a cast, so await can keep polling while the edit form is in the
        // container.
        return child instanceof LeadDataFragment ? (LeadDataFragment) child : null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static LeadDataFragment loaded(LeadManageActivity activity) throws InterruptedException {
        // All three must hold together: the lead has loaded, the data fragment is in place, and
        // its view has been created.
        assertTrue(await(() -> detail(activity).currentState == 2 && data(activity) != null && data(activity).getView() != null));
        // Idling runs pending main-looper work before tests read views or click menu items.
        shadowOf(Looper.getMainLooper()).idle();
        return data(activity);
    }

    /** Opens the edit form with the FAB once the lead is there. */
    private static LeadEditFragment editForm(LeadManageActivity activity) throws InterruptedException {
        loaded(activity);
        // On the details tab the FAB opens the edit form in place of the data fragment.
        activity.fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (LeadEditFragment) detail(activity).getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the callback time dialog of a loaded lead. */
    private static AlertDialog callbackDialog(LeadManageActivity activity) {
        // clickMenuItem returns whether the item was handled, so asserting it makes a missing or
        // unhandled item fail here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_callback));
        shadowOf(Looper.getMainLooper()).idle();
        // The callback dialog is found in the detail fragment's child manager under
        // leadCallbackDialog, not in the activity's manager.
        return (AlertDialog) ((CallbackTimeDialog) detail(activity).getChildFragmentManager()
                .findFragmentByTag("leadCallbackDialog")).getDialog();
    }

    /** Picks 2 January 2030 in the edit form's date picker. */
    private static void pickNextContactDate(LeadEditFragment edit) {
        edit.getView().findViewById(R.id.date_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the most recently shown dialog, which the date button has just
        // opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is the first month of the year.
        picker.updateDate(2030, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a row of the dialog's list, as a tap does. */
    private static void choose(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // A row view is built from the adapter and passed with its position as both position and
        // id, so the list's item-click listener fires as it would on a tap.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leadOpensOnItsTabsWithItsDataAndIsMarkedOpened() throws Exception {
        // opened is reset to 0 so that the last assertion shows that viewing the lead set it to 1.
        stored(1).put("opened", 0);
        LeadManageActivity activity = open("1");
        View view = loaded(activity).getView();
        View top = detail(activity).getView();
        // The pager has three pages: details, notes and activity.
        assertEquals(3, activity.pagerAdapter.getCount());
        assertEquals("In progress", text(top, R.id.lead_status));
        assertEquals("Sign call (Yard sign 12 Oak St)", text(top, R.id.lead_source));
        assertEquals("From (555) 222-3333", text(top, R.id.lead_ani));
        assertEquals("Metro MLS #A1001", text(top, R.id.listing_number));
        assertEquals("Springfield, IL 62701", text(top, R.id.listing_address_2));
        assertEquals("Lena Lender", text(top, R.id.lead_lender_name));
        assertEquals("Dana Doe", text(view, R.id.lead_name));
        assertEquals("(555) 222-3333", text(view, R.id.lead_mobile_phone));
        assertEquals("dana@example.com", text(view, R.id.lead_email));
        assertEquals(1, stored(1).getInt("opened"));
    }

    @Test
    public void callSmsAndEmailStartTheirIntents() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Robolectric's package manager resolves no activities by default. A handler is registered
        // for each action and scheme, with CATEGORY_DEFAULT because implicit intents are matched
        // only with that category, and telephony is reported as available.
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        String[][] handlers = {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_SENDTO, "smsto"}, {Intent.ACTION_SENDTO, "mailto"}};
        for (String[] handler : handlers) {
            ComponentName component = new ComponentName("com.example.handler", "com.example.handler." + handler[1]);
            packages.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(handler[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(handler[1]);
            packages.addIntentFilterForActivity(component, filter);
        }
        LeadManageActivity activity = open("1");
        View view = loaded(activity).getView();
        String[] expected = {"tel:5552223333", "smsto:5552223333", "mailto:dana@example.com"};
        int[] buttons = {R.id.buttonCall, R.id.buttonSms, R.id.buttonEmail};
        // The expected and buttons arrays share index i, so each click is checked against its own
        // URI.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, view.findViewById(buttons[i]).getVisibility());
            view.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent from its own click.
            assertEquals(expected[i], shadowOf(activity).getNextStartedActivity().getData().toString());
        }
    }

    @Test
    public void editingSavesAndShowsTheNewValues() throws Exception {
        LeadManageActivity activity = open("3");
        LeadEditFragment edit = editForm(activity);
        edit.firstNameInput.setText("Faye");
        edit.emailInput.setText("faye@example.com");
        edit.saveButton.performClick();
        // A successful save puts the data fragment back in place of the form.
        assertTrue(await(() -> data(activity) != null && data(activity).getView() != null));
        // Only the first name changed, so the shown name joins it with the stored last name.
        assertEquals("Faye Fox", text(data(activity).getView(), R.id.lead_name));
        assertEquals("faye@example.com", text(data(activity).getView(), R.id.lead_email));
        assertEquals("Faye", stored(3).getString("first_name"));
        // The mobile number was not edited and is stored unchanged, as plain digits.
        assertEquals("5554000003", stored(3).getString("mobile_phone"));
        assertEquals(false, activity.editingLead);
    }

    @Test
    public void badEmailShowsItsFieldError() throws Exception {
        LeadManageActivity activity = open("3");
        LeadEditFragment edit = editForm(activity);
        // "fay@" has no domain and is rejected.
        edit.emailInput.setText("fay@");
        edit.saveButton.performClick();
        assertTrue(await(() -> edit.emailLayout.getError() != null));
        assertEquals(activity.getString(R.string.lead_edit_error_email), edit.emailLayout.getError().toString());
        // The field error shows and the backend email is unchanged, so nothing was saved.
        assertEquals("fay@example.com", stored(3).getString("email"));
    }

    @Test
    public void inProgressChangesTheStatus() throws Exception {
        LeadManageActivity activity = open("3");
        loaded(activity);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_in_progress));
        // The in-progress menu item moves the lead to status 2, both on screen and in the backend.
        assertTrue(await(() -> data(activity).lead.status == 2));
        assertEquals(2, stored(3).getInt("status"));
        assertEquals("In progress", text(detail(activity).getView(), R.id.lead_status));
    }

    @Test
    public void callbackTimeSetsStatusAndNextContact() throws Exception {
        LeadManageActivity activity = open("3");
        loaded(activity);
        AlertDialog dialog = callbackDialog(activity);
        // before is taken just ahead of the tap, so the request time falls inside the tolerance
        // below.
        long before = System.currentTimeMillis();
        // Row 2 of the callback list is expected to set the next contact one hour out.
        choose(dialog, 2);
        assertTrue(await(() -> data(activity).lead.status == 1));
        assertEquals(1, stored(3).getInt("status"));
        // The pattern's Z reads a numeric offset such as -0500, as in the backend's date strings.
        long next = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(stored(3).getString("next_contact_date")).getTime();
        // Worked check: the stored time must lie within before + 3600000 ± 60000 ms, that is one
        // hour with a one-minute allowance.
        assertTrue(Math.abs(next - before - 3600000) < 60000);
        assertEquals("Callback required", text(detail(activity).getView(), R.id.lead_status));
        // A scheduled callback sets status 1 and makes the next-contact line visible.
        assertEquals(View.VISIBLE, data(activity).nextContactText.getVisibility());
    }

    @Test
    public void aScheduledCallbackIsNotReplayedOnLaterResumes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadManageActivity.class).putExtra("leadId", "3");
        ActivityController<LeadManageActivity> controller = Robolectric.buildActivity(LeadManageActivity.class, intent).setup();
        LeadManageActivity activity = controller.get();
        loaded(activity);
        AlertDialog dialog = callbackDialog(activity);
        choose(dialog, 2);
        assertTrue(await(() -> data(activity).lead.status == 1));
        String next = data(activity).lead.nextContactDate;
        // Two pause and resume cycles must not send the callback choice again; a replay would move
        // nextContactDate.
        controller.pause().resume();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next, data(activity).lead.nextContactDate);
    }

    @Test
    public void archivingClosesTheLeadAndItsRowLeavesTheList() throws Exception {
        LeadListActivity listActivity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
        LeadListFragment list = (LeadListFragment) listActivity.getSupportFragmentManager().findFragmentByTag("F_LeadList");
        // The unfiltered list's first page holds 10 leads.
        assertTrue(await(() -> list.leads.size() == 10));
        list.leadRecycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.leadRecycler.layout(0, 0, 480, 800);
        list.leadRecycler.getLayoutManager().findViewByPosition(1).performClick();
        Intent started = shadowOf(listActivity).getNextStartedActivity();
        // Row 1 of the list is lead 13, and its click starts LeadManageActivity with that id.
        assertEquals("13", started.getStringExtra("leadId"));

        // The started intent is replayed as-is, so the activity receives exactly what the list
        // sent.
        LeadManageActivity activity = Robolectric.buildActivity(LeadManageActivity.class, started).setup().get();
        loaded(activity);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_archive));
        shadowOf(Looper.getMainLooper()).idle();
        ArchiveStatusDialog dialog = (ArchiveStatusDialog) detail(activity).getChildFragmentManager().findFragmentByTag("archiveLeadDialog");
        // The archive reasons load asynchronously; row 1 is chosen only after all 4 are present.
        assertTrue(await(() -> dialog.statuses.size() == 4));
        choose((AlertDialog) dialog.getDialog(), 1);
        assertTrue(await(activity::isFinishing));
        assertEquals(111, shadowOf(activity).getResultCode());
        // Choosing row 1 finishes the activity with result 111 and stores archive_status 2 for the
        // lead.
        assertEquals(2, stored(13).getInt("archive_status"));

        int rows = list.leads.size();
        // Feeding the result back to the list removes the archived row. Lead 12 moves up to
        // position 1, and the leadPositions map is updated to match.
        shadowOf(listActivity).receiveResult(started, 111, shadowOf(activity).getResultIntent());
        assertEquals(rows - 1, list.leads.size());
        assertEquals(12, list.leads.get(1).leadId);
        assertEquals(Integer.valueOf(1), list.leadPositions.get("12"));
    }

    @Test
    public void unknownLeadShowsNotFound() throws Exception {
        LeadManageActivity activity = open("999");
        // An unknown id ends in state 3, with the not-found text in content_empty.
        assertTrue(await(() -> detail(activity).currentState == 3));
        assertEquals("Lead not found.", text(detail(activity).getView(), R.id.content_empty));
    }

    @Test
    public void unchangedFormIsRefusedAndANewLeadGivenANextContactNeedsACallback() throws Exception {
        // a lead with every field blank: a form left blank sends nothing
        stored(3).put("first_name", "").put("last_name", "").put("mobile_phone", "").put("email", "");
        LeadManageActivity activity = open("3");
        LeadEditFragment edit = editForm(activity);
        // With every field blank the form has nothing to send and is refused on the device.
        edit.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment alert = (ConfirmDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.error_form_details), alert.message);
        alert.dismiss();

        edit.emailInput.setText("fay@example.com");
        // Adding an email and a next-contact date makes the form acceptable.
        pickNextContactDate(edit);
        edit.saveButton.performClick();
        assertTrue(await(() -> data(activity) != null && data(activity).getView() != null));
        assertTrue(stored(3).getString("next_contact_date").startsWith("2030-01-02T"));
        // Giving a lead a next-contact date sets status 1, shows the callback label, and sets
        // statusChanged on the activity.
        assertEquals(1, stored(3).getInt("status"));
        assertEquals("Callback required", text(detail(activity).getView(), R.id.lead_status));
        assertTrue(activity.statusChanged);
    }

    @Test
    public void nextContactDatesAreSentWithPlainDigitsWhateverTheLocale() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under the ar-EG locale, default number formatting uses Arabic-Indic digits. The default
        // is JVM-wide, so the finally block restores it for later tests.
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));
        try {
            LeadManageActivity activity = open("3");
            LeadEditFragment edit = editForm(activity);
            pickNextContactDate(edit);
            edit.saveButton.performClick();
            assertTrue(await(() -> !activity.editingLead));
            // The date from the form must be stored with ASCII digits.
            assertEquals("2030-01-02T", stored(3).getString("next_contact_date").substring(0, 11));

            AlertDialog dialog = callbackDialog(activity);
            choose(dialog, 2);
            // The wait is for the callback to replace the picked date, after which the stored
            // string must contain only ASCII digits, T, colons and signs.
            assertTrue(await(() -> !data(activity).lead.nextContactDate.startsWith("2030")));
            assertTrue(stored(3).getString("next_contact_date").matches("[0-9T:+-]+"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void leadActionsWithoutCredentialsFailAtOnce() throws Exception {
        LeadManageActivity activity = open("3");
        LeadEditFragment edit = editForm(activity);
        // With an empty token the save fails at once: the button stays enabled and no progress is
        // shown.
        edit.editController.leadApi.authToken = "";
        edit.firstNameInput.setText("Faye");
        edit.saveButton.performClick();
        assertTrue(edit.saveButton.isEnabled());
        assertEquals(View.GONE, edit.progressBar.getVisibility());
        // Back while editing asks to discard, and the positive button returns to the data
        // fragment.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LeadDataFragment data = loaded(activity);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_archive));
        shadowOf(Looper.getMainLooper()).idle();
        ArchiveStatusDialog dialog = (ArchiveStatusDialog) detail(activity).getChildFragmentManager().findFragmentByTag("archiveLeadDialog");
        assertTrue(await(() -> dialog.statuses.size() == 4));
        // The token is cleared only after the reasons have loaded, so only the archive request
        // itself meets the empty credentials.
        data.tracker.leadApi.authToken = "";
        choose((AlertDialog) dialog.getDialog(), 1);
        assertEquals(-1, data.tracker.pendingState);
        // The archive fails immediately with pendingState -1, and the activity stays open.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void upAfterAStatusChangeDropsTheRowOnlyFromAListOfAnotherStatus() throws Exception {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), LeadSearchResultsActivity.class)
                .putExtra("status", 0);
        LeadSearchResultsActivity newOnly =
                Robolectric.buildActivity(LeadSearchResultsActivity.class, search).setup().get();
        LeadListFragment filtered = (LeadListFragment) newOnly.getSupportFragmentManager().findFragmentByTag("F_LeadList");
        LeadListActivity all = Robolectric.buildActivity(LeadListActivity.class).setup().get();
        LeadListFragment unfiltered = (LeadListFragment) all.getSupportFragmentManager().findFragmentByTag("F_LeadList");
        assertTrue(await(() -> filtered.state == 2 && unfiltered.state == 2));
        // Lead 10 heads the filtered list, so it is the row that should disappear after its status
        // changes.
        assertEquals(10, filtered.leads.get(0).leadId);
        Intent data = new Intent().putExtra("leadId", "10");

        LeadManageActivity activity = open("10");
        loaded(activity);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_in_progress));
        assertTrue(await(() -> data(activity).lead.status == 2));
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Up after a status change sets result 113 and returns the lead id.
        assertEquals(113, shadowOf(activity).getResultCode());
        assertEquals("10", shadowOf(activity).getResultIntent().getStringExtra("leadId"));

        int rows = filtered.leads.size();
        // The result is delivered to each list directly. The list filtered on status 0 drops the
        // lead, which no longer matches, while the unfiltered list keeps every row.
        filtered.onActivityResult(3, 113, data);
        assertEquals(rows - 1, filtered.leads.size());
        rows = unfiltered.leads.size();
        unfiltered.onActivityResult(3, 113, data);
        assertEquals(rows, unfiltered.leads.size());
    }

    @Test
    public void aLenderSeesTheAgentsNameInsteadOfTheLenders() throws Exception {
        // This login replaces the agent1 session from the Before method.
        SessionSeed.logIn("lender1", 3600);
        LeadManageActivity activity = open("1");
        loaded(activity);
        View top = detail(activity).getView();
        assertEquals("Alice Agent", text(top, R.id.lead_agent_name));
        assertEquals(View.VISIBLE, top.findViewById(R.id.lead_agent_name).getVisibility());
        // For a lender the agent's name is shown and the lender's own name is hidden.
        assertEquals(View.GONE, top.findViewById(R.id.lead_lender_name).getVisibility());
    }

    @Test
    public void backWhileEditingAsksAndDiscards() throws Exception {
        LeadManageActivity activity = open("3");
        LeadEditFragment edit = editForm(activity);
        edit.firstNameInput.setText("Nobody");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialogFragment ask = (MessageDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("editCancelConfirmDialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> data(activity) != null && data(activity).getView() != null));
        assertEquals(false, activity.editingLead);
        // The view shows the stored name again, and the backend record was never changed.
        assertEquals("Fay Fox", text(data(activity).getView(), R.id.lead_name));
        assertEquals("Fay", stored(3).getString("first_name"));
    }

    @Test
    public void archiveReasonsAreFetchedOnceThenTakenFromTheCache() throws Exception {
        LeadManageActivity activity = open("3");
        loaded(activity);
        // The archive dialog is opened twice, and each time it must list the 4 reasons in both its
        // data and its adapter.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_archive));
            shadowOf(Looper.getMainLooper()).idle();
            ArchiveStatusDialog dialog = (ArchiveStatusDialog) detail(activity).getChildFragmentManager().findFragmentByTag("archiveLeadDialog");
            assertTrue(await(() -> dialog.statuses.size() == 4 && dialog.adapter.getCount() == 4));
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one GET for archive reasons reaches the backend, so the second dialog takes them
        // from the cache.
        assertEquals(1, Backend.log.stream().filter(line -> line.startsWith("GET /lead-archive-statuses")).count());
    }
}

/*
 * Covers a lead's notes tab and activity tab in LeadManageActivity against the stub backend. Each
 * test logs in itself, as agent1 or lender1, because visibility differs by account. open() starts
 * on the tab given by the currentTab extra, while openOnNotes() starts on details and pages over
 * once the lead has loaded. The notes tab at pager index 1 swaps a list and an add form in its
 * child container, whereas the activity tab at index 2 is the registered fragment itself. layOut()
 * gives a RecyclerView a fixed size so that findViewByPosition can return bound rows.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import app.common.ConfirmDialogFragment;

import com.homeonthephone.android.R;
import com.welvozo.android.LeadManageActivity;
import com.welvozo.android.SessionSeed;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A lead's notes tab and activity tab against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class LeadNotesTest {

    @Before
    public void startBackend() throws Exception {
        // No login here; each test chooses its account and passes 3600 to SessionSeed.logIn.
        Backend.start();
    }

    private static LeadManageActivity open(String leadId, int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadManageActivity.class)
                .putExtra("leadId", leadId).putExtra("currentTab", tab);
        return Robolectric.buildActivity(LeadManageActivity.class, intent).setup().get();
    }

    /** Opens the lead on its details, as the lead list does, and turns to the notes once it is loaded. */
    private static LeadManageActivity openOnNotes(String leadId) throws InterruptedException {
        LeadManageActivity activity = open(leadId, 0);
        // The page changes only after hasLead is true, so the notes tab is reached the way it is
        // from the lead list.
        assertTrue(await(() -> activity.hasLead));
        activity.viewPager.setCurrentItem(1);
        return activity;
    }

    /** What the notes tab shows: the list or the add form. */
    private static Fragment notesTab(LeadManageActivity activity) {
        // Returns whichever fragment the notes tab currently holds, list or form, so it can be
        // tested with instanceof while the form closes.
        return activity.pagerAdapter.getRegisteredFragment(1).getChildFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    private static NoteListFragment noteList(LeadManageActivity activity) {
        return (NoteListFragment) notesTab(activity);
    }

    /** Opens the add form with the FAB once the notes list has loaded. */
    private static NoteAddFragment addForm(LeadManageActivity activity) throws InterruptedException {
        // The FAB is clicked only after the list reaches state 2; the add form replaces the list
        // in the same container.
        assertTrue(await(() -> noteList(activity).currentState == 2));
        activity.fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (NoteAddFragment) notesTab(activity);
    }

    private static void layOut(RecyclerView rows, int height) {
        // A RecyclerView binds no rows until it has been measured and laid out. The width is fixed
        // at 480, and the height decides how many rows are bound: 800 in the paging test, 4000
        // where every row must be reachable.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, height);
    }

    @Test
    public void notesTabListsNotesWithAuthorsAndPagesOnScroll() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadManageActivity activity = open("1", 1);
        NoteListFragment list = noteList(activity);
        // The first page holds 10 notes.
        assertTrue(await(() -> list.notes.size() == 10));
        RecyclerView rows = list.noteList;
        layOut(rows, 800);
        View first = rows.getLayoutManager().findViewByPosition(0);
        assertEquals("Ready to write an offer.", ((TextView) first.findViewById(R.id.note_text)).getText().toString());
        // The row at position 3 is a lender-written note, and its author line carries a "By "
        // prefix.
        TextView lenderAuthor = rows.getLayoutManager().findViewByPosition(3).findViewById(R.id.note_author);
        assertEquals("By Lena Lender", lenderAuthor.getText().toString());
        // Scrolling to position 9, the last loaded row, triggers the next page; 10 plus 2 gives
        // the expected 12.
        rows.scrollToPosition(9);
        assertTrue(await(() -> list.notes.size() == 12));
    }

    @Test
    public void addedNoteGoesOnTopAndEmptyNoteShowsItsError() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadManageActivity activity = openOnNotes("1");
        NoteAddFragment add = addForm(activity);
        // Saving with no text shows the form-details error and leaves the form open for the next
        // attempt.
        add.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.error_form_details), error.message);
        error.dismiss();
        // The private switch label is the lead_note_private string formatted with "lender".
        assertEquals(activity.getString(R.string.lead_note_private, "lender"), add.privateSwitch.getText().toString());
        add.privateSwitch.setChecked(true);
        add.noteInput.setText("Offer accepted!");
        add.saveButton.performClick();
        // The new note takes the list from 10 to 11, and the form must have closed first.
        assertTrue(await(() -> !activity.editingNote && noteList(activity).notes.size() == 11));
        assertEquals("Offer accepted!", noteList(activity).notes.get(0).note);
        // The switch was checked, so the note is stored with privateFlag 1.
        assertEquals(1, noteList(activity).notes.get(0).privateFlag);
    }

    @Test
    public void lenderSeesOwnPrivateNotesButNotTheAgentsAndAgentAuthors() throws Exception {
        SessionSeed.logIn("lender1", 3600);
        LeadManageActivity activity = open("1", 1);
        NoteListFragment list = noteList(activity);
        // For lender1 the first page still has 10 entries, built from what this account may see.
        assertTrue(await(() -> list.notes.size() == 10));
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (app.lead.LeadNote note : list.notes) texts.add(note.note);
        assertTrue(texts.contains("Credit score is on the low side."));
        // An agent's private note is missing from the lender's list, while the lender's own
        // private note is present.
        assertTrue(!texts.contains("Would go higher for a yard."));
        RecyclerView rows = list.noteList;
        // A height of 4000 lays out all ten rows, so any index taken from texts has a bound view.
        layOut(rows, 4000);
        TextView agentAuthor = rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.note_author);
        assertEquals("By Alice Agent", agentAuthor.getText().toString());
        int own = texts.indexOf("Rate lock options sent.");
        // On the lender's own note the author line is GONE; only notes by others show "By ...".
        assertEquals(View.GONE, rows.getLayoutManager().findViewByPosition(own).findViewById(R.id.note_author).getVisibility());
    }

    @Test
    public void noteOnAnArchivedLeadIsRefusedAndTheFormCloses() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        // Lead 15 loads and the form opens normally; only saving is refused by the backend.
        LeadManageActivity activity = openOnNotes("15");
        NoteAddFragment add = addForm(activity);
        add.noteInput.setText("Too late");
        add.saveButton.performClick();
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null));
        ConfirmDialogFragment error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.lead_note_edit_error_other), error.message);
        ((androidx.appcompat.app.AlertDialog) error.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After the refusal is confirmed the container must hold the list again, checked by type
        // because noteList would throw while the form is there.
        assertTrue(await(() -> !activity.editingNote && notesTab(activity) instanceof NoteListFragment));
        // This lead has no notes, so the list is empty.
        assertEquals(0, noteList(activity).notes.size());
    }

    private static LeadActivityListFragment activityList(LeadManageActivity activity) {
        // The activity tab has no child container; the pager's fragment at index 2 is the list
        // itself.
        return (LeadActivityListFragment) activity.pagerAdapter.getRegisteredFragment(2);
    }

    @Test
    public void activityTabListsActivityOrItsEmptyText() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadManageActivity activity = open("1", 2);
        assertTrue(await(() -> activityList(activity).activityList.size() == 3));
        assertEquals("Saved favorite", activityList(activity).activityList.get(0).activityType);
        LeadManageActivity empty = open("2", 2);
        // Lead 2 has no activity, so the wait is on state 2 instead of a row count.
        assertTrue(await(() -> activityList(empty).currentState == 2));
        TextView emptyText = activityList(empty).getView().findViewById(R.id.content_empty);
        // With nothing to list, the content_empty text is visible and shows lead_no_activity.
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        assertEquals(empty.getString(R.string.lead_no_activity), emptyText.getText().toString());
    }

    @Test
    public void activityTabRefreshesOnNewActivityForItsLeadOnly() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadManageActivity activity = open("1", 2);
        assertTrue(await(() -> activityList(activity).activityList.size() == 3));
        // A fourth activity is added to lead 1's data directly in the backend, so only a new fetch
        // can make it appear.
        Backend.data.getJSONArray("lead_activity").put(new JSONObject().put("id", 4).put("lead_id", 1)
                .put("activity_date", "2026-10-04T08:00:00-0500").put("activity", "Logged in").put("detail", "")
                .put("mlsid", 0).put("listing", ""));
        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcasts =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
        String action = "com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY";
        // sendBroadcastSync runs the receivers on this thread before returning, so the checks
        // below can be made at once, without await.
        broadcasts.sendBroadcastSync(new Intent(action).putExtra("leadId", "2"));
        assertEquals(2, activityList(activity).currentState);
        // A broadcast for another lead leaves the list at state 2 with its 3 rows.
        assertEquals(3, activityList(activity).activityList.size());
        broadcasts.sendBroadcastSync(new Intent(action).putExtra("leadId", "1"));
        // A broadcast naming this lead reloads the list and picks up the added entry, giving 4.
        assertTrue(await(() -> activityList(activity).activityList.size() == 4));
    }

    @Test
    public void activityRefreshCutShortByAPauseLoadsTheFirstPageOnResume() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadManageActivity.class)
                .putExtra("leadId", "1").putExtra("currentTab", 2);
        org.robolectric.android.controller.ActivityController<LeadManageActivity> controller =
                Robolectric.buildActivity(LeadManageActivity.class, intent).setup();
        LeadActivityListFragment list = activityList(controller.get());
        assertTrue(await(() -> list.activityList.size() == 3));
        // The refresh is started, and the activity is paused before the reply can be handled.
        list.refreshActivities();
        controller.pause().resume();
        assertTrue(await(() -> list.currentState == 2));
        // After resume the list reaches state 2 holding exactly the 3 rows of the first page, not
        // an empty or doubled list.
        assertEquals(3, list.activityList.size());
    }

    @Test
    public void noteWithoutCredentialsFailsAtOnce() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        LeadManageActivity activity = openOnNotes("1");
        NoteAddFragment add = addForm(activity);
        // An empty token makes the save fail before any request.
        add.controller.leadApi.authToken = "";
        add.noteInput.setText("Offer accepted!");
        add.saveButton.performClick();
        assertEquals(View.GONE, add.progressBar.getVisibility());
        // The failure is immediate: right after the click the progress bar is GONE and
        // pendingState is -1.
        assertEquals(-1, add.controller.pendingState);
    }
}

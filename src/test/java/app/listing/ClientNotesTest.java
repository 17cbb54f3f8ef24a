/*
 * Drives a client's notes tab in ClientManageActivity under Robolectric, against the in-process
 * stub backend, which is started and logged into before each test. open() waits on the activity's
 * hasClientSelected flag and then pages to a tab. The notes tab at pager index 1 keeps one child
 * in fragment_container: the note list, or the add form after a FAB click. Each test clicks, then
 * polls with await until the asynchronous backend reply has changed the list, the editingNote flag
 * or the dialog tagged alertDialog.
 */
package app.listing;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.welvozo.android.AppUtils;

import backend.Backend;

import app.common.ConfirmDialogFragment;

import com.homeonthephone.android.R;
import com.welvozo.android.ClientManageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A client's notes tab and adding a note, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class ClientNotesTest {

    @Before
    public void startBackend() throws Exception {
        // The backend is started before logIn, and this runs before every test; the tests later
        // read Backend.log and write into client records through it.
        Backend.start();
        logIn("agent1");
    }

    /** The client record the backend keeps. */
    static JSONObject client(int id) {
        // The refused-note test writes a status into this record before saving and expects the
        // backend's next answer to change.
        return com.welvozo.android.SessionSeed.stored("clients", "id", id);
    }

    /** Opens the client screen, waits for the client, and moves to the tab as a swipe would. */
    static ClientManageActivity open(String clientId, int tab) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientManageActivity.class)
                .putExtra("clientId", clientId);
        // setup() takes the activity through create, start and resume, so its pager and fragments
        // exist before await starts polling.
        ClientManageActivity activity = Robolectric.buildActivity(ClientManageActivity.class, intent).setup().get();
        // A timed-out wait fails here through assertTrue, instead of letting later fragment
        // lookups hit null.
        assertTrue(await(() -> activity.hasClientSelected));
        activity.viewPager.setCurrentItem(tab);
        // Idling the main looper runs the pending fragment work from the page change, so the tab's
        // fragment is attached when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ClientNoteListFragment noteList(ClientManageActivity activity) {
        // The cast assumes the list is in the container; it throws ClassCastException while the
        // add form is shown, so callers only use it once the form has closed.
        return (ClientNoteListFragment) activity.pagerAdapter.getRegisteredFragment(1)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ClientNoteAddFragment addForm(ClientManageActivity activity) {
        // The FAB swaps the container to the add form; idling commits that transaction before the
        // lookup below.
        activity.fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ClientNoteAddFragment) activity.pagerAdapter.getRegisteredFragment(1)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void notesTabListsTheClientsNotesNewestFirst() throws Exception {
        ClientManageActivity activity = open("101", 1);
        // Notes load asynchronously, so the list is read only after its state reaches 2.
        assertTrue(await(() -> noteList(activity).state == 2));
        // Client 101 has two notes, and the more recent one is expected at index 0.
        assertEquals(2, noteList(activity).notes.size());
        assertEquals("Glass Igloo account created.", noteList(activity).notes.get(0).note);
        assertEquals("Wants a fenced yard.", noteList(activity).notes.get(1).note);
    }

    @Test
    public void addedNoteGoesOnTopAndTheFormCloses() throws Exception {
        ClientManageActivity activity = open("101", 1);
        assertTrue(await(() -> noteList(activity).state == 2));
        ClientNoteAddFragment add = addForm(activity);
        assertTrue(activity.editingNote);
        add.noteInput.setText("Offer accepted!");
        add.saveButton.performClick();
        // All three conditions must hold together: the form has closed, the list is back in the
        // container, and it has grown from two notes to three.
        assertTrue(await(() -> !activity.editingNote && noteList(activity) != null
                && noteList(activity).notes.size() == 3));
        assertEquals("Offer accepted!", noteList(activity).notes.get(0).note);
        // The test never touches any private option, so the saved note has privateFlag 0.
        assertEquals(0, noteList(activity).notes.get(0).privateFlag);
        assertTrue(activity.fab.isOrWillBeShown());
    }

    @Test
    public void blankNoteIsNotSentAndARefusedNoteClosesTheForm() throws Exception {
        ClientManageActivity activity = open("101", 1);
        assertTrue(await(() -> noteList(activity).state == 2));
        ClientNoteAddFragment add = addForm(activity);
        // Text of only spaces is treated as empty.
        add.noteInput.setText("   ");
        add.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.error_form_details), error.message);
        // The blank note is refused on the device: the error dialog shows and no note POST ever
        // reaches the backend log.
        assertTrue(Backend.log.stream().noneMatch(line -> line.startsWith("POST /client/note-action")));
        error.dismiss();

        // The form is still open from the first attempt, so the same add fragment saves again.
        // Only the backend's answer changes, through this status on the stored client.
        client(101).put("status", 1);
        add.noteInput.setText("Too late");
        add.saveButton.performClick();
        // The refusal comes back asynchronously, so the dialog is awaited rather than looked up at
        // once.
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null));
        error = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.lead_note_edit_error_other), error.message);
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refusal closes the form, and the list keeps its two original notes.
        assertTrue(await(() -> !activity.editingNote && noteList(activity) != null));
        assertEquals(2, noteList(activity).notes.size());
    }

    @Test
    public void noteWithoutCredentialsFailsAtOnce() throws Exception {
        ClientManageActivity activity = open("101", 1);
        assertTrue(await(() -> noteList(activity).state == 2));
        ClientNoteAddFragment add = addForm(activity);
        // With an empty password the request fails before it is sent. The save button stays
        // enabled and requestState is -1 right after the click, with no await.
        add.noteWorkflow.api.password = "";
        add.noteInput.setText("Offer accepted!");
        add.saveButton.performClick();
        assertTrue(add.saveButton.isEnabled());
        assertEquals(-1, add.noteWorkflow.requestState);
    }
}

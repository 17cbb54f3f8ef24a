/*
 * Hosts a client's notes screen. onCreate reads clientId from the arguments, and the first
 * onViewCreated puts a note list fragment carrying that id into the child container. Between
 * onResume and onPause the hosting activity is held as a NoteHostListener. Outside that window
 * listener is null, so host callbacks are reachable only while the fragment is resumed.
 */
package app.listing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.homeonthephone.android.R;

public class ClientNoteManageFragment extends Fragment implements ClientNoteAddFragment.NoteAddListener {
    public interface NoteHostListener {
        void onNoteClosed();

        void onSavingChanged(boolean isSaving);
    }

    public NoteHostListener listener;
    /**
     * Read from the arguments in onCreate and handed on unchanged to the child list fragment; it
     * is null when the arguments have no clientId key.
     */
    public String clientId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lead_note_manage, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // A new ClientNoteListFragment carrying clientId is added only when this lookup returns null,
        // so a second copy is not stacked on top.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Bundle args = new Bundle();
            args.putString("clientId", clientId);
            Fragment fragment = new ClientNoteListFragment();
            fragment.setArguments(args);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so a fragment created without arguments throws in
        // onCreate.
        clientId = getArguments().getString("clientId");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The listener stays null when getActivity() does not implement NoteHostListener, so callers
            // must check it first.
            listener = (NoteHostListener) getActivity();
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so no callback reaches an activity that has left the foreground;
        // onResume sets it again.
        listener = null;
    }
}

/*
 * Shows the notes screen for one lead, which is read from the "leadId" argument in onCreate. On
 * first view creation it places a NoteListFragment carrying that same leadId into the child
 * container. The host activity is held as Listener only between onResume and onPause.
 */
package app.listing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.homeonthephone.android.R;

public class LeadNoteManageFragment extends Fragment implements NoteAddFragment.NoteAddHost {
  public String leadId;
  public Listener listener;

  @Override
  public void onPause() {
    super.onPause();
    // Dropping the activity reference while paused means listener is null outside the resumed
    // window, so any caller must null-check it.
    listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // If the cast fails, listener keeps its null value from construction or onPause.
      listener = (Listener) getActivity();
    } catch (ClassCastException e) {
      // the host activity does not implement Listener
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment must be created with an arguments Bundle, or getArguments() returns null and
    // this line throws.
    leadId = getArguments().getString("leadId");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_lead_note_manage, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // only add the first child fragment when none is shown yet
    if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
      Bundle args = new Bundle();
      args.putString("leadId", leadId);
      Fragment fragment = new NoteListFragment();
      fragment.setArguments(args);
      FragmentTransaction txn = getChildFragmentManager().beginTransaction();
      // The child gets a fresh Bundle holding only leadId, not this fragment's own arguments.
      txn.replace(R.id.fragment_container, fragment);
      txn.commit();
    }
  }

  public interface Listener {
    void setBusy(boolean busy);

    void onNotesChanged();
  }
}

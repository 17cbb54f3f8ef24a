package app.listing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.homeonthephone.android.R;

/**
 * Hosts the lead's note screens in fragment_container, passing leadId down to the child fragment.
 */
public class LeadNoteManageFragment extends Fragment implements LeadNoteEditFragment.Callbacks {
  public String leadId;
  public Listener listener;

  @Override
  public void F() {
    super.F();
    listener = null;
  }

  @Override
  public void G() {
    super.G();
    try {
      // listener stays null when this object does not implement Listener, so callers must check it
      // for null.
      listener = (Listener) i();
    } catch (ClassCastException e) {
      // the host activity does not implement Listener
    }
  }

  @Override
  public void b(Bundle savedInstanceState) {
    super.b(savedInstanceState);
    leadId = g_3.getString("leadId");
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_lead_note_manage, container, false);
  }

  @Override
  public void a(View view, Bundle savedInstanceState) {
    // only add the first child fragment when none is shown yet
    if (l().a(R.id.fragment_container) == null) {
      // The child gets the same "leadId" argument this fragment received.
      Bundle args = new Bundle();
      args.putString("leadId", leadId);
      Fragment fragment = new LeadNoteListFragment();
      fragment.e(args);
      FragmentTransaction txn = l().a();
      txn.a(R.id.fragment_container, fragment);
      txn.a();
    }
  }

  public interface Listener {
    void setProgressVisible(boolean visible);

    void onNotesChanged();
  }
}

package app.listing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import a.k.a.t;

import com.homeonthephone.android.R;

public class LeadNoteHostFragment extends Fragment implements LeadNoteAddFragment.NoteAddListener {
    public interface NoteHostListener {
        void onNoteClosed();

        void onSavingChanged(boolean isSaving);
    }

    public NoteHostListener listener;
    public String clientId;

    @Override
    public View a(LayoutInflater inf, ViewGroup c, Bundle b) {
        return inf.inflate(R.layout.fragment_lead_note_manage, c, false);
    }

    @Override
    public void a(View v, Bundle b) {
        // A new NoteListFragment2 carrying clientId is added only when this lookup returns null,
        // so a second copy is not stacked on top.
        if (l().a(R.id.fragment_container) == null) {
            Bundle ab = new Bundle();
            ab.putString("clientId", clientId);
            Fragment f = new NoteListFragment2();
            f.e(ab);
            t q = l().a();
            q.a(R.id.fragment_container, f);
            q.a();
        }
    }

    @Override
    public void b(Bundle b) {
        super.b(b);
        clientId = g_3.getString("clientId");
    }

    @Override
    public void G() {
        super.G();
        try {
            // The listener stays null when i() does not implement NoteHostListener, so callers
            // must check it first.
            listener = (NoteHostListener) i();
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void F() {
        super.F();
        listener = null;
    }
}

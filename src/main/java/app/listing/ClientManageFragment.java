/*
 * Shows a screen for managing clients and opens a client's saved searches inside it. While the
 * fragment is resumed, `listener` holds the host activity as a `ManageListener`; on pause it is
 * cleared. `openClient` places a `SavedSearchesFragment` for the chosen client into this
 * fragment's own child container and then tells the listener that editing has started.
 */
package app.listing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.homeonthephone.android.R;

public class ClientManageFragment extends Fragment
        implements ClientDetailFragment.ClientDetailListener
{
    public ManageListener listener;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_client_activity_manage,
                                   container, false);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing here means the listener is only set between `onResume` and `onPause`, so
        // callers must null-check it.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // If the activity does not implement `ManageListener`, the cast throws and `listener`
            // stays null.
            this.listener = (ManageListener)this.getActivity();
        } catch(ClassCastException e) {
        }
    }

    // ========== ClientDetailListener ==========

    @Override
    public void openClient(int clientId) {
        Bundle args = new Bundle();
        // The id travels as text, so client 42 is stored as "42" under "clientId".
        args.putString("clientId", Integer.toString(clientId));

        Fragment dc = new SavedSearchesFragment();
        dc.setArguments(args);

        // The child manager is used, so the swap happens inside this fragment's
        // `fragment_container` rather than in the activity's.
        androidx.fragment.app.FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, dc);

        // Adding to the back stack lets Back pop the saved searches and restore the previous
        // child.
        transaction.addToBackStack(null);
        transaction.commit();

        if (this.listener != null)
            this.listener.onEditStarted();
    }

    // ========== ManageListener ==========

    public interface ManageListener {
        void onEditStarted();
        void showPasswordResetSent();
        void setActivityBusy(boolean loading);
    }
}

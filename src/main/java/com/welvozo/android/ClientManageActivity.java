/*
 * Runs a three-page client screen: page 0 hosts client data, page 1 hosts notes and page 2 hosts
 * the manage and detail view, each page showing its current child fragment in
 * R.id.fragment_container. The hosted fragments call back through the implemented listener
 * interfaces, and those callbacks set the editing and busy flags on this activity. After most flag
 * changes, fabUpdateTask is posted, which reruns pageChangeListener.onPageSelected to pick the FAB
 * action and decide which child fragments add options menus. Back and Up check the flags in a
 * fixed order: account editing on page 2, then client editing, then note editing. Server and
 * network errors reach ErrorHandler one at a time, gated by errorShowing until onDismissed.
 */
package com.welvozo.android;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.listing.ClientDataFragment;
import app.listing.ClientDetailFragment;
import app.listing.ClientManageFragment;
import app.listing.ClientNoteAddFragment;
import app.listing.ClientNoteManageFragment;
import app.listing.ClientNoteListFragment;
import app.listing.ClientDataEditFragment;
import app.common.TabPagerAdapter;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.common.MessageDialogFragment;
import app.model.client.ClientModel;
import com.android.volley.VolleyError;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.homeonthephone.android.R;

import java.util.Map;

/**
 * Controller for activity where an agent views and edits client details
 */
public class ClientManageActivity extends AppCompatActivity
        implements ClientDataFragment.ClientCallback, ClientNoteManageFragment.NoteHostListener,
        ClientManageFragment.ManageListener,
        ErrorHandler.ErrorListener, ConfirmDialogFragment.DismissListener {
    /**
     * Null until onClientLoaded stores the loaded model; onPageSelected reads its archiveStatus
     * only after hasClientSelected is true, and addNoteClickListener passes it to the add-note
     * fragment.
     */
    public ClientModel client;
    public FloatingActionButton fab;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public MessageDialogFragment editCancelDialog;
    public MessageDialogFragment noteEditCancelDialog;
    public ErrorHandler errorHandler;
    /**
     * Static, so every instance shares it. It is filled only in onResume when AppUtils.checkSession(this) returns
     * true; otherwise it keeps an earlier value or stays null.
     */
    public static Map<String, String> sessionData;

    /**
     * Set when one server or network error is passed to errorHandler. Later errors are dropped
     * until onDismissed clears it.
     */
    public boolean errorShowing = false;
    /**
     * Taken from the intent extra, or from saved state on recreation; when no editing flag is set,
     * it decides whether Up uses AppUtils.navigateUpFromNotification or just finishes.
     */
    public boolean launchedFromNotification;
    /**
     * Set true when editClientClickListener pushes the edit fragment and cleared in
     * onRefreshRequested; saved and restored across recreation.
     */
    public boolean editingClient = false;
    /**
     * Busy flags map to tabs in order: clientTabBusy to 0, noteTabBusy to 1, and accountTabBusy
     * to the detail tab 2.
     */
    public boolean clientTabBusy = false;
    /**
     * Set true when addNoteClickListener pushes the add-note fragment and cleared in onNoteClosed;
     * saved and restored across recreation.
     */
    public boolean editingNote = false;
    public boolean noteTabBusy = false;
    public boolean accountTabBusy = false;
    /**
     * Set by onEditStarted and cleared only in popFragmentBackStack; it is not written to saved
     * state, so a recreated activity starts with it false.
     */
    public boolean editingAccount = false;
    /**
     * Turns true on the first onClientLoaded and nothing in this class sets it back to false.
     */
    public boolean hasClientSelected = false;


    /**
     * Confirms cancelling changes to client in edit mode
     */
    public final void showEditCancelDialog() {
        // The tag used here is the one onCreate looks up after recreation to reattach
        // editCancelListener to a restored dialog.
        editCancelDialog = new MessageDialogFragment();
        editCancelDialog.message = getString(R.string.discard_changes_confirm);
        editCancelDialog.positiveListener = editCancelListener;
        editCancelDialog.negativeListener = null;

        editCancelDialog.show(getSupportFragmentManager(), "editCancelConfirmDialog");
    }


    /**
     * Confirms cancelling changes to new note
     */
    public final void showNoteCancelDialog() {
        // A fresh dialog on each call; onCreate finds it again by this tag after recreation and
        // reattaches noteEditCancelListener.
        noteEditCancelDialog = new MessageDialogFragment();
        noteEditCancelDialog.message = getString(R.string.discard_changes_confirm);
        noteEditCancelDialog.positiveListener = noteEditCancelListener;
        noteEditCancelDialog.negativeListener = null;

        noteEditCancelDialog.show(getSupportFragmentManager(), "noteEditCancelConfirmDialog");
    }


    /**
     * Cancels changes to client detail
     */
    public DialogInterface.OnClickListener editCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Page 0's container must hold a ClientDataEditFragment when this runs, or the cast
            // throws; a null container result skips closeFragment but still pops.
            Fragment clientFragment = pagerAdapter.getRegisteredFragment(0);
            if (clientFragment != null) {
                ClientDataEditFragment profileView =
                        (ClientDataEditFragment) clientFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (profileView != null) {
                    profileView.closeFragment();
                }

                // Pops the transaction that editClientClickListener put on the back stack, then
                // onRefreshRequested clears editingClient; if page 0 has no instance,
                // editingClient stays true.
                clientFragment.getChildFragmentManager().popBackStack();
                onRefreshRequested();
            }
        }
    };


    /**
     * Cancels new note
     */
    public DialogInterface.OnClickListener noteEditCancelListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Index 1 is always the ClientNoteManageFragment page. If it has no instance, editingNote
            // stays true.
            Fragment notesFragment = pagerAdapter.getRegisteredFragment(1);
            if (notesFragment != null) {
                ClientNoteAddFragment noteFragment = (ClientNoteAddFragment)
                        notesFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (noteFragment != null) {
                    noteFragment.removeFragment();
                }

                notesFragment.getChildFragmentManager().popBackStack();
                onNoteClosed();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_manage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Created before any page exists, so onServerError and onNetworkError always find a
        // handler.
        errorHandler = new ErrorHandler(this);

        Intent clientIntent = getIntent();
        String clientAction = clientIntent.getAction();
        String newClientId = clientIntent.getStringExtra("clientId");
        // A missing extra gives 0, which leaves the pager on the first page.
        int selectedTab = clientIntent.getIntExtra("currentTab", 0);
        launchedFromNotification =
                clientIntent.getBooleanExtra("launchedFromNotification", false);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter =
                new TabPagerAdapter(this, R.array.titles_client_manage);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps all three pages created at once, so callbacks can reach pages other
        // than the visible one.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Posted rather than run now, so onPageSelected runs only after the three pages below have
        // been added.
        scheduleFabUpdate();

        Bundle clientBundle = new Bundle();
        clientBundle.putString("clientId", newClientId);
        // All three pages get the same bundle holding clientId, and the order of these adds fixes
        // the indices 0, 1 and 2 used throughout this class.
        pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(ClientDataFragment.class, clientBundle));
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(ClientNoteManageFragment.class, clientBundle));
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(ClientManageFragment.class, clientBundle));
        pagerAdapter.notifyDataSetChanged();

        TabLayout tabLayout = (TabLayout) findViewById(R.id.pager_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Saved state takes priority over the intent's currentTab. For example, an activity
        // rotated on page 1 while adding a note comes back on page 1 with editingNote true.
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("currentTab", 0));
            launchedFromNotification =
                    savedInstanceState.getBoolean("launchedFromNotification",false);
            editingClient = savedInstanceState.getBoolean("editingClient",false);
            editingNote = savedInstanceState.getBoolean("editingNote",false);
        }
        else if (selectedTab != 0) {
            viewPager.setCurrentItem(selectedTab);
            editingClient = false;
            editingNote = false;
        }

        // Finds a discard dialog that was still open when the activity was recreated and sets its
        // listeners again; the lookup gives null when no dialog was open.
        editCancelDialog =
                (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("editCancelConfirmDialog");
        if (editCancelDialog != null) {
            editCancelDialog.positiveListener = editCancelListener;
            editCancelDialog.negativeListener = null;
        }
        noteEditCancelDialog =
                (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("noteEditCancelConfirmDialog");
        if (noteEditCancelDialog != null) {
            noteEditCancelDialog.positiveListener = noteEditCancelListener;
            noteEditCancelDialog.negativeListener = null;
        }

        // Only ACTION_NEW_CLIENT clears a notification, with id 10; any other action string falls
        // through the switch without doing anything.
        if (launchedFromNotification && (clientAction != null)) {
            switch (clientAction) {
                case "com.homeonthephone.android.intent.ACTION_NEW_CLIENT":
                    AppUtils.clearNotification(this, 10);
                    break;
            }
        }
    }


    /**
     * Called by client data manager when a client has been loaded and is ready for display
     *
     * @param clientModel client to be managed
     */
    @Override
    public void onClientLoaded(ClientModel clientModel) {
        // The model is stored before the FAB update below, so onPageSelected can read its
        // archiveStatus.
        client = clientModel;
        hasClientSelected = true;

        Fragment detailHost =
                pagerAdapter.getRegisteredFragment(2);
        if (detailHost != null) {
            Fragment clientDetailFragment =
                    detailHost.getChildFragmentManager().findFragmentById(R.id.fragment_container);
            // A ClientDetailFragment is added only when page 2's container is empty, so later
            // loads leave an existing detail fragment in place.
            if (clientDetailFragment == null) {
                Bundle clientBundle = new Bundle();
                clientBundle.putParcelable("client", clientModel);

                Fragment clientFragment = new ClientDetailFragment();
                clientFragment.setArguments(clientBundle);
                // No addToBackStack here, so popping page 2's child stack does not remove this
                // detail fragment.
                FragmentTransaction transaction = detailHost.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, clientFragment);
                transaction.commit();
            }
        }

        scheduleFabUpdate();
    }


    @Override
    public void onBackPressed() {
        // Account editing counts only while page 2 is current; otherwise client editing is checked
        // before note editing. For example, with editingClient and editingNote both true, only the
        // client discard dialog appears.
        if (editingAccount && (viewPager.getCurrentItem() == 2)) {
            popFragmentBackStack();
        }
        else if (editingClient) {
            showEditCancelDialog();
        }
        else if (editingNote) {
            showNoteCancelDialog();
        }
        else {
            super.onBackPressed();
        }
    }


    /**
     * Refreshes the FAB state for the currently selected tab
     */
    public final Runnable fabUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Passes the current item, so the position argument and viewPager.getCurrentItem()
            // agree on this path.
            pageChangeListener.onPageSelected(viewPager.getCurrentItem());
        }
    };


    /**
     * Controls visibility of FAB based on selected tab and current state
     */
    public final ViewPager.OnPageChangeListener pageChangeListener =
        new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Options menus follow the current item, while the FAB switch below follows
                // position; both give the same value on each call path in this class.
                int currentTabIndex = viewPager.getCurrentItem();
                Fragment clientFragment = pagerAdapter.getRegisteredFragment(0);
                if (clientFragment != null) {
                    Fragment containedFragment =
                            clientFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                    if (containedFragment != null) {
                        // Each page's child adds its menu only while its page is current and not
                        // busy; for example, page 1 selected with noteTabBusy true leaves no child
                        // contributing a menu.
                        containedFragment.setHasOptionsMenu(
                                (currentTabIndex == 0) && !clientTabBusy);
                    }
                }

                Fragment notesFragment = pagerAdapter.getRegisteredFragment(1);
                if (notesFragment != null) {
                    Fragment containedFragment =
                            notesFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                    if (containedFragment != null) {
                        containedFragment.setHasOptionsMenu(
                                (currentTabIndex == 1) && !noteTabBusy);
                    }
                }

                Fragment detailFragment = pagerAdapter.getRegisteredFragment(2);
                if (detailFragment != null) {
                    Fragment containedFragment =
                            detailFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                    if (containedFragment != null) {
                        containedFragment.setHasOptionsMenu(
                                (currentTabIndex == 2) && !accountTabBusy);
                    }
                }

                switch (position) {
                    case 0:
                        // hasClientSelected is checked before client.archiveStatus, so a null client
                        // is never read. Any archive status other than 0 removes the FAB action.
                        if (editingClient || clientTabBusy ||
                                (hasClientSelected && (client.archiveStatus != 0))) {
                            fab.setOnClickListener(null);
                            fab.hide();
                            break;
                        }

                        // With no client loaded, the FAB is left as it was; onClientLoaded
                        // schedules another pass once a client arrives.
                        if (!hasClientSelected) {
                            return;
                        }
                        fab.setOnClickListener(editClientClickListener);
                        fab.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_action_edit));
                        fab.show();
                        break;
                    case 1:
                        // The same rule as page 0, using editingNote and noteTabBusy instead.
                        if (editingNote || noteTabBusy ||
                                (hasClientSelected && (client.archiveStatus != 0))) {
                            fab.setOnClickListener(null);
                            fab.hide();
                            break;
                        }

                        if (!hasClientSelected) {
                            return;
                        }
                        fab.setOnClickListener(addNoteClickListener);
                        fab.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_action_add));
                        fab.show();
                        break;
                    // The manage page, and any other index, always clears and hides the FAB.
                    case 2:
                    default:
                        fab.setOnClickListener(null);
                        fab.hide();
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int position) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        };


    /**
     * Schedules job to cause FAB to show or hide based on current conditions
     */
    public final void scheduleFabUpdate() {
        // Each call queues one more run on the view's thread, and each run reads the flags as they
        // are at that moment, so the last run reflects the latest state.
        viewPager.post(fabUpdateTask);
    }


    /**
     * Show edit view for client
     */
    public final View.OnClickListener editClientClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The client is read from page 0's ClientDataFragment, not from this activity's client
            // field; page 0 must be a ClientDataFragment or the cast throws.
            Fragment clientFragment = pagerAdapter.getRegisteredFragment(0);
            if (clientFragment != null) {
                Bundle args = new Bundle();
                args.putParcelable("client", ((ClientDataFragment) clientFragment).client);

                Fragment profileFragment = new ClientDataEditFragment();
                profileFragment.setArguments(args);
                FragmentTransaction transaction = clientFragment.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, profileFragment);
                // Putting this on the back stack is what lets editCancelListener's popBackStack
                // bring back the earlier fragment.
                transaction.addToBackStack(null);
                transaction.commit();

                // The flag is set right after commit and the FAB is hidden directly, without
                // waiting for a scheduled update.
                editingClient = true;
                fab.hide();
            }
        }
    };


    /**
     * Show fragment to add note for selected client
     */
    public final View.OnClickListener addNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Fragment notesFragment = pagerAdapter.getRegisteredFragment(1);
            if (notesFragment != null) {
                Bundle args = new Bundle();
                args.putParcelable("client", client);
                // Needs sessionData to have been filled by onResume. A null map throws here.
                args.putString("accountType", sessionData.get("accountType"));

                // The notes host container must hold a ClientNoteListFragment at this point, or the
                // cast throws.
                ClientNoteListFragment noteListFragment =
                        (ClientNoteListFragment) notesFragment
                                .getChildFragmentManager().findFragmentById(R.id.fragment_container);

                Fragment addFragment = new ClientNoteAddFragment();
                addFragment.setArguments(args);
                addFragment.setTargetFragment(noteListFragment,7);

                FragmentTransaction transaction = notesFragment.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, addFragment);
                // The replaced list fragment stays on the back stack, so popping it returns the
                // list that was set as the target above.
                transaction.addToBackStack(null);
                transaction.commit();

                editingNote = true;
                fab.hide();
            }
        }
    };


    /**
     * Leaves client edit mode
     */
    @Override
    public void onRefreshRequested() {
        // Reached from editCancelListener after it pops the back stack, and through ClientCallback
        // from the hosted fragments.
        editingClient = false;
        scheduleFabUpdate();
    }


    @Override
    public void showPasswordResetSent() {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.clientManageRootView),
                        R.string.password_reset, Snackbar.LENGTH_LONG);
        snackbar.show();
    }


    @Override
    public void onNavigateBack() {
        // This re-renders an existing detail fragment; editingAccount is left as is here and only
        // popFragmentBackStack clears it.
        Fragment detailFragment = pagerAdapter.getRegisteredFragment(2);
        if (detailFragment != null) {
            ClientDetailFragment clientDetailFragment =
                    ((ClientDetailFragment)
                            detailFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container));
            if (clientDetailFragment != null) {
                clientDetailFragment.renderClientInfo();
            }
        }

        scheduleFabUpdate();
    }


    @Override
    public void onNoteClosed() {
        editingNote = false;
        scheduleFabUpdate();
    }


    @Override
    public void onEditStarted() {
        // While this is set and page 2 is current, Back and Up pop page 2's child stack instead of
        // leaving the screen.
        editingAccount = true;
    }


    public final void popFragmentBackStack() {
        Fragment detailHost =
                pagerAdapter.getRegisteredFragment(2);
        if (detailHost != null) {
            detailHost.getChildFragmentManager().popBackStack();

            // Cleared only when the detail host exists. Otherwise editingAccount stays true and
            // back keeps taking this path.
            editingAccount = false;
        }
    }


    /**
     * Applies authentication information.
     */
    @Override
    public void onResume() {
        super.onResume();

        // When AppUtils.checkSession(this) is false, sessionData keeps whatever an earlier call stored, possibly
        // null.
        if (!AppUtils.checkSession(this)) {
            return;
        }

        // Read on every resume once the session check passes, so a value from an earlier resume is
        // replaced.
        sessionData = AppUtils.getSessionManager().getSessionData();
    }


    @Override
    public void onSavingChanged(boolean isSaving) {
        // True while a note is saving, which hides the FAB and menu on page 1 until false arrives.
        noteTabBusy = isSaving;
        scheduleFabUpdate();
    }


    @Override
    public void setLoading(boolean isLoading) {
        // True while page 0 loads, which hides its FAB and options menu.
        clientTabBusy = isLoading;
        scheduleFabUpdate();
    }


    @Override
    public void setActivityBusy(boolean isBusy) {
        // True while page 2 is busy, which removes its child's options menu; the FAB is already
        // hidden on that page.
        accountTabBusy = isBusy;
        scheduleFabUpdate();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the reads in onCreate; editingAccount, the busy flags and client are
        // not saved.
        savedInstanceState.putInt("currentTab", viewPager.getCurrentItem());
        savedInstanceState.putBoolean("launchedFromNotification",
                launchedFromNotification);
        savedInstanceState.putBoolean("editingClient", editingClient);
        savedInstanceState.putBoolean("editingNote", editingNote);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The same order of checks as onBackPressed; the notification path and finish are
                // reached only when no editing flag applies.
                if (editingAccount && (viewPager.getCurrentItem() == 2)) {
                    popFragmentBackStack();
                }
                else if (editingClient) {
                    showEditCancelDialog();
                }
                else if (editingNote) {
                    showNoteCancelDialog();
                }
                else if (launchedFromNotification){
                    AppUtils.navigateUpFromNotification(this);
                }
                else {
                    this.finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onServerError(int status, String message) {
        // Only the status goes to the handler; the gate stays closed until onDismissed runs.
        if (!errorShowing) {
            errorShowing = true;
            errorHandler.handleServerError(status);
        }
    }


    @Override
    public void onNetworkError(VolleyError exception) {
        if (!errorShowing) {
            errorShowing = true;
            errorHandler.handleNetworkError(exception);
        }
    }


    @Override
    public void onDismissed() {
        // Reopens the gate so the next server or network error is shown.
        errorShowing = false;
    }
}

/*
 * Shows one lead in a ViewPager with three tabs: lead detail at index 0, notes at index 1 and lead
 * activity at index 2, each given the leadId from the launching intent. The tab fragments report
 * back through the listener methods here (lead loaded, loading or busy state, edit closed, notes
 * changed, status changed). Those methods set flags and call refreshFab, which re-runs
 * pageChangeListener to decide whether the floating button shows and which child fragment offers
 * its menu. The floating button swaps an edit or add fragment into a tab's child container on that
 * container's back stack. Back or Up while editing asks to discard first, and the flags survive
 * recreation through onSaveInstanceState.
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

import app.listing.LeadActivityListFragment;
import app.listing.LeadDetailFragment;
import app.listing.LeadEditFragment;
import app.listing.LeadNoteManageFragment;
import app.listing.NoteAddFragment;
import app.listing.NoteListFragment;
import app.common.TabPagerAdapter;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.common.MessageDialogFragment;
import app.lead.Lead;
import com.android.volley.VolleyError;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.homeonthephone.android.R;

import java.util.Map;

public class LeadManageActivity extends AppCompatActivity implements LeadActivityListFragment.PagerProvider, LeadDetailFragment.LeadDetailListener, LeadNoteManageFragment.Listener, ErrorHandler.ErrorListener, ConfirmDialogFragment.DismissListener {
    /**
     * Static, so the map stays available across instances; addNoteListener reads its "accountType"
     * entry, and it holds nothing until some onResume stores it.
     */
    public static Map<String, String> sessionData;
    /**
     * Lets only the first server or network error reach errorHandler; later ones are dropped until
     * onDismissed clears it.
     */
    public boolean errorShowing = false;
    /**
     * Set when the floating button opens the lead editor and cleared in onLeadEditClosed; while
     * true, back and Up show the lead discard dialog and page 0 hides the button.
     */
    public boolean editingLead = false;
    /**
     * The notes counterpart of editingLead: set by addNoteListener, cleared in onNotesChanged, and
     * checked on page 1.
     */
    public boolean editingNote = false;
    public MessageDialogFragment editCancelDialog;
    /**
     * Set only in onLeadLoaded, together with hasLead, and read on Up for its leadId and status
     * and on page 0 for its archiveStatusId.
     */
    public Lead currentLead;
    public ErrorHandler errorHandler;
    /**
     * Mirrors the loading state the detail tab reports through onLoadingChanged; while true, page
     * 0 hides the button and the detail child offers no menu.
     */
    public boolean leadFragmentBusy = false;
    public MessageDialogFragment noteEditCancelDialog;
    public FloatingActionButton fab;
    public TabPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    /**
     * Set through setBusy from the notes tab, with the same effect on page 1 that leadFragmentBusy
     * has on page 0.
     */
    public boolean noteFragmentBusy = false;
    public boolean hasLead = false;
    /**
     * Set by onStatusChanged and saved across recreation; on Up it decides whether a result code
     * is returned to the caller.
     */
    public boolean statusChanged = false;
    /**
     * Positive button of the discard dialog for lead edits. It discards the edit fragment's
     * changes, pops the child back stack back to the detail view, then clears editingLead and
     * refreshes the FAB through onLeadEditClosed.
     */
    public DialogInterface.OnClickListener discardLeadListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            Fragment fragment = LeadManageActivity.this.pagerAdapter.getRegisteredFragment(0);
            if (fragment != null) {
                LeadEditFragment editFragment = (LeadEditFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (editFragment != null) {
                    editFragment.close();
                }
                fragment.getChildFragmentManager().popBackStack();
                LeadManageActivity.this.onLeadEditClosed();
            }
        }
    };
    /**
     * Positive button of the discard dialog for notes: it removes the add fragment, pops the notes
     * child back stack to restore the list, and clears editingNote through onNotesChanged.
     */
    public DialogInterface.OnClickListener discardNoteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            Fragment fragment = LeadManageActivity.this.pagerAdapter.getRegisteredFragment(1);
            if (fragment != null) {
                NoteAddFragment noteAddFragment = (NoteAddFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (noteAddFragment != null) {
                    noteAddFragment.removeSelf();
                }
                fragment.getChildFragmentManager().popBackStack();
                LeadManageActivity.this.onNotesChanged();
            }
        }
    };
    public boolean launchedFromNotification;
    /**
     * Replays onPageSelected for whatever tab is current, so flag changes can redraw the button
     * and menus without an actual page change.
     */
    public final Runnable pageSelectedRunnable = new Runnable() {

        @Override
        public void run() {
            LeadManageActivity.this.pageChangeListener.onPageSelected(LeadManageActivity.this.viewPager.getCurrentItem());
        }
    };
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Menus follow the pager's current item, while the button logic below uses position;
            // when the runnable drives this, the two are equal.
            int currentItem = LeadManageActivity.this.viewPager.getCurrentItem();
            Fragment leadTab = LeadManageActivity.this.pagerAdapter.getRegisteredFragment(0);
            if (leadTab != null) {
                Fragment leadChild = leadTab.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (leadChild != null) {
                    // Each child offers its menu only while its own tab is shown and not busy, so
                    // the detail and note menus never both reach the toolbar.
                    leadChild.setHasOptionsMenu(currentItem == 0 && !LeadManageActivity.this.leadFragmentBusy);
                }
            }
            Fragment noteTab = LeadManageActivity.this.pagerAdapter.getRegisteredFragment(1);
            if (noteTab != null) {
                Fragment noteChild = noteTab.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (noteChild != null) {
                    noteChild.setHasOptionsMenu(currentItem == 1 && !LeadManageActivity.this.noteFragmentBusy);
                }
            }
            int drawableId;
            // For example, position 1 with editingNote false, noteFragmentBusy false and hasLead
            // true attaches addNoteListener and shows an add icon; position 2, the activity tab,
            // always clears and hides the button.
            if (position != 0) {
                if (position != 1 || LeadManageActivity.this.editingNote || LeadManageActivity.this.noteFragmentBusy) {
                    LeadManageActivity.this.fab.setOnClickListener(null);
                    LeadManageActivity.this.fab.hide();
                    return;
                }
                // With no lead loaded yet, the method returns without touching the button, so it
                // keeps whatever state it had.
                if (!LeadManageActivity.this.hasLead) return;
                LeadManageActivity.this.fab.setOnClickListener(LeadManageActivity.this.addNoteListener);
                drawableId = R.drawable.ic_action_add;
            } else {
                // Since && binds tighter than ||, currentLead.archiveStatusId is read only once
                // hasLead is true, which avoids reading a lead that has not loaded; a loaded lead
                // whose archiveStatusId is not 0 gets no edit button.
                if (LeadManageActivity.this.editingLead || LeadManageActivity.this.leadFragmentBusy || LeadManageActivity.this.hasLead && LeadManageActivity.this.currentLead.archiveStatusId != 0) {
                    LeadManageActivity.this.fab.setOnClickListener(null);
                    LeadManageActivity.this.fab.hide();
                    return;
                }
                if (!LeadManageActivity.this.hasLead) return;
                LeadManageActivity.this.fab.setOnClickListener(LeadManageActivity.this.editLeadListener);
                drawableId = R.drawable.ic_action_edit;
            }
            // Only the two branches that reach here set an icon and show the button, and the
            // listener was attached just before.
            LeadManageActivity.this.fab.setImageDrawable(LeadManageActivity.this.getResources().getDrawable(drawableId));
            LeadManageActivity.this.fab.show();
        }
    };
    /**
     * Takes the lead held by the detail tab, puts a LeadEditFragment in place of the tab's child
     * content and adds the step to the child back stack, which is what lets discardLeadListener's
     * popBackStack return to the detail view.
     */
    public final View.OnClickListener editLeadListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Tab 0 holds a LeadDetailFragment because onCreate adds that class first.
            LeadDetailFragment detailFragment = (LeadDetailFragment) LeadManageActivity.this.pagerAdapter.getRegisteredFragment(0);
            if (detailFragment != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("lead", detailFragment.lead);
                Fragment editFragment = new LeadEditFragment();
                editFragment.setArguments(bundle);
                FragmentTransaction transaction = detailFragment.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, editFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                LeadManageActivity.this.editingLead = true;
                // Hidden at once here; editingLead then keeps every later refresh on page 0 hiding
                // it until editing ends.
                LeadManageActivity.this.fab.hide();
            }
        }
    };
    /**
     * Reads the static sessionData map, which onResume fills. The current note list fragment and 4
     * are passed to the new fragment before it replaces the list on the back stack.
     */
    public final View.OnClickListener addNoteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Fragment fragment = LeadManageActivity.this.pagerAdapter.getRegisteredFragment(1);
            if (fragment != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("lead", LeadManageActivity.this.currentLead);
                bundle.putString("accountType", LeadManageActivity.sessionData.get("accountType"));
                NoteListFragment noteListFragment = (NoteListFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                Fragment noteAddFragment = new NoteAddFragment();
                noteAddFragment.setArguments(bundle);
                noteAddFragment.setTargetFragment(noteListFragment, 4);
                FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, noteAddFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                LeadManageActivity.this.editingNote = true;
                LeadManageActivity.this.fab.hide();
            }
        }
    };

    /**
     * Dialog tag "editCancelConfirmDialog" is the one onCreate searches for, so that a dialog
     * restored after recreation gets its discard listener back.
     */
    public final void showEditCancelDialog() {
        this.editCancelDialog = new MessageDialogFragment();
        this.editCancelDialog.message = this.getString(R.string.discard_changes_confirm);
        this.editCancelDialog.positiveListener = this.discardLeadListener;
        this.editCancelDialog.negativeListener = null;
        this.editCancelDialog.show(this.getSupportFragmentManager(), "editCancelConfirmDialog");
    }

    /**
     * Same as showEditCancelDialog, but for note edits, under the tag
     * "noteEditCancelConfirmDialog".
     */
    public final void showNoteEditCancelDialog() {
        this.noteEditCancelDialog = new MessageDialogFragment();
        this.noteEditCancelDialog.message = this.getString(R.string.discard_changes_confirm);
        this.noteEditCancelDialog.positiveListener = this.discardNoteListener;
        this.noteEditCancelDialog.negativeListener = null;
        this.noteEditCancelDialog.show(this.getSupportFragmentManager(), "noteEditCancelConfirmDialog");
    }

    @Override
    public void onBackPressed() {
        // The lead editor is checked before the note editor, so if both flags were set only the
        // lead discard dialog would appear.
        if (this.editingLead) {
            this.showEditCancelDialog();
            return;
        }
        if (this.editingNote) {
            this.showNoteEditCancelDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_lead_view);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.main_toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.errorHandler = new ErrorHandler(this);
        Intent intent = this.getIntent();
        String action = intent.getAction();
        String leadId = intent.getStringExtra("leadId");
        // The tab to open, 0 (detail) when the intent gives none; it is used only when there is no
        // saved state.
        int currentTab = intent.getIntExtra("currentTab", 0);
        this.launchedFromNotification = intent.getBooleanExtra("launchedFromNotification", false);
        this.fab = (FloatingActionButton) this.findViewById(R.id.fab);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        this.pagerAdapter = new TabPagerAdapter(this, R.array.titles_lead_view);
        this.viewPager.setAdapter(this.pagerAdapter);
        // With three tabs, a limit of 2 keeps every tab's fragment alive whichever one is shown,
        // so the listeners can still reach tabs 0 and 1 from any page.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        // The runnable is only posted here, so it runs after the tabs below are added and the
        // pager is set up.
        this.refreshFab();
        Bundle arguments = new Bundle();
        arguments.putString("leadId", leadId);
        // The order of these additions sets the tab indices 0, 1 and 2 used throughout, and all
        // three tabs share the one arguments bundle holding leadId.
        this.pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(LeadDetailFragment.class, arguments));
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(LeadNoteManageFragment.class, arguments));
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(LeadActivityListFragment.class, arguments));
        this.pagerAdapter.notifyDataSetChanged();
        ((TabLayout) this.findViewById(R.id.pager_tabs)).setupWithViewPager(this.viewPager);
        // Saved state wins over the intent: the tab and all flags come from the bundle; otherwise
        // a non-zero intent tab is selected and the flags stay false.
        if (bundle != null) {
            this.viewPager.setCurrentItem(bundle.getInt("currentTab", 0));
            this.launchedFromNotification = bundle.getBoolean("launchedFromNotification", false);
            this.editingLead = bundle.getBoolean("editingLead", false);
            this.editingNote = bundle.getBoolean("editingNote", false);
            this.statusChanged = bundle.getBoolean("statusChanged", false);
        } else if (currentTab != 0) {
            this.viewPager.setCurrentItem(currentTab);
            this.statusChanged = this.editingLead = false;
            this.editingNote = false;
        }
        // Re-attach listeners to confirmation dialogs restored by the fragment manager
        this.editCancelDialog = (MessageDialogFragment) this.getSupportFragmentManager().findFragmentByTag("editCancelConfirmDialog");
        if (this.editCancelDialog != null) {
            this.editCancelDialog.positiveListener = this.discardLeadListener;
            this.editCancelDialog.negativeListener = null;
        }
        this.noteEditCancelDialog = (MessageDialogFragment) this.getSupportFragmentManager().findFragmentByTag("noteEditCancelConfirmDialog");
        if (this.noteEditCancelDialog != null) {
            this.noteEditCancelDialog.positiveListener = this.discardNoteListener;
            this.noteEditCancelDialog.negativeListener = null;
        }
        // Only a launch from a notification clears one: ACTION_NEW_LEAD clears type 6 and
        // ACTION_NEW_LEAD_ACTIVITY clears type 7; any other action returns without clearing.
        if (this.launchedFromNotification && action != null) {
            int notificationType;
            switch (action) {
                case "com.homeonthephone.android.intent.ACTION_NEW_LEAD":
                    notificationType = 6;
                    break;
                case "com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY":
                    notificationType = 7;
                    break;
                default:
                    return;
            }
            AppUtils.clearNotification(this, notificationType);
        }
    }

    @Override
    public void onDismissed() {
        this.errorShowing = false;
    }

    @Override
    public void onLeadEditClosed() {
        // Reached both from the detail tab and from discardLeadListener; the refresh lets page 0
        // show the edit button again.
        this.editingLead = false;
        this.refreshFab();
    }

    @Override
    public void onLeadLoaded(Lead lead) {
        // Until this runs, hasLead is false and both pages leave the button without a listener.
        this.currentLead = lead;
        this.hasLead = true;
        this.refreshFab();
    }

    @Override
    public void onLoadingChanged(boolean busy) {
        this.leadFragmentBusy = busy;
        this.refreshFab();
    }

    @Override
    public void onNetworkError(VolleyError error) {
        // Later errors are ignored until onDismissed resets errorShowing.
        if (!this.errorShowing) {
            this.errorShowing = true;
            this.errorHandler.handleNetworkError(error);
        }
    }

    @Override
    public void onNotesChanged() {
        this.editingNote = false;
        this.refreshFab();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (this.editingLead) {
            this.showEditCancelDialog();
            return true;
        }
        if (this.editingNote) {
            this.showNoteEditCancelDialog();
            return true;
        }
        // When opened from a notification, Up calls AppUtils.navigateUpFromNotification instead of finishing.
        if (this.launchedFromNotification) {
            AppUtils.navigateUpFromNotification(this);
            return true;
        }
        // On Up, a changed status returns a result built from the launching intent with leadId as
        // a string: status 1 gives code 112, status 2 gives 113, and any other status sets no
        // result before finishing.
        if (this.statusChanged) {
            Intent intent = this.getIntent();
            intent.putExtra("leadId", Integer.toString(this.currentLead.leadId));
            int status = this.currentLead.status;
            if (status != 1) {
                if (status == 2) {
                    this.setResult(113, intent);
                }
            } else {
                this.setResult(112, intent);
            }
        }
        this.finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // sessionData is static, shared by all instances, and refreshed only when this call returns
        // true.
        if (!AppUtils.checkSession(this)) {
            return;
        }
        // Stored only after the session check passes, so a failed check keeps the previous map.
        sessionData = AppUtils.getSessionManager().getSessionData();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys match the ones onCreate reads back when bundle is not null.
        bundle.putInt("currentTab", this.viewPager.getCurrentItem());
        bundle.putBoolean("launchedFromNotification", this.launchedFromNotification);
        bundle.putBoolean("editingLead", this.editingLead);
        bundle.putBoolean("editingNote", this.editingNote);
        bundle.putBoolean("statusChanged", this.statusChanged);
    }

    @Override
    public void onServerError(int code, String message) {
        if (!this.errorShowing) {
            this.errorShowing = true;
            this.errorHandler.handleServerError(code);
        }
    }

    @Override
    public ViewPager getPager() {
        return this.viewPager;
    }

    @Override
    public void setBusy(boolean busy) {
        // Called from the notes tab; the refresh decides the button and the note menu again from
        // the new state.
        this.noteFragmentBusy = busy;
        this.refreshFab();
    }

    @Override
    public void onStatusChanged(int status) {
        // The status value is not kept; only the flag is set, and onOptionsItemSelected later
        // reads the status from currentLead.
        this.statusChanged = true;
    }

    // Re-evaluates the FAB and child fragment menus for the current page
    public final void refreshFab() {
        this.viewPager.post(this.pageSelectedRunnable);
    }

}

/*
 * Shows a lead's notes page by page from the notes endpoint in a RecyclerView, loading more on
 * scroll and restarting from page 1 on a swipe or the refresh menu item. List contents,
 * currentState, currentPage and the scroll listener's more-data flag are kept in savedState across
 * view destruction and written to the instance bundle, with nextPage rederived from currentPage.
 * Page requests are tagged with this fragment and cancelled on pause. Notes added elsewhere arrive
 * as ids through onActivityResult and are fetched through the shared LeadWorkflowFragment on the
 * next onResume, where notes the controller holds are put at the top of the list.
 */
package app.listing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.InfiniteScrollListener;
import app.common.RequestManager;
import app.lead.LeadApi;
import app.lead.LeadNote;
import app.lead.LeadNoteAdapter;
import app.listing.upload.LeadWorkflowFragment;
import app.listing.upload.LeadNoteFetchErrorListener;
import app.listing.upload.LeadNoteFetchListener;

public class NoteListFragment extends Fragment implements InfiniteScrollListener.LoadMoreListener, LeadWorkflowFragment.NoteListCallback {
    /**
     * Host activity if it implements ErrorHandler.ErrorListener, else null; cleared on pause.
     */
    public ErrorHandler.ErrorListener actionListener;
    public LeadWorkflowFragment controller;

    /**
     * Session credentials used for page loads; single-note fetches in onResume use the
     * controller's own leadApi instead.
     */
    public LeadApi lead;
    /**
     * Kept as the argument string and parsed for each request, so it must be a decimal integer or
     * parsing throws NumberFormatException.
     */
    public String leadId;

    public ArrayList<LeadNote> notes;
    public LeadNoteAdapter adapter;
    public EmptyRecyclerView noteList;
    public ProgressBar contentProgress, backgroundProgress;
    public Button refreshButton;
    public SwipeRefreshLayout swipeRefresh;

    public InfiniteScrollListener scrollListener;

    /**
     * currentState is set to 1 whenever a page load starts, and onResume treats 2 or 3 as needing
     * no load. nextPage is the page the next onLoadMore requests; currentPage is the last page
     * counted as loaded.
     */
    public int currentState, nextPage, currentPage;

    /**
     * Snapshot from buildState, taken from the instance bundle in onCreate or in onDestroyView,
     * held until the next onActivityCreated applies and clears it.
     */
    public Bundle savedState = null;
    /**
     * Set by onSaveInstanceState, so the following onDestroyView keeps no in-memory copy of state
     * already written to the bundle.
     */
    public boolean keepSavedState;
    /**
     * Note ids reported by the add screen, stored with the id as both key and value and fetched on
     * the next onResume.
     */
    public SparseIntArray pendingNoteIds = new SparseIntArray();

    public JSONArray jsonNotes = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = LeadWorkflowFragment.obtain(getFragmentManager(), "WF_LeadManage_NoteList");

        Bundle arguments = getArguments();
        leadId = arguments.getString("leadId");

        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle("saved_bundle");
        }

        // Lives as long as the fragment rather than the view, so its enabled flag carries over
        // when the view is rebuilt; onViewCreated attaches the current layout manager.
        scrollListener = new InfiniteScrollListener(this, null);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        backgroundProgress = (ProgressBar) view.findViewById(R.id.background_progressbar);
        contentProgress    = (ProgressBar) view.findViewById(R.id.content_progressbar);
        refreshButton      =    (Button) view.findViewById(R.id.refresh_button);
        noteList           = (EmptyRecyclerView) view.findViewById(R.id.content_list);
        noteList.setHasFixedSize(true);

        TextView empty     = (TextView) view.findViewById(R.id.content_empty);
        empty.setText(getString(R.string.lead_no_notes));
        noteList.setEmptyView(empty);
        noteList.setNestedScrollingEnabled(true);

        // Relies on the layout to give the RecyclerView a LinearLayoutManager; the divider takes
        // its orientation from it.
        LinearLayoutManager layoutManager = (LinearLayoutManager) noteList.getLayoutManager();

        noteList.addItemDecoration(new DividerItemDecoration(
                noteList.getContext(), layoutManager.getOrientation()
        ));

        scrollListener.layoutManager = layoutManager;
        noteList.addOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.surface)
        );
        // A swipe starts its own spinner, so it goes straight to resetAndReload; the menu path
        // sets the spinner first.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                resetAndReload();
            }
        });
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The session supplies both the API credentials and the accountType handed to the adapter.
        Map<String, String> userData = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        lead = new LeadApi();
        lead.userId = userData.get("userId");
        lead.authToken = userData.get("authToken");
        // Tagging requests with this fragment lets onPause and resetAndReload cancel them with
        // cancelRequests(this).
        lead.requestTag = this;

        if (savedState != null) {
            notes = savedState.getParcelableArrayList("noteList");
            currentState = savedState.getInt("currentState");
            currentPage = savedState.getInt("currentPage");
            // For example, a restored currentPage of 3 makes the next load request page 4.
            nextPage = currentPage + 1;
            scrollListener.enabled = savedState.getBoolean("moreDataToFetch");
            // Dropped once applied, so onDestroyView decides afresh what to keep.
            savedState = null;
        } else {
            notes = new ArrayList<>();
            // A fresh list starts in the loading state at page 0, so the first onLoadMore requests
            // page 1.
            currentState = 1;
            currentPage = 0;
            nextPage = 1;
        }

        adapter = new LeadNoteAdapter(getActivity(), notes, userData.get("accountType"));
        noteList.setAdapter(adapter);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // If onSaveInstanceState already ran, the state is in the bundle and nothing is kept here.
        // Otherwise a snapshot is kept for the next onActivityCreated to restore the same notes
        // and page.
        savedState = keepSavedState ? null : buildState();
        // Reset so each onDestroyView sees only a save made since the previous one.
        keepSavedState = false;
    }

    @Override public void onResume() {
        super.onResume();

        try {
            actionListener = (ErrorHandler.ErrorListener) getActivity();
        } catch (ClassCastException e) {
            actionListener = null;
        }

        // States 2 and 3 only hide the loaders. Any other state, including a load cancelled by
        // onPause while still at 1, requests the page at nextPage again.
        if (currentState == 2 || currentState == 3) {
            hideLoaders();
        } else {
            if (notes.size() > 0) {
                hideLoaders();
            } else {
                // With no notes yet, the empty view is hidden so "no notes" does not show while
                // the first page loads.
                noteList.getEmptyView().setVisibility(View.GONE);
            }
            onLoadMore();
        }

        controller.noteListCallback = this;
        // Fetch the notes reported back through onActivityResult
        if (pendingNoteIds.size() > 0) {
            // Each queued id becomes a GET with lead_id and id whose listeners are bound to the
            // controller, setting its pendingState to 4. With either credential missing or empty
            // no request is sent, and the clear below drops the id all the same.
            for (int i = 0; i < pendingNoteIds.size(); i++) {
                LeadWorkflowFragment fragment = controller;
                int parsedLeadId = Integer.parseInt(leadId);
                int noteId = pendingNoteIds.valueAt(i);
                fragment.pendingState = 4;
                LeadApi api = fragment.leadApi;
                LeadNoteFetchListener fetchListener = new LeadNoteFetchListener(fragment);
                LeadNoteFetchErrorListener errorListener = new LeadNoteFetchErrorListener(fragment);
                if (api.userId != null && !api.userId.equals("")) {
                    if (api.authToken != null && !api.authToken.equals("")) {
                        String url = Uri.parse("https://api.listings.example/lead/notes").buildUpon()
                                .appendQueryParameter("lead_id", Integer.toString(parsedLeadId))
                                .appendQueryParameter("id", Integer.toString(noteId)).build().toString();
                        AuthorizedJsonRequest request = new AuthorizedJsonRequest(
                                Request.Method.GET, url, null, fetchListener, errorListener
                        );
                        request.userId = api.userId;
                        request.authToken = api.authToken;
                        request.setTag(api.requestTag);
                        RequestManager.getInstance().add(request);
                    }
                }
            }
            pendingNoteIds.clear();
        }

        List<LeadNote> newNotes = controller.notes;
        if (newNotes.size() > 0) {
            // Each note is inserted at index 0, so the last one in notes ends up on top: [A, B]
            // gives B, A, ….
            for (LeadNote note : newNotes) {
                notes.add(0, note);
                adapter.notifyDataSetChanged();
            }
            // Emptied so the same notes are not inserted again on the next pass through onResume.
            controller.notes.clear();
        }
    }

    @Override public void onPause() {
        super.onPause();

        // Cancels the requests tagged with this fragment, the tag every page load from onLoadMore
        // carries. For example, with page 2 loaded and page 3 in flight, nextPage is 4 before the
        // reset below and 3 after it.
        RequestManager.getInstance().cancelAll(this);
        // A cancelled or unsent page is asked for again: the next page follows the last one loaded.
        nextPage = currentPage + 1;
        actionListener = null;

        if (getActivity() != null && getActivity().isFinishing()) {
            // On a finishing activity the controller fragment is removed in its own transaction.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(controller);
            transaction.commit();
        }
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // Prefers the snapshot already held in savedState and builds one from the live fields only
        // when none is held.
        savedInstanceState.putBundle(
                "saved_bundle",
                savedState == null
                ? buildState()
                : savedState
        );
        // Tells the next onDestroyView that the state is already saved.
        keepSavedState = true;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_refresh) {
            return false;
        }

        // Starts the spinner by hand because this path, unlike a swipe, does not start it.
        swipeRefresh.setRefreshing(true);
        resetAndReload();
        return true;
    }

    /**
     * Outstanding loads are cancelled first, so a late page response is not delivered into the
     * emptied list. The list is then cleared, with the adapter notified only if it had items, the
     * scroll listener is reset, and page 1 is requested with the empty view hidden meanwhile.
     */
    public final void resetAndReload() {
        RequestManager.getInstance().cancelAll(this);
        refreshButton.setEnabled(false);
        refreshButton.setVisibility(View.GONE);
        if (notes.size() > 0) {
            notes.clear();
            adapter.notifyDataSetChanged();
        }
        scrollListener.reset();
        currentPage = 0;
        nextPage = 1;
        noteList.getEmptyView().setVisibility(View.GONE);
        onLoadMore();
    }

    /**
     * Keys match those read in onActivityCreated; nextPage is left out because it is rederived as
     * currentPage + 1.
     */
    public final Bundle buildState() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("noteList", notes);
        bundle.putInt("currentState", currentState);
        bundle.putInt("currentPage", currentPage);
        bundle.putBoolean("moreDataToFetch", scrollListener.enabled);
        return bundle;
    }

    /**
     * Touches each bar only if it is visible and never shows one.
     */
    public final void hideLoaders() {
        if (contentProgress.getVisibility() == View.VISIBLE) {
            contentProgress.setVisibility(View.GONE);
        }
        if (backgroundProgress.getVisibility() == View.VISIBLE) {
            backgroundProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Marks loading, turns off the scroll trigger, and requests nextPage while advancing it at
     * once: with nextPage 1, page 1 is requested and nextPage becomes 2. Responses go to
     * NotesResponseListener and NotesFailureListener, both given this fragment.
     */
    @Override public void onLoadMore() {
        currentState = 1;
        scrollListener.enabled = false;

        LeadApi api = lead;
        int parsedLeadId = Integer.valueOf(leadId);
        int page = nextPage++;
        NotesResponseListener responseListener = new NotesResponseListener(this);
        NotesFailureListener failureListener = new NotesFailureListener(this);
        // With either credential absent or empty nothing is sent, yet nextPage has already
        // advanced and currentState stays 1.
        if (api.userId != null && !api.userId.equals("")) {
            if (api.authToken != null && !api.authToken.equals("")) {
                String url = Uri.parse("https://api.listings.example/lead/notes").buildUpon()
                        .appendQueryParameter("lead_id", Integer.toString(parsedLeadId))
                        .appendQueryParameter("page", Integer.toString(page)).build().toString();
                AuthorizedJsonRequest request = new AuthorizedJsonRequest(
                        Request.Method.GET, url, null, responseListener, failureListener
                );
                request.userId = api.userId;
                request.authToken = api.authToken;
                request.setTag(api.requestTag);
                RequestManager.getInstance().add(request);
            }
        }

        // The background bar is shown only over existing notes; an empty list gets no bar from
        // this method.
        if (notes.size() > 0) {
            backgroundProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts at the top, the same placement onResume gives notes taken from the controller.
     */
    public void addNote(LeadNote note) {
        notes.add(0, note);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only request code 4 with RESULT_OK is handled, and every other code or result is ignored. A
     * result without a noteId extra queues id 0, which the next onResume still fetches.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // Keyed by note id, so a repeated id is queued once. The fetch happens on the next
                // pass through onResume, not here.
                pendingNoteIds.append(
                        data.getIntExtra("noteId", 0), data.getIntExtra("noteId", 0)
                );
                break;

            default:
                break;
        }
    }

    public void onError(com.android.volley.VolleyError error) {}

    public void handleFailure(int statusCode, String message) {}
}

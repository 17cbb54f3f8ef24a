/*
 * Pages a client's notes into a RecyclerView and puts notes added elsewhere at the top. onLoadMore
 * asks for page currentPage + 1 with this fragment's own api, and those requests are tagged with
 * this fragment. Single notes are fetched with the workflow's api and come back through addNote,
 * or through workflow.pendingNotes after a pause. The notes, state, page and scroll flag are saved
 * to the instance state and restored in onActivityCreated. onResume uses state to decide whether
 * to load. Errors from single-note fetches go to the activity when it is an
 * ErrorHandler.ErrorListener.
 */
package app.listing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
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
import com.android.volley.VolleyError;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.InfiniteScrollListener;
import app.common.RequestManager;
import app.lead.LeadNote;
import app.lead.LeadNoteAdapter;
import app.listing.upload.ClientNoteFetchErrorListener;
import app.listing.upload.ClientWorkflowFragment;
import app.listing.upload.ClientNoteFetchListener;
import app.model.client.ClientActionApi;

/**
 * Paged note list for one client (tab 1 of the client screen). A note added by ClientNoteAddFragment
 * comes back as its id through onActivityResult and is fetched through the shared workflow, which
 * keeps the note while this fragment is paused.
 */
public class ClientNoteListFragment extends Fragment
        implements InfiniteScrollListener.LoadMoreListener, ClientWorkflowFragment.NoteListCallback {

    /** Notes list of a client, beside /client/note-action on the same host. */
    public static final String NOTES_URL = "https://api.realty-app.example/client/notes";

    /** Host that shows server and network errors; set while resumed. */
    public ErrorHandler.ErrorListener callback;
    /**
     * Kept under "WF_ClientManage_NoteList"; its api, its requestState of 4 and its pendingNotes
     * serve only single-note fetches.
     */
    public ClientWorkflowFragment workflow;
    /**
     * Paging credentials built in onActivityCreated from the session data.
     */
    public ClientActionApi api;

    /** Decimal id of the client, from the "clientId" argument. */
    public String clientId;

    /**
     * The adapter is built on this list and notified after each change; resetAndReload clears it
     * in place instead of replacing it.
     */
    public ArrayList<LeadNote> notes;
    public JSONArray notesJson = null;
    public LeadNoteAdapter adapter;
    public EmptyRecyclerView noteList;
    public ProgressBar contentProgress, backgroundProgress;
    public Button retryButton;
    public SwipeRefreshLayout refreshLayout;
    public InfiniteScrollListener scrollListener;

    /** 1 loading, 2 loaded, 3 server error, 4 unreadable response. */
    public int state;
    /** Last page loaded; the next request asks for currentPage + 1. */
    public int currentPage;

    /**
     * Note ids from onActivityResult waiting for onResume. Each id is its own key, so an id
     * reported twice is fetched once.
     */
    public SparseIntArray pendingNoteIds = new SparseIntArray();

    /**
     * Static, but it touches the fragment's views, so it only works after onViewCreated.
     */
    public static void finishLoading(ClientNoteListFragment fragment) {
        fragment.contentProgress.setVisibility(View.GONE);
        fragment.backgroundProgress.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        workflow = ClientWorkflowFragment.getOrAddFragment(getFragmentManager(), "WF_ClientManage_NoteList");
        clientId = getArguments().getString("clientId");

        // Created here so it lasts longer than the view; its layoutManager is set in
        // onViewCreated.
        scrollListener = new InfiniteScrollListener(this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        backgroundProgress = (ProgressBar) view.findViewById(R.id.background_progressbar);
        contentProgress = (ProgressBar) view.findViewById(R.id.content_progressbar);
        retryButton = (Button) view.findViewById(R.id.refresh_button);
        noteList = (EmptyRecyclerView) view.findViewById(R.id.content_list);
        noteList.setHasFixedSize(true);

        TextView empty = (TextView) view.findViewById(R.id.content_empty);
        empty.setText(getString(R.string.lead_no_notes));
        noteList.setEmptyView(empty);
        noteList.setNestedScrollingEnabled(true);

        // The cast expects the layout to give the list a LinearLayoutManager, whose orientation is
        // then used for the dividers.
        LinearLayoutManager layoutManager = (LinearLayoutManager) noteList.getLayoutManager();
        noteList.addItemDecoration(new DividerItemDecoration(
                noteList.getContext(), layoutManager.getOrientation()));
        scrollListener.layoutManager = layoutManager;
        noteList.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.surface));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndReload();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Map<String, String> userData = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        api = new ClientActionApi();
        api.username = userData.get("userId");
        api.password = userData.get("authToken");
        // Requests are tagged with this fragment, so onPause and resetAndReload cancel them.
        api.requestTag = this;

        // A saved list comes first. Otherwise a notes list that already exists, as when only the
        // view was recreated, is kept with its state. Only a fresh fragment starts at state 1 and
        // page 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("noteList")) {
            notes = savedInstanceState.getParcelableArrayList("noteList");
            state = savedInstanceState.getInt("currentState");
            currentPage = savedInstanceState.getInt("currentPage");
            scrollListener.enabled = savedInstanceState.getBoolean("moreDataToFetch");
        } else if (notes == null) {
            notes = new ArrayList<>();
            state = 1;
            currentPage = 0;
        }

        // The adapter is rebuilt on each onActivityCreated around the current notes list.
        adapter = new LeadNoteAdapter(getActivity(), notes, userData.get("accountType"));
        noteList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            callback = (ErrorHandler.ErrorListener) getActivity();
        } catch (ClassCastException e) {
            callback = null;
        }

        // States 2 and 3 need no load; any other state loads the next page.
        if (state == 2 || state == 3) {
            finishLoading(this);
        } else {
            // With notes on screen both bars are hidden and onLoadMore shows only the background
            // bar; with none, the empty view is hidden while the first page loads.
            if (notes.size() > 0) {
                finishLoading(this);
            } else {
                noteList.getEmptyView().setVisibility(View.GONE);
            }
            onLoadMore();
        }

        workflow.noteListCallback = this;
        // Fetch the notes reported back through onActivityResult
        for (int i = 0; i < pendingNoteIds.size(); i++) {
            fetchNote(pendingNoteIds.valueAt(i));
        }
        pendingNoteIds.clear();

        // Notes that arrived while this fragment was paused go on top.
        if (workflow.pendingNotes.size() > 0) {
            for (LeadNote note : workflow.pendingNotes) {
                addNote(note);
            }
            workflow.pendingNotes.clear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels every request tagged with this fragment, so a page in flight is dropped while
        // state stays 1, and onResume then asks for that page again.
        RequestManager.getInstance().cancelAll(this);
        callback = null;
        workflow.noteListCallback = null;

        // The workflow only outlives this fragment while the activity keeps running.
        if (getActivity() != null && getActivity().isFinishing()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(workflow);
            transaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (notes != null) {
            outState.putParcelableArrayList("noteList", notes);
            outState.putInt("currentState", state);
            outState.putInt("currentPage", currentPage);
            outState.putBoolean("moreDataToFetch", scrollListener.enabled);
        }
    }

    /** Starts paging again from page 1. */
    public final void resetAndReload() {
        // The pending page is cancelled first so its reply cannot arrive after the list has been
        // cleared.
        RequestManager.getInstance().cancelAll(this);
        retryButton.setEnabled(false);
        retryButton.setVisibility(View.GONE);
        if (notes.size() > 0) {
            notes.clear();
            adapter.notifyDataSetChanged();
        }
        scrollListener.reset();
        currentPage = 0;
        noteList.getEmptyView().setVisibility(View.GONE);
        onLoadMore();
    }

    @Override
    public void onLoadMore() {
        state = 1;
        // Turned off so scrolling cannot start a second load while this page is pending.
        scrollListener.enabled = false;

        ClientNotesResponseListener responseListener = new ClientNotesResponseListener(this);
        ClientNotesErrorListener errorListener = new ClientNotesErrorListener(this);
        // Example: after page 2 has loaded, currentPage is 2 and this asks for page=3. Without
        // credentials nothing is sent, so state stays 1 with scrolling off.
        sendNotesRequest(api, "page", currentPage + 1, responseListener, errorListener);

        // The background bar is shown only when notes are already on screen.
        if (notes.size() > 0) {
            backgroundProgress.setVisibility(View.VISIBLE);
        }
    }

    /** Fetches one note by id through the workflow; the result comes back in addNote. */
    public final void fetchNote(int noteId) {
        ClientActionApi workflowApi = workflow.api;
        // requestState 4 marks the fetch as pending on the workflow, and both listeners are bound
        // to the workflow rather than to this fragment.
        workflow.requestState = 4;
        ClientNoteFetchListener responseListener = new ClientNoteFetchListener(workflow);
        ClientNoteFetchErrorListener errorListener = new ClientNoteFetchErrorListener(workflow);
        sendNotesRequest(workflowApi, "id", noteId, responseListener, errorListener);
    }

    /**
     * GETs the client's notes with one more parameter (a page, or one note's id), signed with the
     * api's credentials; nothing is sent without them.
     */
    private void sendNotesRequest(ClientActionApi credentials, String name, int value,
            com.android.volley.Response.Listener responseListener, com.android.volley.Response.ErrorListener errorListener) {
        // Returns without calling either listener, so the caller receives no reply at all.
        if (credentials.username == null || credentials.username.equals("")
                || credentials.password == null || credentials.password.equals("")) {
            return;
        }
        // Example: clientId "42", name "page" and value 3 give the query client_id=42&page=3.
        String url = Uri.parse(NOTES_URL).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter(name, Integer.toString(value))
                .build().toString();
        AuthorizedJsonRequest request = new AuthorizedJsonRequest(
                Request.Method.GET, url, null, responseListener, errorListener);
        request.userId = credentials.username;
        request.authToken = credentials.password;
        request.setTag(credentials.requestTag);
        RequestManager.getInstance().add(request);
    }

    public void addNote(LeadNote note) {
        // Index 0 puts the newest note first, and the whole list is redrawn.
        notes.add(0, note);
        adapter.notifyDataSetChanged();
    }

    /** Server error while fetching an added note. */
    public void handleEvent(int errorCode, String errorMessage) {
        // Dropped while paused, because callback is null then.
        if (callback != null) {
            callback.onServerError(errorCode, errorMessage);
        }
    }

    /** Network error while fetching an added note. */
    public void handleError(VolleyError error) {
        if (callback != null) {
            callback.onNetworkError(error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 7: ClientNoteAddFragment saved a note; it is fetched on the next onResume.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            // A missing extra gives 0, which is still queued and fetched as id 0.
            int noteId = data.getIntExtra("noteId", 0);
            pendingNoteIds.append(noteId, noteId);
        }
    }
}

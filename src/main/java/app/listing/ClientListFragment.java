/*
 * Shows a paged, filterable list of clients, loading one page at a time as the user scrolls, pulls
 * to refresh or taps retry. onLoadMore() builds each request from the fragment arguments and the
 * credentials in requestParams. ClientsResponseListener and ClientListErrorListener write the
 * answer back into this fragment's public fields: clients, clientIndexById, currentState,
 * currentPage and paginator.enabled. currentPage counts pages loaded and nextPage is the page to
 * ask for next; onPause(), restore and reloadClients() derive one from the other. Requests are
 * tagged with the fragment so pausing or reloading cancels those in flight, and clientIndexById
 * lets results from the client manage screen edit or drop a row in place.
 */
package app.listing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.welvozo.android.ClientManageActivity;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import app.common.AuthorizedJsonRequest;
import app.common.InfiniteScrollListener;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.common.ErrorHandler.ErrorListener;
import app.model.client.ClientActionApi;
import app.model.client.ClientAdapter;
import app.model.client.ClientModel;
import app.util.BundleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ClientListFragment extends Fragment implements InfiniteScrollListener.LoadMoreListener {

    // 1 fetching, 2 loaded, 3 error reported by the server, 4 failed
    public int currentState;
    /**
     * Rows shown by the adapter in server order, each page appended after the last; saved and
     * restored as a parcelable list across recreation.
     */
    public ArrayList<ClientModel> clients;
    /**
     * The last page's raw client array as set by ClientsResponseListener; its rows are also copied
     * into clients as models.
     */
    public JSONArray clientsJson = null;
    /**
     * currentPage is the number of pages loaded (0 before any) and nextPage the page the next
     * onLoadMore() asks for. statusFilter is the "status" argument, default 0; a value of -1 keeps
     * edited clients in place instead of removing them in onActivityResult().
     */
    public int nextPage, currentPage, statusFilter;
    public EmptyRecyclerView clientList;
    public ProgressBar contentProgress;
    public ProgressBar backgroundProgress;
    public Button refreshButton;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * The host activity when it implements ErrorListener; set in onResume() and cleared in
     * onPause().
     */
    public ErrorListener listener;
    public ClientAdapter adapter;
    /**
     * Scroll listener built with this fragment as its LoadMoreListener; onLoadMore() turns its
     * enabled flag off and ClientsResponseListener turns it back on only when the server reports a
     * next page.
     */
    public InfiniteScrollListener paginator;
    /**
     * Holds the current userId and auth token plus the tag every fetch carries; built in
     * onActivityCreated(), and its password is refreshed by authTokenReceiver.
     */
    public ClientActionApi requestParams;
    public Map<String, String> authInfo;
    /**
     * Maps a client id, as a string, to its position in clients, so onActivityResult() can find
     * the row the manage screen returned without scanning the list.
     */
    public Map<String, Integer> clientIndexById;

    /**
     * Keeps requestParams.password current when a new auth token is broadcast; requests already
     * queued keep the token they were built with, and only the next onLoadMore() uses the new one.
     */
    public final BroadcastReceiver authTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN":
                        authInfo = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
                        requestParams.password = authInfo.get("authToken");
                        break;
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_content_list, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            statusFilter = getArguments().getInt("status", 0);
        } else {
            statusFilter = 0;
        }
        // Needed so onCreateOptionsMenu() is called and adds the refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                // The spinner is started by hand because this reload does not come from a swipe;
                // the response or error listener stops it.
                swipeRefresh.setRefreshing(true);
                reloadClients();
                return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Initialize views
        // Loading/error indicators
        backgroundProgress = (ProgressBar) view.findViewById(R.id.background_progressbar);
        contentProgress = (ProgressBar) view.findViewById(R.id.content_progressbar);
        refreshButton = (Button) view.findViewById(R.id.refresh_button);
        // Client list
        clientList = (EmptyRecyclerView)view.findViewById(R.id.content_list);
        clientList.setHasFixedSize(true);
        TextView emptyView = (TextView) view.findViewById(R.id.content_empty);
        emptyView.setText(getString(R.string.client_no_clients_found));
        // Registers the no-clients text as the list's empty view, which reloadClients() and
        // onResume() hide while a first page is still loading.
        clientList.setEmptyView(emptyView);
        clientList.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = (LinearLayoutManager) clientList.getLayoutManager();
        clientList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(clientList.getContext(), layoutManager.getOrientation()));
        // onActivityCreated(Bundle) below reads paginator and clientList, so this view setup must run before it.
        paginator = new InfiniteScrollListener(this, layoutManager);
        clientList.addOnScrollListener(paginator);
        // Pull to refresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe starts a full reload from page 1, not a fetch of the next page.
                reloadClients();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Session data supplies the userId and authToken; if either is null or empty, onLoadMore()
        // sends nothing.
        authInfo = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        ClientActionApi requestParams = new ClientActionApi();
        requestParams.username = authInfo.get("userId");
        requestParams.password = authInfo.get("authToken");
        // Tagging with this fragment lets cancelAll(this) in onPause() and reloadClients() reach
        // every fetch.
        requestParams.requestTag = this;
        this.requestParams = requestParams;

        // The index is not saved in onSaveInstanceState(), so it is rebuilt from the restored list.
        clientIndexById = new HashMap<>();
        // On recreation the list, state, page count and paginator flag come from the Bundle, and
        // nextPage is derived: with 3 pages loaded, the next fetch asks for page 4.
        if (savedInstanceState != null) {
            clients = savedInstanceState.getParcelableArrayList("clientList");
            if (clients == null) {
                clients = new ArrayList<>();
            } else {
                // Populate indices for index updates later
                for (int i = 0; i < clients.size(); i++) {
                    // Same key form that onActivityResult() looks up: the id as a decimal string.
                    clientIndexById.put(Integer.toString(clients.get(i).id), i);
                }
            }
            // A restored state of 1 makes onResume() fetch again, because the request in flight
            // was cancelled at pause.
            currentState = savedInstanceState.getInt("currentState");
            currentPage = savedInstanceState.getInt("currentPage");
            nextPage = currentPage + 1;
            paginator.enabled = savedInstanceState.getBoolean("moreDataToFetch");
        } else {
            clients = new ArrayList<>();
            // State 1 on a fresh start makes onResume() fetch page 1.
            currentState = 1;
            currentPage = 0; // Not intuitive, but when starting, page is always 1
            nextPage = 1;
        }
        // The adapter gets clients, which later code changes in place before calling
        // notifyDataSetChanged().
        adapter = new ClientAdapter(getActivity(), clients);
        clientList.setAdapter(adapter);
        // Read once here and passed to the manage screen with every click.
        final int currentTab = getArguments() != null ? getArguments().getInt("currentTab", 0) : 0;
        RecyclerItemClickSupport.obtain(clientList)
                .itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {

                // position indexes clients directly, so the rows and the list must stay in the
                // same order.
                ClientModel chosenClient = clients.get(position);
                Intent intent = new Intent(getActivity(),
                        ClientManageActivity.class);
                intent.putExtra("clientId", Integer.toString(chosenClient.id));
                intent.putExtra("currentTab", currentTab);
                // Request code 6 is the one matched in onActivityResult(int, int, Intent).
                startActivityForResult(intent, 6);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nextPage is not saved, because onActivityCreated() derives it from currentPage.
        outState.putParcelableArrayList("clientList", clients);
        outState.putInt("currentState", currentState);
        outState.putInt("currentPage", currentPage);
        outState.putBoolean("moreDataToFetch", paginator.enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // An activity that does not implement ErrorListener leaves listener unset.
            listener = (ErrorListener) getActivity();
        } catch (ClassCastException e) {
            // host does not report errors
        }
        // onPause() cancels requests, so a fetch still in state 1 at pause is issued again here. States
        // 2 and 3 only need the indicators hidden, and state 4 offers retry.
        if (currentState == 2 || currentState == 3) {
            hideProgress();
        } else if (currentState == 4) {
            hideProgress();
            // A failed load hides the no-clients text so that only the retry button shows.
            clientList.getEmptyView().setVisibility(View.GONE);
            showRefreshButton();
        } else {
            // With rows already shown, contentProgress is hidden and onLoadMore() shows
            // backgroundProgress instead; with none, the empty text is hidden while the first page
            // loads.
            if (clients.size() > 0) {
                hideProgress();
            } else {
                clientList.getEmptyView().setVisibility(View.GONE);
            }
            // Fetch the next page
            onLoadMore();
        }
        // Registered here and unregistered in onPause(), so token updates are only received while
        // resumed.
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authTokenReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled requests never answer, so currentState stays 1 and onResume() fetches again.
        RequestManager.getInstance().cancelAll(this);
        // A cancelled or unsent page is asked for again: the next page follows the last one loaded.
        nextPage = currentPage + 1;
        if (getActivity() != null) {
            try {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authTokenReceiver);
            } catch (Exception e) {
                // Failed to unregister, odd :/
            }
        }
        // Cleared so no host callback is held while paused; onResume() sets it again.
        listener = null;
    }

    @Override
    public void onLoadMore() {
        // State 1 is set before any check, so a fetch that is never sent still counts as pending
        // and is retried by the next onResume() after a pause.
        currentState = 1;
        // Cleared so the paginator stays off while this page is outstanding;
        // ClientsResponseListener sets it again from next_page.
        paginator.enabled = false;

        Bundle arguments = getArguments();
        // Post-increment: with nextPage at 1, this request asks for page 1 and leaves nextPage at
        // 2; onPause() resets it if no answer arrived.
        int page = nextPage++;
        ClientsResponseListener clientListener = new ClientsResponseListener(this);
        ClientListErrorListener clientErrorListener = new ClientListErrorListener(this);
        String userId = requestParams.username;
        // With no userId or no token, nothing is sent and no listener runs, so the state stays 1
        // until a later onLoadMore().
        if (userId != null && !userId.equals("")) {
            String authToken = requestParams.password;
            if (authToken != null && !authToken.equals("")) {
                Uri.Builder builder = Uri.parse("https://api.clientportal.example/clients").buildUpon()
                        .appendQueryParameter("page", Integer.toString(page));
                // Without arguments only status=0 is sent. With them, status and gi are always
                // sent (defaults 0 and -1) and every other filter only when it is set.
                if (arguments != null) {
                    builder.appendQueryParameter("status", Integer.toString(arguments.getInt("status", 0)));
                    builder.appendQueryParameter("gi", Integer.toString(arguments.getInt("glassIgloo", -1)));
                    // gi_login is added only when glassIglooLogin holds a value other than the -1
                    // default.
                    if (arguments.getInt("glassIglooLogin", -1) != -1) {
                        BundleUtils.appendIntParam(arguments, "glassIglooLogin", builder, "gi_login");
                    }
                    // An empty string counts as unset, so an empty search term or date adds no
                    // parameter.
                    if (!arguments.getString("searchTerm", "").equals("")) {
                        builder.appendQueryParameter("search_term", arguments.getString("searchTerm"));
                    }
                    if (!arguments.getString("startDate", "").equals("")) {
                        builder.appendQueryParameter("start_date", arguments.getString("startDate"));
                    }
                    if (!arguments.getString("endDate", "").equals("")) {
                        builder.appendQueryParameter("end_date", arguments.getString("endDate"));
                    }
                    if (!arguments.getString("activityStartDate", "").equals("")) {
                        builder.appendQueryParameter("activity_start_date", arguments.getString("activityStartDate"));
                    }
                    if (!arguments.getString("activityEndDate", "").equals("")) {
                        builder.appendQueryParameter("activity_end_date", arguments.getString("activityEndDate"));
                    }
                } else {
                    builder.appendQueryParameter("status", Integer.toString(0));
                }
                String url = builder.build().toString();
                AuthorizedJsonRequest fetchRequest =
                        new AuthorizedJsonRequest(Request.Method.GET, url, null, clientListener, clientErrorListener);
                // Credentials are copied onto the request now, so a token change after this point
                // does not alter it.
                fetchRequest.userId = requestParams.username;
                fetchRequest.authToken = requestParams.password;
                fetchRequest.setTag(requestParams.requestTag);
                RequestManager.getInstance().add(fetchRequest);
            }
        }
        // When rows are already showing, the background indicator marks the page being appended;
        // hideProgress() clears it when the answer arrives.
        if (clients.size() > 0)
            backgroundProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts RESULT_OK and custom codes above RESULT_FIRST_USER, but only 121 to 124 change
        // the list; any other code returns at the default case.
        if (resultCode == Activity.RESULT_OK || resultCode > Activity.RESULT_FIRST_USER) {
            if (data != null && clientList.getAdapter() != null) {
                switch(requestCode) {
                    case 6:
                        String clientId = data.getStringExtra("clientId");
                        // A client that is not in the index, such as one not loaded in this list,
                        // is ignored.
                        Integer modifiedClientPosition = clientIndexById.get(clientId);
                        if (modifiedClientPosition != null) {
                            switch (resultCode) {
                                // 121 replaces the row with the client sent back; without a client
                                // nothing changes and the adapter is not notified.
                                case 121:
                                    ClientModel client = data.getParcelableExtra("client");
                                    if (client != null)
                                        clients.set(modifiedClientPosition, client);
                                    else
                                        return;
                                    break;
                                case 122:
                                case 123:
                                case 124:
                                    // 124 always removes the row; 122 and 123 remove it too unless
                                    // statusFilter is -1, in which case the row is replaced as in
                                    // 121.
                                    if (resultCode == 124 || (statusFilter != -1)) {
                                        clients.remove((int) modifiedClientPosition);
                                        clientIndexById.remove(clientId);
                                        // Removal shifts later rows up by one, so their index
                                        // entries are rewritten from the removed position on:
                                        // removing position 1 of [A, B, C] moves C from 2 to 1.
                                        for (int i = modifiedClientPosition; i < clients.size(); i++) {
                                            clientIndexById.put(Integer.toString(clients.get(i).id), i);
                                        }
                                    } else {
                                        client = data.getParcelableExtra("client");
                                        if (client != null)
                                            clients.set(modifiedClientPosition, client);
                                        else
                                            return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            // Reached only after a replacement or a removal.
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        }
    }

    /* Operations */

    public final void reloadClients() {
        // Stops any outstanding page so its answer is not appended to the list cleared below.
        RequestManager.getInstance().cancelAll(this);
        // The refresh button stays hidden during the reload; a failure shows it again through
        // showRefreshButton().
        refreshButton.setEnabled(false);
        refreshButton.setVisibility(View.GONE);
        // The list and the index are cleared together so the index never points past the end of
        // clients.
        if (clients.size() > 0) {
            clients.clear();
            clientIndexById.clear();
            adapter.notifyDataSetChanged();
        }
        // The paginator is reset along with the page counters so loading restarts at page 1.
        paginator.reset();
        nextPage = 1;
        currentPage = 0;
        // Hides the no-clients text while the first page loads.
        clientList.getEmptyView().setVisibility(View.GONE);
        onLoadMore();
    }

    /* Helpers */

    public final void hideProgress() {
        // Hide any of the views that may be visible
        if (contentProgress.getVisibility() == View.VISIBLE)
            contentProgress.setVisibility(View.GONE);
        if (backgroundProgress.getVisibility() == View.VISIBLE)
            backgroundProgress.setVisibility(View.GONE);
    }

    /**
     * Enables and shows the retry button; each call sets a new click listener that replaces the
     * previous one.
     */
    public final void showRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshButton.setEnabled(false);
                // The spinner is started by hand because this reload does not come from a swipe.
                swipeRefresh.setRefreshing(true);
                reloadClients();
            }
        });
        refreshButton.setVisibility(View.VISIBLE);
    }

}

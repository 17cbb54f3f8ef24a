/*
 * Lists a client's saved searches page by page and opens the results screen for the one tapped.
 * onCreate reads clientId, and onViewCreated finds the views and creates scrollListener.
 * onActivityCreated, which needs that listener and resultsList, then restores or starts the list,
 * page counters and state. onResume picks what to show from state and fetches a page when none has
 * finished. onLoadMore sends the request for nextPage, and SavedSearchesSuccessListener and
 * SavedSearchesErrorListener update state, currentPage, the list and the indicators. Refresh by
 * swipe, menu or button goes through resetList, and onPause cancels in-flight requests and rewinds
 * nextPage.
 */
package app.listing;

import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.InfiniteScrollListener;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.model.client.ClientActionApi;
import app.model.client.SavedSearch;
import app.model.client.SavedSearchAdapter;

import com.android.volley.Request;
import com.welvozo.android.ListingSearchResultsActivity;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class SavedSearchesFragment extends Fragment implements InfiniteScrollListener.LoadMoreListener {
    // Child views
    public Button refreshButton;
    public SwipeRefreshLayout refreshLayout;
    public ProgressBar backgroundProgress;
    public ProgressBar contentProgress;

    public EmptyRecyclerView resultsList;
    public InfiniteScrollListener scrollListener;
    public SavedSearchAdapter adapter;

    // Data
    public ArrayList<SavedSearch> savedSearches;

    // State tracking: 1 loading, 2 loaded, 3 rejected by the server, 4 request failed
    public int state;
    /**
     * The page onLoadMore asks for next; it advances as each request is built, so it can run ahead
     * of currentPage.
     */
    public int nextPage;
    /**
     * Pages appended so far; only a successful response increments it, and its saved value
     * rebuilds nextPage after a restore.
     */
    public int currentPage;

    /**
     * Holds the last page's array, set by the success listener.
     */
    public JSONArray searchesJson = null;

    public ClientActionApi requestParams;
    /**
     * Stays null when the host does not implement ErrorListener, and is cleared again in onPause.
     */
    public ErrorHandler.ErrorListener listener;
    /**
     * Must hold a decimal integer when a page is fetched or an item tapped, since both parse it
     * with Integer.valueOf.
     */
    public String clientId;


    @Override
    public void onPause() {
        super.onPause();
        RequestManager.getInstance().cancelAll(this);
        // A cancelled or unsent page is asked for again: the next page follows the last one loaded.
        nextPage = currentPage + 1;
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The cast throws if the activity lacks the interface, leaving listener null as
            // onPause left it.
            listener = (ErrorHandler.ErrorListener) getActivity();
        } catch (ClassCastException e) {
            // Activity doesn't implement the interface, errors are not reported
        }

        // Recovering for late state restores done in the activity onResume
        switch (state) {
            // States 2 and 3 already got an answer, so only the spinners need hiding.
            case 2:
            case 3:
                hideLoadingIndicators();
                break;

            // The empty view is hidden so the "no searches" text does not sit beside the retry
            // button.
            case 4:
                hideLoadingIndicators();
                resultsList.getEmptyView().setVisibility(View.GONE);
                enableRefreshButton();
                break;

            // State 1, either new or restored while a page was loading. Rows already listed stay
            // visible while the next page loads in the background; with no rows the empty view is
            // hidden while the first page loads.
            default:
                // New, no parameters passed to arguments
                if (savedSearches.size() > 0) {
                    hideLoadingIndicators();
                } else {
                    resultsList.getEmptyView().setVisibility(View.GONE);
                }
                onLoadMore();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup request parameters
        final Map<String, String> user = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        ClientActionApi params = new ClientActionApi();
        params.username = user.get("userId");
        params.password = user.get("authToken");
        params.requestTag = this;
        requestParams = params;

        if (savedInstanceState != null) {
            // A missing list is replaced with an empty one, so later code can rely on
            // savedSearches not being null.
            savedSearches = savedInstanceState.getParcelableArrayList("savedSearchList");
            if (savedSearches == null) {
                savedSearches = new ArrayList<>();
            }

            state = savedInstanceState.getInt("currentState");
            currentPage = savedInstanceState.getInt("currentPage");
            // A saved currentPage of 2, for example, resumes at page 3, asking again for any page
            // that had not arrived.
            nextPage = currentPage + 1;

            // Restore whether more pages can be fetched
            scrollListener.enabled = savedInstanceState.getBoolean("moreDataToFetch");
        } else {
            // We retrieve the search list from the server
            savedSearches = new ArrayList<SavedSearch>();
            // State 1 sends the switch in onResume to its default branch, which fetches page 1.
            state = 1;
            currentPage = 0;
            nextPage = 1;
        }

        // The adapter shares savedSearches, so the success listener adds to that list and then
        // calls notifyDataSetChanged.
        adapter = new SavedSearchAdapter(getActivity(), savedSearches);
        resultsList.setAdapter(adapter);

        // Open the search results for the tapped saved search
        RecyclerItemClickSupport.obtain(resultsList).itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                Intent resultsIntent = new Intent();
                resultsIntent.setClass(getActivity(), ListingSearchResultsActivity.class);
                resultsIntent.putExtra("clientId", Integer.valueOf(clientId));
                // position is the adapter position, which matches the index in savedSearches.
                resultsIntent.putExtra("searchId", savedSearches.get(position).id);
                startActivity(resultsIntent);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Client whose saved searches are listed
        Bundle args = this.getArguments();
        // Without arguments clientId is the empty string.
        clientId = args != null ? args.getString("clientId"): "";

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("savedSearchList", savedSearches);
        outState.putInt("currentState", state);
        outState.putInt("currentPage", currentPage);
        // Saves the paging flag from scrollListener for the restore in onActivityCreated.
        outState.putBoolean("moreDataToFetch", scrollListener.enabled);
    }

    // Fetches the next page of saved searches
    @Override
    public void onLoadMore() {
        state = 1;

        // Paging stays off until the success listener reads next_page, so scrolling cannot ask for
        // the same page twice.
        scrollListener.enabled = false;
        ClientActionApi requestParams = this.requestParams;
        int clientId = Integer.valueOf(this.clientId);
        // Post-increment: the request asks for the current nextPage, for example 1, and nextPage
        // becomes 2.
        int page = nextPage++;
        SavedSearchesSuccessListener listener = new SavedSearchesSuccessListener(this);
        SavedSearchesErrorListener errorListener = new SavedSearchesErrorListener(this);

        // The request is only sent when both credentials are present
        String accessKey = requestParams.username;
        // Without both credentials nothing is sent, while the state, paging and page changes above
        // still stand.
        if (accessKey != null && !accessKey.equals("")) {
            String secretKey = requestParams.password;
            if (secretKey != null && !secretKey.equals("")) {
                String url = Uri.parse("https://api.realty.example/client/gi-saved-searches").buildUpon()
                        .appendQueryParameter("client_id", Integer.toString(clientId))
                        .appendQueryParameter("page", Integer.toString(page)).build().toString();

                // Method 0 is GET
                AuthorizedJsonRequest request = new AuthorizedJsonRequest(
                        Request.Method.GET, url, null, listener, errorListener
                );

                request.userId = requestParams.username;
                request.authToken = requestParams.password;
                // The fragment tag lets cancelAll(this) in onPause and resetList reach this request.
                request.setTag(requestParams.requestTag);

                // Add the prepared request to the queue
                RequestManager.getInstance().add(request);
            }
        }

        // Show background progress, not used for the initial listing load
        if (savedSearches.size() > 0) {
            backgroundProgress.setVisibility(View.VISIBLE);
        }
    }

    public final void resetList() {
        // Cancelling first keeps a late response for the old list from being appended after the
        // clear.
        RequestManager.getInstance().cancelAll(this);
        refreshButton.setEnabled(false);
        refreshButton.setVisibility(View.GONE);

        if (savedSearches.size() > 0) {
            savedSearches.clear();
            adapter.notifyDataSetChanged();
        }

        // Start again from the first page
        scrollListener.reset();
        // The counters return to a fresh start, so the onLoadMore below asks for page 1.
        currentPage = 0;
        nextPage = 1;
        // Hidden so the "no searches" text does not show while the first page reloads.
        resultsList.getEmptyView().setVisibility(View.GONE);
        onLoadMore();
    }

    public final void hideLoadingIndicators() {
        // Hide loading indicators
        if (contentProgress.getVisibility() == View.VISIBLE) {
            contentProgress.setVisibility(View.GONE);
        }
        if (backgroundProgress.getVisibility() == View.VISIBLE) {
            backgroundProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the retry button visible and active. A click disables it, shows the swipe spinner and
     * calls resetList, which hides the button again.
     */
    public final void enableRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop trying to load
                refreshButton.setEnabled(false);
                refreshLayout.setRefreshing(true);
                resetList();
            }
        });
        refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
    }

    //
    // Setup view elements
    //
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        backgroundProgress = (ProgressBar) v.findViewById(R.id.background_progressbar);
        contentProgress = (ProgressBar) v.findViewById(R.id.content_progressbar);

        refreshButton = (Button) v.findViewById(R.id.refresh_button);

        resultsList = (EmptyRecyclerView) v.findViewById(R.id.content_list);
        resultsList.setHasFixedSize(true);

        TextView emptyView = (TextView) v.findViewById(R.id.content_empty);
        emptyView.setText(getString(R.string.client_no_searches_found));
        resultsList.setEmptyView(emptyView);

        // Allow nested scrolling
        resultsList.setNestedScrollingEnabled(true);

        // Setup layout manager
        LinearLayoutManager layoutManager = (LinearLayoutManager) resultsList.getLayoutManager();

        // Item decoration
        resultsList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(resultsList.getContext(), layoutManager.getOrientation()));

        // Scroll listener for pagination
        scrollListener = new InfiniteScrollListener(this, layoutManager);
        resultsList.addOnScrollListener(scrollListener);

        // Swipe to refresh
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        // Setup refresh colors
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe shows its own spinner, so resetList is called directly, while the menu
                // item sets refreshing itself.
                resetList();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                // Refresh the current list
                refreshLayout.setRefreshing(true);
                resetList();
                return true;
            default:
                // Returning false lets other handlers process the item.
                return false;
        }
    }
}

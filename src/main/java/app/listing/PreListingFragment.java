/*
 * Shows a paged list of pre-listings in a RecyclerView, loading one page at a time through
 * authorized JSON requests as the user scrolls, and keeps rows current from local broadcasts and
 * from results of the detail screen. onCreate reads the owner scope, which picks the empty-list
 * text, the broadcast actions to listen for, and whether a workflow fragment is used.
 * onViewCreated builds the views, then onActivityCreated builds request parameters from session
 * data and restores or starts the list, so these must run in that order. The listings and
 * listingIndex fields are shared state: the index maps each listing id to its position and is
 * rebuilt whenever positions shift. onResume starts loading according to currentState and
 * registers the receiver; onPause cancels requests tagged with this fragment and rolls nextPage
 * back.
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
import androidx.viewpager.widget.ViewPager;

import app.common.AuthorizedJsonRequest;
import app.common.InfiniteScrollListener;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.common.ErrorHandler.ErrorListener;
import app.listing.prelisting.PreListing;
import app.listing.prelisting.PreListingAdapter;
import app.listing.prelisting.PreListingManager;
import app.listing.upload.PreListingFetchErrorListener;
import app.listing.upload.PreListingFetchListener;

import com.android.volley.Request;
import com.welvozo.android.PreListingViewActivity;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class PreListingFragment extends Fragment implements InfiniteScrollListener.LoadMoreListener, app.listing.upload.PreListingWorkflowFragment.ListCallback {
    private static final String ARGS_LISTING_OWNER = "listingOwner";
    private static final int INTENT_PRE_LISTING_VIEW = 2;
    private static final String SAVED_MORE_DATA_TO_FETCH = "moreDataToFetch";
    private static final String SAVED_PAGE_CURRENT = "currentPage";
    private static final String SAVED_PRE_LISTING_LIST = "listingList";
    private static final String SAVED_STATE_CURRENT = "currentState";
    public Map<String, String> userData;
    /**
     * Drives onResume: 2 and 3 only hide progress, 4 shows the refresh button, and any other
     * value, including the 1 set on a fresh start and by onLoadMore, triggers another page load.
     */
    public int currentState;
    public ErrorListener listingHost;
    public app.listing.upload.PreListingWorkflowFragment workflow;
    public SwipeRefreshLayout swipeRefresh;
    public EmptyRecyclerView recyclerView;
    public PreListingAdapter adapter;
    public InfiniteScrollListener scrollListener;
    public ProgressBar mainProgressBar;
    /**
     * Page number the next onLoadMore asks for; onLoadMore reads it, then advances it, so nextPage
     * 3 sends page=3 and leaves 4.
     */
    public int nextPage;
    public int currentPage;
    public PreListingManager requestParams;
    public ArrayList<PreListing> listings;
    /**
     * Maps listingId to its position in listings; the receiver and onActivityResult find rows only
     * through it, so it must be rebuilt after every insert or removal that shifts positions.
     */
    public Map<String, Integer> listingIndex;
    public String listingOwner;
    public ProgressBar contentProgressBar;
    public Button refreshButton;
    public JSONArray pendingListings = null;
    /**
     * Patches rows for photo and reply broadcasts, asks the workflow to load on a new-listing
     * broadcast, and refreshes the request token on an auth broadcast; broadcasts naming ids not
     * in the loaded pages are dropped.
     */
    public final BroadcastReceiver newListingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_PHOTO": {
                    String listingId = intent.getStringExtra("listing");
                    String photoFile = intent.getStringExtra("photoFile");
                    Integer position = listingIndex.get(listingId);
                    if (position == null) {
                        return;
                    }
                    listings.get(position.intValue()).photoFile = photoFile;
                    adapter.notifyDataSetChanged();
                    break;
                }
                case "com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY": {
                    String listingId = intent.getStringExtra("listing");
                    // A missing replyId reads as -1, so such a broadcast changes no counts.
                    if (intent.getIntExtra("replyId", -1) == -1) {
                        return;
                    }
                    Integer position = listingIndex.get(listingId);
                    if (position == null) {
                        return;
                    }
                    try {
                        // When the host activity does not implement ViewPagerHost the cast throws
                        // and notification clearing is skipped, but the counts below are still
                        // raised.
                        ViewPager pager = ((ViewPagerHost) getActivity()).getPager();
                        if (pager != null && pager.getCurrentItem() == 0) {
                            com.welvozo.android.AppUtils.clearNotification(getActivity(), 3);
                        }
                    } catch (ClassCastException e) {
                        // Host activity has no pager
                    }
                    // Each broadcast adds one to both the total and the new reply count of that
                    // row.
                    listings.get(position.intValue()).replyCount++;
                    listings.get(position.intValue()).replyCountNew++;
                    adapter.notifyDataSetChanged();
                    break;
                }
                case "com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING": {
                    String listingId = intent.getStringExtra("listing");
                    if (listingId != null) {
                        try {
                            ViewPager pager = ((ViewPagerHost) getActivity()).getPager();
                            if (pager != null && pager.getCurrentItem() == 1) {
                                com.welvozo.android.AppUtils.clearNotification(getActivity(), 1);
                            }
                        } catch (ClassCastException e) {
                            // Host activity has no pager
                        }
                        // This action is registered only for an owner other than "self", the same
                        // case in which onCreate obtains workflow, so workflow is set here.
                        workflow.requestState = 1;
                        workflow.params.loadReplies(new PreListingFetchListener(workflow), new PreListingFetchErrorListener(workflow), listingId);
                    }
                    break;
                }
                case "com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN":
                    // Only requestParams.authToken is replaced, with the "authToken" entry, as in
                    // onActivityCreated(Bundle), so later page requests carry the new value.
                    userData = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
                    requestParams.authToken = userData.get("authToken");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Optional interface for the host activity; the receiver uses it to read which pager page is
     * showing before clearing a notification.
     */
    public interface ViewPagerHost {
        ViewPager getPager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment system adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_content_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        int msgResource;
        this.contentProgressBar = (ProgressBar) rootView.findViewById(R.id.content_progressbar);
        this.refreshButton = (Button) rootView.findViewById(R.id.refresh_button);
        this.recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.content_list);
        this.recyclerView.setHasFixedSize(true);
        TextView emptyNotice = (TextView) rootView.findViewById(R.id.content_empty);
        // listingOwner is set in onCreate(Bundle), which must run first; a null owner would throw here.
        if (this.listingOwner.equals("self")) {
            msgResource = R.string.listing_no_pre_listings_found_own;
        } else {
            msgResource = R.string.listing_no_pre_listings_found;
        }
        emptyNotice.setText(getString(msgResource));
        this.recyclerView.setEmptyView(emptyNotice);
        this.recyclerView.setNestedScrollingEnabled(true);
        // The cast requires the list's layout manager to be a LinearLayoutManager; its orientation
        // sets the divider direction, and the same manager is handed to the scroll listener.
        LinearLayoutManager recyclerLayout = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        EmptyRecyclerView emptyRecyclerView = this.recyclerView;
        emptyRecyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(emptyRecyclerView.getContext(), recyclerLayout.getOrientation()));
        // The scroll listener calls back onLoadMore on this fragment, and its enabled flag decides
        // whether scrolling near the end may ask for another page.
        this.scrollListener = new InfiniteScrollListener(this, recyclerLayout);
        this.recyclerView.addOnScrollListener(this.scrollListener);
        this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        this.swipeRefresh.setColorSchemeResources(R.color.accent);
        this.swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface));
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh drops all rows and loads again from page 1.
                resetListings();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        this.mainProgressBar = (ProgressBar) getActivity().findViewById(R.id.main_progressbar);
        // Session values are copied into the request parameters; the tag is this fragment, so
        // cancelAll(this) in onPause and resetListings cancels these requests.
        this.userData = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        PreListingManager preListingManager = new PreListingManager();
        preListingManager.userId = this.userData.get("userId");
        preListingManager.authToken = this.userData.get("authToken");
        preListingManager.scope = this.listingOwner;
        preListingManager.tag = this;
        this.requestParams = preListingManager;
        this.listingIndex = new HashMap<>();
        // On restore the index is rebuilt in list order, so a restored list [a, b, c] gives a→0,
        // b→1, c→2; a missing list starts empty.
        if (state != null) {
            this.listings = state.getParcelableArrayList(SAVED_PRE_LISTING_LIST);
            if (this.listings != null) {
                int i = 0;
                while (i < this.listings.size()) {
                    this.listingIndex.put(this.listings.get(i).listingId, Integer.valueOf(i));
                    i++;
                }
            } else {
                this.listings = new ArrayList<>();
            }
            this.currentState = state.getInt(SAVED_STATE_CURRENT);
            this.currentPage = state.getInt(SAVED_PAGE_CURRENT);
            // Restored currentPage 2 gives nextPage 3, so the next load continues after the last
            // saved page.
            this.nextPage = this.currentPage + 1;
            // This relies on scrollListener and recyclerView having been created in onViewCreated(View,
            // Bundle).
            this.scrollListener.enabled = state.getBoolean(SAVED_MORE_DATA_TO_FETCH);
        } else {
            // A fresh start with state 1 makes onResume call onLoadMore, which asks for page 1.
            this.listings = new ArrayList<>();
            this.currentState = 1;
            this.nextPage = 1;
            this.currentPage = 0;
        }
        // The adapter is given the same list object, so edits to listings show once
        // notifyDataSetChanged is called.
        this.adapter = new PreListingAdapter(getActivity(), this.listings);
        this.recyclerView.setAdapter(this.adapter);
        // Clicks open the detail activity for the tapped listing and pass along the owner scope.
        RecyclerItemClickSupport.obtain(this.recyclerView).itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView rv, int position, View view) {
                // The row position indexes listings directly. The result comes back to onActivityResult(int, int,
                // Intent) under INTENT_PRE_LISTING_VIEW.
                PreListingFragment.this.startActivityForResult(new Intent().setClass(PreListingFragment.this.getActivity(), PreListingViewActivity.class).putExtra("listing", PreListingFragment.this.listings.get(position).listingId).putExtra("listingOwner", PreListingFragment.this.listingOwner), INTENT_PRE_LISTING_VIEW);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item returns false so another handler can take it.
        if (item.getItemId() != R.id.menu_item_refresh) {
            return false;
        }
        // Shows the swipe spinner as if the user had pulled to refresh.
        this.swipeRefresh.setRefreshing(true);
        resetListings();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the owner key; the workflow fragment is obtained only for a
        // non-null owner other than "self".
        this.listingOwner = getArguments().getString(ARGS_LISTING_OWNER);
        if (!(this.listingOwner == null || this.listingOwner.equals("self"))) {
            this.workflow = app.listing.upload.PreListingWorkflowFragment.obtain(getFragmentManager(), "WF_PreListingList");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the list, state, page and whether more pages remain under the keys
        // onActivityCreated reads back.
        savedInstanceState.putParcelableArrayList(SAVED_PRE_LISTING_LIST, this.listings);
        savedInstanceState.putInt(SAVED_STATE_CURRENT, this.currentState);
        savedInstanceState.putInt(SAVED_PAGE_CURRENT, this.currentPage);
        savedInstanceState.putBoolean(SAVED_MORE_DATA_TO_FETCH, this.scrollListener.enabled);
    }

    @Override
    public void onLoadMore() {
        this.currentState = 1;
        // Loading is disabled here so scrolling cannot send a second request for the same range
        // while this one is pending.
        this.scrollListener.enabled = false;
        PreListingManager p = this.requestParams;
        ListingsResponseListener listingsListener = new ListingsResponseListener(this);
        PreListingListErrorListener detailsListener = new PreListingListErrorListener(this);
        int page = this.nextPage;
        this.nextPage = page + 1;
        // With a null or empty userId or token nothing is sent, though nextPage has already
        // advanced; onPause later resets it from currentPage.
        if (!(p.userId == null || p.userId.equals("") || p.authToken == null || p.authToken.equals(""))) {
            // The query carries the owner scope and page number, for example scope "self" and page
            // 3 give owner=self&page=3.
            String url = Uri.parse("https://api.listings.example/prelistings").buildUpon().appendQueryParameter("owner", p.scope).appendQueryParameter("page", "" + page).build().toString();
            AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.GET, url, null, listingsListener, detailsListener);
            request.userId = p.userId;
            request.authToken = p.authToken;
            request.setTag(p.tag);
            RequestManager.getInstance().add(request);
        }
        // The main progress bar is shown only when rows already exist, so a first page loads
        // without it.
        if (this.listings.size() > 0) {
            this.mainProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only results for the detail request with data and an attached adapter, and only
        // when the result code is RESULT_OK (-1) or greater than 1.
        if ((resultCode == Activity.RESULT_OK || resultCode > 1) && data != null && this.recyclerView.getAdapter() != null && requestCode == INTENT_PRE_LISTING_VIEW) {
            String listingId = data.getStringExtra("listing");
            Integer listingKey = this.listingIndex.get(listingId);
            // A listing id not in the index is ignored, leaving the list unchanged.
            if (listingKey != null) {
                if (resultCode == PreListingViewFragment.ChildCallbacks.RESULT_REPLY) {
                    this.listings.get(listingKey.intValue()).replyId = data.getIntExtra("replyId", 0);
                } else if (resultCode == PreListingViewFragment.ChildCallbacks.RESULT_REMOVE) {
                    // Positions after the removed row shift down, so they are reindexed from that
                    // point: removing position 1 from [a, b, c, d] leaves [a, c, d] with c→1, d→2,
                    // b gone, and a untouched.
                    this.listings.remove(listingKey.intValue());
                    this.listingIndex.remove(listingId);
                    for (int i = listingKey.intValue(); i < this.listings.size(); i++) {
                        this.listingIndex.put(this.listings.get(i).listingId, Integer.valueOf(i));
                    }
                } else if (resultCode == 102) {
                    // Reply counts are copied from the result extras, each defaulting to 0 when
                    // absent.
                    PreListing listing = this.listings.get(listingKey.intValue());
                    listing.replyCount = data.getIntExtra("replyCount", 0);
                    listing.replyCountNew = data.getIntExtra("replyCountNew", 0);
                }
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RequestManager.getInstance().cancelAll(this);
        // A cancelled or unsent page is asked for again: the next page follows the last one loaded.
        this.nextPage = this.currentPage + 1;
        try {
            // Unregistering can throw when onResume() did not register the receiver; that is ignored.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.newListingReceiver);
        } catch (Exception e) {
            // Receiver may not be registered
        }
        // listingHost is taken from the activity again in onResume.
        this.listingHost = null;
        // The workflow fragment is removed only for an owner other than "self" and only while the
        // activity is finishing, so it survives an ordinary pause.
        if (!(this.listingOwner == null || this.listingOwner.equals("self") || getActivity() == null || !getActivity().isFinishing())) {
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this.workflow);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.listingHost = (ErrorListener) getActivity();
        } catch (ClassCastException e) {
            // Host activity does not listen for errors
        }
        // States other than 2, 3 and 4 reload, including a state of 1 left by a request that
        // onPause cancelled.
        switch (this.currentState) {
            case 2:
            case 3:
                hideProgress();
                break;
            case 4:
                hideProgress();
                this.recyclerView.getEmptyView().setVisibility(View.GONE);
                showRefreshButton();
                break;
            default:
                // With rows present the bars are hidden first, then onLoadMore shows the main bar
                // again because the list is not empty.
                if (this.listings.size() > 0) {
                    hideProgress();
                } else {
                    this.recyclerView.getEmptyView().setVisibility(View.GONE);
                }
                onLoadMore();
                break;
        }
        if (!this.listingOwner.equals("self")) {
            // The workflow reports back through listCallback; listings it collected meanwhile are
            // inserted at the top.
            this.workflow.listCallback = this;
            List<PreListing> leads = this.workflow.preListings;
            if (leads.size() > 0) {
                // Each lead goes to position 0, so leads [x, y] end up as y, x at the top of the
                // list.
                for (PreListing listing : leads) {
                    prependListing(listing);
                }
                // Cleared so the same leads are not prepended again on the next onResume().
                this.workflow.preListings.clear();
            }
        }
        IntentFilter intentFilters = new IntentFilter();
        // The "self" scope listens for photo and reply updates, every other scope for new
        // pre-listings, and both for token changes.
        if (this.listingOwner.equals("self")) {
            intentFilters.addAction("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_PHOTO");
            intentFilters.addAction("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY");
            com.welvozo.android.AppUtils.clearNotification(getActivity(), 3);
        } else {
            intentFilters.addAction("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING");
            com.welvozo.android.AppUtils.clearNotification(getActivity(), 1);
        }
        intentFilters.addAction("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN");
        // Registered here and unregistered in onPause(), so each onResume()/onPause() pair adds and removes the
        // receiver once.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.newListingReceiver, intentFilters);
    }

    public void onNetworkError(com.android.volley.VolleyError error) {
    }

    public void onLoadError(int responseCode, String errorMessage) {
    }

    public void prependListing(PreListing listing) {
        this.listings.add(0, listing);
        // Inserting at 0 shifts every row down by one, so the whole index is rebuilt, for example
        // [a, b] becoming [n, a, b] gives n→0, a→1, b→2.
        for (int i = 0; i < this.listings.size(); i++) {
            this.listingIndex.put(this.listings.get(i).listingId, Integer.valueOf(i));
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Cancels pending requests, hides the refresh button, clears the list and its index, resets
     * the scroll listener and page counters, then loads page 1.
     */
    public final void resetListings() {
        RequestManager.getInstance().cancelAll(this);
        this.refreshButton.setEnabled(false);
        this.refreshButton.setVisibility(View.GONE);
        // Clearing and notifying happen only when there are rows to remove.
        if (this.listings.size() > 0) {
            this.listings.clear();
            this.listingIndex.clear();
            this.adapter.notifyDataSetChanged();
        }
        this.scrollListener.reset();
        this.currentPage = 0;
        this.nextPage = 1;
        // The empty notice is hidden so it does not show while page 1 is loading.
        this.recyclerView.getEmptyView().setVisibility(View.GONE);
        onLoadMore();
    }

    public final void showRefreshButton() {
        this.refreshButton.setEnabled(true);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled on click, and resetListings then hides it before
                // reloading.
                PreListingFragment.this.refreshButton.setEnabled(false);
                PreListingFragment.this.swipeRefresh.setRefreshing(true);
                resetListings();
            }
        });
        this.refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both bars are hidden; mainProgressBar belongs to the activity and is looked up in
     * onActivityCreated, so this needs that call to have run.
     */
    public final void hideProgress() {
        if (this.contentProgressBar.getVisibility() == View.VISIBLE) {
            this.contentProgressBar.setVisibility(View.GONE);
        }
        if (this.mainProgressBar.getVisibility() == View.VISIBLE) {
            this.mainProgressBar.setVisibility(View.GONE);
        }
    }
}

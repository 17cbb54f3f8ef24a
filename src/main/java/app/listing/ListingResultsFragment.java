/*
 * Shows a paged list of property listings loaded from a web API, with infinite scrolling,
 * pull-to-refresh, a refresh menu item and a retry button. Setup runs in lifecycle order: onCreate
 * reads the arguments, onViewCreated builds the views, and onActivityCreated restores or starts
 * the list and attaches the adapter. onLoadMore builds the page URL from the fragment arguments
 * and queues an authorized GET tagged with this fragment, so resetAndReload and onPause can cancel
 * it. listings and listingIndex are kept in step so broadcasts and results from the detail screen
 * can find a row. currentState decides in onResume whether to load, show results or offer a retry.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvozo.android.AppUtils;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.InfiniteScrollListener;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.listing.search.ListingAdapter;
import app.listing.search.ListingRecord;
import app.listing.search.NameValue;

import com.android.volley.Request;
import com.welvozo.android.ListingViewActivity;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ListingResultsFragment extends Fragment implements InfiniteScrollListener.LoadMoreListener {

    /**
     * Rows shown by the adapter. Any change to them must be followed by
     * adapter.notifyDataSetChanged().
     */
    public ArrayList<ListingRecord> listings;
    /**
     * Maps the key listing + "-" + mlsId to the row's position in listings. It must be rebuilt for
     * every row whose position shifts.
     */
    public Map<String, Integer> listingIndex;
    public ListingAdapter adapter;
    public EmptyRecyclerView recyclerView;
    public InfiniteScrollListener scrollListener;
    public ErrorHandler.ErrorListener listener;
    /**
     * Page number that onLoadMore will request next. onPause resets it to currentPage + 1.
     */
    public int nextPage;
    public int currentPage;
    public JSONArray jsonArray = null;
    /**
     * Value 1 is set whenever a page is requested. onResume treats 2 and 3 as finished, shows the
     * retry button for 4, and loads a page for any other value.
     */
    public int currentState;
    /**
     * Optional client from the arguments; 0 means none, and it is then not passed to the listing
     * screen.
     */
    public int clientId = 0;
    public String searchType = "";
    public Map<String, String> authInfo;
    /**
     * name holds the userId and value holds the authToken. tag is this fragment, so
     * RequestManager.cancelAll(this) can find its requests.
     */
    public NameValue requestParams;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar backgroundProgress;
    public ProgressBar contentProgress;
    public Button refreshButton;

    /**
     * Receives two local broadcasts while the fragment is resumed: a new photo for one listing,
     * and a refreshed auth token.
     */
    public final BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.homeonthephone.android.intent.ACTION_NEW_LISTING_PHOTO": {
                        String mlsId = intent.getStringExtra("mlsId");
                        String listing = intent.getStringExtra("listing");
                        String photoFile = intent.getStringExtra("photoFile");
                        // Builds the same key format as listingIndex. For example, listing "A12"
                        // with mlsId "7" gives "A12-7". Photos for listings that are not loaded
                        // are ignored.
                        Integer index = listingIndex.get(listing + "-" + mlsId);
                        if (index != null) {
                            listings.get(index).photoFile = photoFile;
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case "com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN": {
                        authInfo = AppUtils.getSessionManager().getSessionData();
                        // Only the token changes; the userId in requestParams.name is kept for
                        // later requests.
                        requestParams.value = authInfo.get("authToken");
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        backgroundProgress = view.findViewById(R.id.background_progressbar);
        contentProgress = view.findViewById(R.id.content_progressbar);
        refreshButton = view.findViewById(R.id.refresh_button);
        recyclerView = view.findViewById(R.id.content_list);
        recyclerView.setHasFixedSize(true);

        TextView emptyView = view.findViewById(R.id.content_empty);
        emptyView.setText(getString(R.string.listing_no_listings_found));

        recyclerView.setEmptyView(emptyView);
        recyclerView.setNestedScrollingEnabled(true);

        // The list's layout must already supply a LinearLayoutManager, because the cast and the
        // infinite scroll listener depend on it.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation()));

        // The listener calls back into onLoadMore() through this fragment's LoadMoreListener
        // interface.
        scrollListener = new InfiniteScrollListener(this, layoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndReload();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                // Shows the spinner by hand, because only a swipe gesture shows it automatically.
                swipeRefresh.setRefreshing(true);
                resetAndReload();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Session data must contain userId and authToken. If either is null or empty, onLoadMore
        // sends no request.
        authInfo = AppUtils.getSessionManager().getSessionData();

        NameValue nameValue = new NameValue();
        nameValue.name = authInfo.get("userId");
        nameValue.value = authInfo.get("authToken");
        nameValue.tag = this;

        this.requestParams = nameValue;

        listingIndex = new HashMap<String, Integer>();

        // Uses recyclerView and scrollListener, so onViewCreated(View, Bundle) must already have run.
        if (bundle != null) {
            // Restored rows get their index rebuilt from scratch, because listingIndex itself is
            // not saved.
            listings = bundle.getParcelableArrayList("listingList");
            if (listings != null) {
                for (int key = 0; key < listings.size(); key++) {
                    listingIndex.put(listings.get(key).listing + "-" + listings.get(key).mlsId, key);
                }
            } else {
                listings = new ArrayList<>();
            }
            currentState = bundle.getInt("currentState");
            currentPage = bundle.getInt("currentPage");
            // Resumes paging after the last page that was loaded. For example, a saved currentPage
            // of 3 makes page 4 the next request.
            nextPage = currentPage + 1;
            scrollListener.enabled = bundle.getBoolean("moreDataToFetch");
        } else {
            this.listings = new ArrayList<>();
            // With no saved state, state 1 makes onResume() request page 1.
            currentState = 1;
            nextPage = 1;
            currentPage = 0;
        }

        // Created only after listings holds its final list, since the adapter is built from
        // this.listings.
        adapter = new ListingAdapter(getActivity(), this.listings, this.searchType);
        recyclerView.setAdapter(adapter);

        RecyclerItemClickSupport.obtain(recyclerView).itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
            @Override public void onItemClick(RecyclerView parent, int position, View itemView) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ListingViewActivity.class);
                // mlsId is sent as a string because onActivityResult reads it back with
                // getStringExtra to rebuild the index key.
                intent.putExtra("mlsId", Integer.toString(listings.get(position).mlsId));
                intent.putExtra("listing", listings.get(position).listing);
                if (clientId != 0) {
                    intent.putExtra("clientId", clientId);
                }

                // Request code 8 must match the case handled in onActivityResult(int, int, Intent).
                startActivityForResult(intent, 8);
            }
        };
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without arguments, clientId stays 0 and searchType stays "".
        if(getArguments() != null) {
            clientId = getArguments().getInt("clientId", 0);
            searchType = getArguments().getString("searchType", "");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onActivityCreated(Bundle).
        outState.putParcelableArrayList("listingList", this.listings);
        outState.putInt("currentState", currentState);
        outState.putInt("currentPage", currentPage);
        // Records whether the scroll listener was still enabled, so a restored list neither
        // reloads nor stops paging wrongly.
        outState.putBoolean("moreDataToFetch", scrollListener.enabled);
    }

    @Override
    public void onLoadMore() {
        // Disabling the scroll listener keeps further scrolling from firing another request while
        // this page is pending.
        this.currentState = 1;
        this.scrollListener.enabled = false;

        NameValue nameValue = this.requestParams;
        // Each filter below is read from the fragment arguments and added only when it differs
        // from its default.
        Bundle options = this.getArguments();

        String url = Uri.parse("https://api.listings.example/listings")
            .buildUpon()
            .appendQueryParameter("page", "" + nextPage++)
            .toString();

        // Without both credentials no request is queued. currentState then stays 1 and the scroll
        // listener stays disabled.
        if (nameValue.name != null && !nameValue.name.equals("") &&
            nameValue.value != null && !nameValue.value.equals("")) {

            // A nonzero userListingsOnly also adds the fixed parameters record_only=2 and
            // include_rental=2.
            if (options.getInt("userListingsOnly", 0) != 0) {
                url += "&" + Uri.encode("user_listings_only") + "=" + Uri.encode(Integer.toString(options.getInt("userListingsOnly")))
                        + "&record_only=2&include_rental=2";
            }

            if (!options.getString("searchType", "").equals("")) {
                url += "&search_type=" + Uri.encode(options.getString("searchType"));
            }

            if (!options.getString("searchTerm", "").equals("")) {
                url += "&search_term=" + Uri.encode(options.getString("searchTerm"));
            }

            if (!options.getString("latitude", "").equals("")) {
                url += "&latitude=" + Uri.encode(options.getString("latitude"));
            }

            if (!options.getString("longitude", "").equals("")) {
                url += "&longitude=" + Uri.encode(options.getString("longitude"));
            }

            // The default here is -1 rather than 0, so a radius of 0 is still sent.
            if (options.getInt("useZipRadius", -1) >= 0) {
                url += "&use_zip_radius=" + Uri.encode(Integer.toString(options.getInt("useZipRadius")));
            }

            if (options.getInt("mininumPrice", 0) > 0) {
                url += "&minprice=" + Uri.encode(Integer.toString(options.getInt("mininumPrice")));
            }

            if (options.getInt("maximumPrice", 0) > 0) {
                url += "&maxprice=" + Uri.encode(Integer.toString(options.getInt("maximumPrice")));
            }

            if (options.getInt("bedrooms", 0) > 0) {
                url += "&bedrooms=" + Uri.encode(Integer.toString(options.getInt("bedrooms")));
            }

            if (options.getInt("bathrooms", 0) > 0) {
                url += "&bathrooms=" + Uri.encode(Integer.toString(options.getInt("bathrooms")));
            }

            // yearBuilt is a string whose default is "0". Both a missing key and an explicit "0"
            // leave the parameter out.
            if (!options.getString("yearBuilt", "0").equals("0")) {
                url += "&yearbuilt=" + Uri.encode(options.getString("yearBuilt"));
            }

            if (options.getInt("garageCapacity", 0) > 0) {
                url += "&garagecap=" + Uri.encode((Integer.toString(options.getInt("garageCapacity"))));
            }

            if (options.getInt("squareFeet", 0) > 0) {
                url += "&squarefeet=" + Uri.encode(Integer.toString(options.getInt("squareFeet")));
            }

            // The lot size is sent as the acres parameter in Float.toString form; for example,
            // 0.5f becomes "0.5".
            if (options.getFloat("lotSize", 0.0f) > 0.0f) {
                url += "&acres=" + Uri.encode(Float.toString(options.getFloat("lotSize")));
            }

            if (!options.getString("order", "").equals("")) {
                url += "&order=" + Uri.encode(options.getString("order"));
            }

            if (options.getInt("clientId", 0) != 0) {
                url += "&client_id=" + Uri.encode(Integer.toString(options.getInt("clientId")));
            }

            if (options.getInt("searchId", 0) != 0) {
                url += "&search_id=" + Uri.encode(Integer.toString(options.getInt("searchId")));
            }

            if (options.getInt("favoritesOnly", 0) != 0) {
                url += "&favorites_only=" + Uri.encode(Integer.toString(options.getInt("favoritesOnly")));
            }

            if (options.getInt("ignoredOnly", 0) != 0) {
                url += "&ignored_only=" + Uri.encode(Integer.toString(options.getInt("ignoredOnly")));
            }

            if (!options.getString("clientViewDate", "").equals("")) {
                url += "&client_view_date=" + Uri.encode(options.getString("clientViewDate"));
            }

            // Method 0 is GET.
            AuthorizedJsonRequest jsonRequest = new AuthorizedJsonRequest(Request.Method.GET, url, null,
                    new ListingsSuccessListener(this), new ListingsErrorListener(this));

            jsonRequest.userId = nameValue.name;
            jsonRequest.authToken = nameValue.value;
            // The fragment tag lets cancelAll(this) remove this request.
            jsonRequest.setTag(nameValue.tag);

            RequestManager.getInstance().add(jsonRequest);
        }

        // The background bar shows only when rows are already on screen.
        if (this.listings.size() > 0) {
            this.backgroundProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the list after returning from the listing screen; result code 130 removes the
     * listing from the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns unless the result is RESULT_OK (-1) or greater than 1. For example,
        // RESULT_CANCELED (0) and 1 are ignored, while 130 continues.
        if ((resultCode != Activity.RESULT_OK) && resultCode <= 1) {
            return;
        }
        if (data == null || (recyclerView.getAdapter() == null)) return;
        switch (requestCode) {
            case 8: {
                String mlsId = data.getStringExtra("mlsId");
                String listing = data.getStringExtra("listing");
                Integer index = listingIndex.get(listing + "-" + mlsId);
                if (index != null) {
                    // Any other accepted result code only refreshes the adapter.
                    if (resultCode == 130) {
                        // Remove the listing and rebuild the indexes after it.
                        listings.remove((int) index);
                        listingIndex.remove(listing + "-" + mlsId);
                        // Only rows after the removed one shift. For example, removing row 2 of 5
                        // moves the rows at 3 and 4 to 2 and 3, and they are re-put under those
                        // positions.
                        for (int key = index; key < listings.size(); key++) {
                            listingIndex.put(listings.get(key).listing + "-" + listings.get(key).mlsId, key);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    public final void resetAndReload() {
        // Pending page requests are cancelled first, so their responses cannot act on the cleared
        // list.
        RequestManager.getInstance().cancelAll(this);
        refreshButton.setEnabled(false);
        refreshButton.setVisibility(View.GONE);

        if (listings.size() > 0) {
            listings.clear();
            listingIndex.clear();
            adapter.notifyDataSetChanged();
        }
        scrollListener.reset();
        nextPage = 1;
        currentPage = 0;

        // The empty view is hidden while page 1 loads, so "no listings" does not flash before
        // results arrive.
        recyclerView.getEmptyView().setVisibility(View.GONE);
        this.onLoadMore();
    }

    /**
     * Hides both progress bars; a bar that is already hidden is left untouched.
     */
    public final void hideProgress() {
        if (contentProgress.getVisibility() == View.VISIBLE) {
            contentProgress.setVisibility(View.GONE);
        }
        if (backgroundProgress.getVisibility() == View.VISIBLE) {
            backgroundProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Offers a manual retry, which onResume shows when currentState is 4. A click disables the
     * button so repeated taps do not queue more reloads.
     */
    public final void showRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.setEnabled(false);
                swipeRefresh.setRefreshing(true);
                resetAndReload();
            }
        });
        refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume() sets up. Any exception from unregistering is ignored.
        RequestManager.getInstance().cancelAll(this);
        // A cancelled or unsent page is asked for again: the next page follows the last one loaded.
        nextPage = currentPage + 1;
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(photoReceiver);
        } catch (Exception ignored) {}
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The host activity may not implement ErrorListener; listener then stays null, as
            // onPause leaves it.
            listener = (ErrorHandler.ErrorListener) getActivity();
        } catch (ClassCastException ignored) {}

        switch (currentState) {
            case 2: case 3:
                hideProgress();
                break;
            case 4:
                hideProgress();
                recyclerView.getEmptyView().setVisibility(View.GONE);

                showRefreshButton();
                break;
            default:
                // With rows present, their progress indicator is hidden. With none, the empty view
                // is hidden instead while the next page, nextPage, loads.
                if (listings.size() > 0) {
                    hideProgress();
                } else {
                    recyclerView.getEmptyView().setVisibility(View.GONE);
                }
                this.onLoadMore();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_LISTING_PHOTO");
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN");

        // Registered here and unregistered in onPause(), so each registration is paired with one
        // removal.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(photoReceiver, filter);
    }

}

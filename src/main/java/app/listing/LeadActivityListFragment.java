/*
 * Shows a lead's activity history as a paged list that loads more on scroll, refreshes by swipe,
 * menu or local broadcast, and survives rotation. onLoadMore builds an authorized GET for the next
 * page and queues it; ActivityListResponseListener then writes results back into this fragment's
 * public fields. currentState follows the load: 1 while loading, and the shown listener sets 2
 * after a page, 3 after a server-reported error and 4 after a parse failure. Every request is
 * tagged with the fragment, so onPause and refreshActivities can cancel them all together.
 */
package app.listing;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.common.AuthorizedJsonRequest;
import app.common.InfiniteScrollListener;
import app.common.RequestManager;
import app.common.ErrorHandler.ErrorListener;
import app.lead.LeadActivity;
import app.lead.LeadActivityAdapter;
import app.lead.LeadApi;

import com.android.volley.Request;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class LeadActivityListFragment extends Fragment implements InfiniteScrollListener.LoadMoreListener {

	/**
	 * Read from the "leadId" argument; it must parse as an integer, since onLoadMore calls
	 * Integer.valueOf on it.
	 */
	public String leadId;
	/**
	 * The adapter and the response listener share this one instance, so refresh clears it rather
	 * than replacing it.
	 */
	public ArrayList<LeadActivity> activityList;
	public LeadActivityAdapter adapter;
	public EmptyRecyclerView recyclerView;
	public InfiniteScrollListener scrollListener;
	public SwipeRefreshLayout swipeRefresh;
	public ProgressBar backgroundProgress, contentProgress;
	public Button refreshButton;
	
	/**
	 * Access the activity for errors
	 */
	public ErrorListener activityHost;
	
	/**
	 * Loading state and paging
	 */
	public int currentState, currentPage, nextPage;
	
	/**
	 * API request parameters
	 */
	public LeadApi authParams;
	
	/**
	 * Holds only the most recently loaded page; each successful response replaces it.
	 */
	public JSONArray activitiesJson = null;
	
	/**
	 * Set up the request parameters and the list adapter, restoring any saved state
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/**
		 * Initialize the API request data
		 */
		Map<String, String> sessionParams = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
		// Session credentials are copied once here; setting requestTag to the fragment is what
		// makes the cancelAll(this) calls match its requests.
		LeadApi api = new LeadApi();
		api.userId = sessionParams.get("userId");
		api.authToken = sessionParams.get("authToken");
		api.requestTag = this;
		authParams = api;

		if (savedInstanceState != null) {
			// On restore, nextPage follows the last loaded page, e.g. currentPage 3 gives 4;
			// scrollListener already exists because onViewCreated runs before onActivityCreated.
			activityList = savedInstanceState.getParcelableArrayList("activityList");
			currentState = savedInstanceState.getInt("currentState");
			currentPage = savedInstanceState.getInt("currentPage");
			nextPage = currentPage + 1;
			scrollListener.enabled = savedInstanceState.getBoolean("moreDataToFetch");
		} else {
			activityList = new ArrayList<>();
			// On a fresh start, state 1 makes onResume begin the first load, with page 1.
			currentState = 1;
			currentPage = 0;
			nextPage = 1;
		}

		adapter = new LeadActivityAdapter(getActivity(), activityList);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// The fragment must be created with an arguments bundle holding leadId, or this line
		// throws.
		leadId = arguments.getString("leadId");
		setHasOptionsMenu(true);
	}
	
	/**
	 * Save the activity list and the paging state on rotation
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// nextPage is not saved; on restore it is derived from currentPage.
		outState.putParcelableArrayList("activityList", activityList);
		outState.putInt("currentState", currentState);
		outState.putInt("currentPage", currentPage);
		outState.putBoolean("moreDataToFetch", scrollListener.enabled);
	}
	
	/**
	 * Cancel pending requests and unregister the receiver on detach
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		/**
		 * Cancel all API requests
		 */
		RequestManager.getInstance().cancelAll(this);
		// A cancelled or unsent page is asked for again: the next page follows the last one loaded.
		nextPage = currentPage + 1;
		
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activityReceiver);
		} catch (Exception ex) {
			// do nothing when activity is already unregistered
		}

		/**
		 * Nullify the reference to the activity
		 */
		activityHost = null;
	}
	
	/**
	 * Store a reference to host activity
	 * If no load has finished yet, fetch the next page data
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The host activity must implement ErrorListener, or this cast throws ClassCastException.
		activityHost = (ErrorListener) getActivity();
		
		// After a finished load (2 or 3) nothing is fetched; in states 1 and 4 onLoadMore runs,
		// asking for currentPage + 1 after a pause.
		if (currentState == 2 || currentState == 3) {
			hideProgress();
		} else {
			if (activityList.size() > 0) {
				hideProgress();
			} else {
				// With no items, the empty view is hidden so the no-activity text does not show
				// during the first load.
				recyclerView.getEmptyView().setVisibility(View.GONE);
			}
			
			onLoadMore();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY");
		// Registered here and unregistered in onPause(), so each resume and pause pair adds and removes
		// it once.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(activityReceiver, filter);
	}
	
	/**
	 * Reset the paging state and fetch the first page again
	 */
	public final void refreshActivities() {
		// Pending requests are cancelled first so that a late page from the old sequence cannot be
		// appended after the clear.
		RequestManager.getInstance().cancelAll(this);
		refreshButton.setEnabled(false);
		refreshButton.setVisibility(View.GONE);
		
		if (activityList.size() > 0) {
			activityList.clear();
			adapter.notifyDataSetChanged();
		}
		scrollListener.reset();
		
		// The page counters restart so that onLoadMore asks for page 1.
		nextPage = 1;
		currentPage = 0;
		
		recyclerView.getEmptyView().setVisibility(View.GONE);
		onLoadMore();
	}
	
	/**
	 * Fetch the activities
	 */
	@Override
	public void onLoadMore() {
		/**
		 * Call API
		 */
		currentState = 1;
		// Paging is switched off here and only the response listener turns it back on, based on
		// next_page.
		scrollListener.enabled = false;
		LeadApi params = authParams;
		// Throws NumberFormatException when leadId is not numeric.
		int leadIdValue = Integer.valueOf(leadId);
		// Post-increment: the request uses the current value, e.g. 1, and leaves nextPage at 2.
		int page = nextPage++;
		ActivityListResponseListener responseListener = new ActivityListResponseListener(this);
		ErrorResponseListener errorListener = new ErrorResponseListener(this);
		String userId = params.userId;
		// With a missing or empty userId or authToken no request is sent, so state stays 1 and
		// paging stays off.
		if (userId != null && !userId.equals("")) {
			String authToken = params.authToken;
			if (authToken != null && !authToken.equals("")) {
				String url = Uri.parse("https://api.leads.example/lead/gi-activity").buildUpon()
						.appendQueryParameter("lead_id", Integer.toString(leadIdValue))
						.appendQueryParameter("page", Integer.toString(page)).build().toString();
				AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.GET, url, null, responseListener, errorListener);
				request.userId = params.userId;
				request.authToken = params.authToken;
				// The tag is the fragment itself, matching the cancelAll(this) calls.
				request.setTag(params.requestTag);
				RequestManager.getInstance().add(request);
			}
		}
		// The background spinner only shows when items are already on screen; during the first
		// load the content progress bar is the one visible.
		if (activityList.size() > 0) {
			backgroundProgress.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_content_list, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}
	
	// intialize UI widget references in container view (layout after oncreateview)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		backgroundProgress = (ProgressBar) view.findViewById(R.id.background_progressbar);
		contentProgress = (ProgressBar) view.findViewById(R.id.content_progressbar);
		refreshButton = (Button) view.findViewById(R.id.refresh_button);
		
		recyclerView = (EmptyRecyclerView) view.findViewById(R.id.content_list);
		/**
		 * Create an empty view to be displayed when there are no activities
		 */
		recyclerView.setHasFixedSize(true);
		TextView emptyView = (TextView) view.findViewById(R.id.content_empty);
		emptyView.setText(getString(R.string.lead_no_activity));
		recyclerView.setEmptyView(emptyView);
		
		recyclerView.setNestedScrollingEnabled(true);
		// The layout must give the list a LinearLayoutManager in XML, since none is set here and
		// the cast fails for any other kind.
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
		scrollListener = new InfiniteScrollListener(this, linearLayoutManager);
		recyclerView.addOnScrollListener(scrollListener);
		
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.accent);
		swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface));
		// A swipe calls refreshActivities; ActivityListResponseListener stops the spinner when the
		// page arrives.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshActivities();
			}
		});
	}
	
	/**
	 * Handle selection of menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_refresh:
				// The spinner is turned on by hand, since no swipe started it.
				swipeRefresh.setRefreshing(true);
				refreshActivities();
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Hide the progress bars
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
	 * Reacts only to broadcasts for this fragment's lead, and refreshes only when the host is a
	 * PagerProvider whose pager is on item 2; other hosts fail the cast and the broadcast is
	 * ignored.
	 */
	public final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("leadId");
			if (id.equals(leadId)) {
				try {
					PagerProvider provider = (PagerProvider) LeadActivityListFragment.this.getActivity();
					ViewPager activitiesPager = provider.getPager();
					if (activitiesPager != null && activitiesPager.getCurrentItem() == 2) {
						com.welvozo.android.AppUtils.clearNotification(LeadActivityListFragment.this.getActivity(), 7);
						refreshActivities();
					}
				} catch (ClassCastException cast) {
					// do nothing
				}
			}
		}
	};
	
	/**
	 * Interface for lead activity pagers
	 */
	public interface PagerProvider {
		/**
		 * Implemented by a host activity that owns a ViewPager; the receiver uses it to check
		 * which page is showing.
		 */
		ViewPager getPager();
	}
}

/*
 * Shows a paged list of leads loaded from a web API and keeps three things in step: the leads
 * list, a map from leadId to list index, and the page counters. onLoadMore builds a GET URL from
 * the fragment arguments and queues an authorized request tagged with this fragment, and
 * LeadsLoadListener and LeadListErrorListener receive the outcome. Leads fetched after a new-lead
 * broadcast go to the leadLoader workflow fragment, and onResume moves any it holds to the top of
 * the list. Refreshing by swipe, menu or button clears everything and starts again from page 1.
 * onCreate obtains leadLoader, onViewCreated builds the views and scrollListener, and
 * onActivityCreated then fills them from saved state.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.welvozo.android.LeadManageActivity;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.InfiniteScrollListener;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.lead.Lead;
import app.lead.LeadAdapter;
import app.lead.LeadApi;
import app.listing.upload.LeadFetchErrorListener;
import app.listing.upload.LeadFetchListener;
import app.listing.upload.LeadWorkflowFragment;

public class LeadListFragment extends Fragment
  implements InfiniteScrollListener.LoadMoreListener,
    LeadWorkflowFragment.LeadListCallback
{    
    /**
     * Holds the user id, token and request tag that onLoadMore copies into each request; the
     * auth-token broadcast replaces only the token.
     */
    public LeadApi request;
    public Map<String, String> sessionData;
    public ErrorHandler.ErrorListener host;
    public EmptyRecyclerView leadRecycler;
    public SwipeRefreshLayout swipeRefresh;
    public Button refreshButton;
    public ProgressBar contentProgress;
    public ProgressBar backgroundProgress;
    
    public LeadAdapter leadAdapter;
    public ArrayList<Lead> leads;
    /**
     * Keys are leadIds as decimal strings and values are indexes into leads. Every insert or
     * removal must rewrite the shifted entries, or onActivityResult would remove the wrong row.
     */
    public Map<String, Integer> leadPositions;
    public JSONArray pendingLeads = null;
    public InfiniteScrollListener scrollListener;
    
    /**
     * Set to 1 when a page request starts and on a fresh start. In onResume, 4 shows the refresh
     * button with the empty view hidden, 2 and 3 only hide the progress bars, and any other value
     * requests another page.
     */
    public int state;
    /**
     * currentPage is the last page loaded; nextPage is the page the next onLoadMore asks for.
     */
    public int currentPage;
    public int nextPage;
    
    public boolean allowNewLeads;
    /**
     * Read from the "status" argument, -1 by default; onActivityResult uses it to decide whether a
     * status change removes a row.
     */
    public int statusFilter;
    public LeadWorkflowFragment leadLoader;
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // onLoadMore tags requests with request.requestTag, which is this fragment, so this
        // cancels every page request in flight.
        RequestManager.getInstance().cancelAll(LeadListFragment.this);
        // A cancelled or unsent page is asked for again: the next page follows the last one loaded.
        nextPage = currentPage + 1;
        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(updateReceiver);
        } catch (Exception ex) { }
        // host is set again from the activity in onResume.
        host = null;
        
        // Only a finishing activity takes leadLoader through this transaction; an ordinary pause
        // leaves it as it is, so leads it gathers meanwhile reach onResume.
        if (getActivity() != null && getActivity().isFinishing()) {
            FragmentTransaction ft=getFragmentManager().beginTransaction();
            ft.remove(leadLoader);
            ft.commit();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        try {
            // host stays null unless the activity implements ErrorHandler.ErrorListener.
            host = (ErrorHandler.ErrorListener)getActivity();
        } catch (ClassCastException ex) {
            /* do nothing */
        }
        
        switch (state) 
        {
            case 4:
                hideProgressBars();
                leadRecycler.getEmptyView().setVisibility(View.GONE);
                enableRefreshButton();
                break;
            case 2:
            case 3:
                hideProgressBars();
                break;
            default:
                // While the first page is loading, the empty view is hidden so "no leads" does not
                // flash before any data arrives.
                if (leads.size() > 0)
                    hideProgressBars();
                else
                    leadRecycler.getEmptyView().setVisibility(View.GONE);
                onLoadMore(); /* load more data */
        }
        
        // leadLoader.leads holds leads gathered while this fragment was not attached as its
        // callback. addLead puts each one at the top, so pending [A, B] ends as B, A.
        leadLoader.leadListCallback = this;
        List<Lead> pending = leadLoader.leads;
        if (pending.size() > 0) {
            for (Lead lead : pending)
                addLead(lead);
            // Cleared so the same leads are not added again on the next resume.
            leadLoader.leads.clear();
        }
        
        IntentFilter filter = new IntentFilter();
        // Only lists that accept new leads listen for them and clear that notification.
        if (allowNewLeads) {
            filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD");
            com.welvozo.android.AppUtils.clearNotification(getActivity(), 6);
        }
        // Always registered, so page requests pick up a replaced token.
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN");
        
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(updateReceiver, filter);
    }
    
    /**
     * Cancels requests in flight, hides the refresh button, empties the list and map, resets
     * paging to page 1 and loads it again.
     */
    public final void resetLeads()
    {
        RequestManager.getInstance().cancelAll(LeadListFragment.this);
        refreshButton.setEnabled(false);
        refreshButton.setVisibility(View.GONE);
        
        if (leads.size() > 0) {
            leads.clear();
            leadPositions.clear();
            leadAdapter.notifyDataSetChanged();
        }
        scrollListener.reset();
        nextPage = 1;
        currentPage = 0;
        
        leadRecycler.getEmptyView().setVisibility(View.GONE);
        onLoadMore();
    }
    
    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        
        // onLoadMore sends nothing unless both userId and authToken are non-empty.
        sessionData = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        
        request = new LeadApi();
        request.userId = sessionData.get("userId");
        request.authToken = sessionData.get("authToken");
        request.requestTag = this;
        
        leadPositions = new HashMap<String, Integer>();
        // The index map is rebuilt from the restored list; for example, leads with ids 7 and 9
        // give {"7":0, "9":1}. This branch sets scrollListener.enabled, which works because
        // onViewCreated runs before onActivityCreated and has already created it.
        if (bundle != null) {
            leads = bundle.getParcelableArrayList("leadList");
            if (leads != null) {
                for (int i = 0; i < leads.size(); ++i)
                    leadPositions.put(Integer.toString(leads.get(i).leadId), i);
            } else
                leads = new ArrayList<Lead>();
            state = bundle.getInt("currentState");
            currentPage = bundle.getInt("currentPage");
            nextPage = currentPage + 1;
            scrollListener.enabled = bundle.getBoolean("moreDataToFetch");
        } else {
            leads = new ArrayList<Lead>();
            // State 1 sends onResume to its default branch, which loads page 1.
            state = 1;
            currentPage = 0;
            nextPage = 1;
        }
        
        Bundle args = getArguments();
        
        leadAdapter = new LeadAdapter(getActivity(), leads);
        leadRecycler.setAdapter(leadAdapter);
        
        final int currentTab = args.getInt("currentTab", 0);
        RecyclerItemClickSupport.obtain(leadRecycler)
                .itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int pos, View view) {
                        // The first tap marks the lead as opened and redraws only that row.
                        // Request code 3 is the one onActivityResult acts on.
                        Lead lead = leads.get(pos);

                        if (lead.opened == 0) {
                            lead.opened = 1;
                            leadAdapter.notifyItemRangeChanged(pos, 1, null);
                        }
                        
                        Intent intent = new Intent(getActivity(), LeadManageActivity.class);
                    	intent.putExtra("leadId", Integer.toString(lead.leadId));
                        intent.putExtra("currentTab", currentTab);
                        startActivityForResult(intent, 3);
                    }
                };
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        
        // Obtained by the tag "WF_LeadList". Arguments must be present, because this method and
        // onActivityCreated read them without a null check.
        leadLoader = LeadWorkflowFragment.obtain(getFragmentManager(), "WF_LeadList");
        
        allowNewLeads = getArguments().getBoolean("allowNewData", false);
        statusFilter = getArguments().getInt("status", -1);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putParcelableArrayList("leadList", leads);
        bundle.putInt("currentState", state);
        bundle.putInt("currentPage", currentPage);
        bundle.putBoolean("moreDataToFetch", scrollListener.enabled);
    }
    
    @Override
    public void onLoadMore() 
    {
        // Disabling the scroll listener stops scrolling from starting a second request while this
        // one is pending.
        state = 1;
        scrollListener.enabled = false;
        
        LeadApi api = request;
        Bundle args = getArguments();
        // Post-increment: if nextPage is 3, page 3 is requested and nextPage becomes 4. This
        // happens even when no request is sent below; onPause sets nextPage back to currentPage +
        // 1.
        int page = nextPage++;
        LeadsLoadListener listener = new LeadsLoadListener(this);
        LeadListErrorListener errorListener = new LeadListErrorListener(this);
        
        /* only request with a known user and token */
        String userId = api.userId;
        if (userId != null && !userId.equals("")) {
            String authToken = api.authToken;
            if (authToken != null && !authToken.equals("")) {
                Uri.Builder builder = Uri.parse("https://api.leadsapp.example/leads").buildUpon()
                        .appendQueryParameter("page", Integer.toString(page));
                // status and archive_status are always sent, defaulting to -1 and 0. Each date
                // pair is sent only when its value is non-empty.
                if (args != null) {
                    builder.appendQueryParameter("status", Integer.toString(args.getInt("status", -1)));
                    builder.appendQueryParameter("archive_status", Integer.toString(args.getInt("archiveStatus", 0)));
                    if (!args.getString("startDate", "").equals(""))
                        builder.appendQueryParameter("start_date", args.getString("startDate"));
                    if (!args.getString("endDate", "").equals(""))
                        builder.appendQueryParameter("end_date", args.getString("endDate"));
                    if (!args.getString("activityStartDate", "").equals(""))
                        builder.appendQueryParameter("activity_start_date", args.getString("activityStartDate"));
                    if (!args.getString("activityEndDate", "").equals(""))
                        builder.appendQueryParameter("activity_end_date", args.getString("activityEndDate"));
                    if (!args.getString("nextContactStartDate", "").equals(""))
                        builder.appendQueryParameter("next_contact_start_date", args.getString("nextContactStartDate"));
                    if (!args.getString("nextContactEndDate", "").equals(""))
                        builder.appendQueryParameter("next_contact_end_date", args.getString("nextContactEndDate"));
                    // mlsid and listing are sent only together, and only when mlsId is non-zero
                    // and listing is non-empty.
                    if (args.getInt("mlsId", 0) != 0 && !args.getString("listing", "").equals("")) {
                        builder.appendQueryParameter("mlsid", Integer.toString(args.getInt("mlsId")));
                        builder.appendQueryParameter("listing", args.getString("listing"));
                    }
                } else {
                    builder.appendQueryParameter("status", Integer.toString(-1));
                    builder.appendQueryParameter("archive_status", Integer.toString(0));
                }
                String url = builder.build().toString();
                
                AuthorizedJsonRequest jsonRequest = new AuthorizedJsonRequest(Request.Method.GET, url, null, listener, errorListener);
                jsonRequest.userId = api.userId;
                jsonRequest.authToken = api.authToken;
                // This tag lets cancelAll(this) in onPause and resetLeads cancel the request.
                jsonRequest.setTag(api.requestTag);
                RequestManager.getInstance().add(jsonRequest);
            }
        }
        
        // The background bar shows only when rows are already on screen; an empty list relies on
        // the content progress bar instead.
        if (leads.size() > 0)
            backgroundProgress.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onActivityResult(int rqCode, int rsCode, Intent data)
    {
        // Accepts RESULT_OK (-1) or any custom code above RESULT_FIRST_USER (1), such as 111 to
        // 113. RESULT_CANCELED (0) is ignored.
        if ((rsCode == Activity.RESULT_OK || rsCode > 1) 
                && data != null && leadRecycler.getAdapter() != null) {
            
            if (rqCode == 3) {
                String leadId = data.getStringExtra("leadId");
                Integer position = leadPositions.get(leadId);

                if (position != null) {
                    // 111 always removes the row. 112 removes it unless the filter is -1 or 1, and
                    // 113 unless the filter is -1 or 2. For example, with statusFilter 3 and code
                    // 112 the row goes; with statusFilter -1 it stays.
                    if ((rsCode == 111) || 
                            (rsCode == 112 && (statusFilter != -1 && statusFilter != 1)) ||
                            (rsCode == 113 && (statusFilter != -1 && statusFilter != 2)))
                    {
                        // intValue() makes this List.remove(int), removing by index rather than
                        // searching for an Integer object.
                        leads.remove(position.intValue());
                        leadPositions.remove(leadId);
                        
                        // Only rows after the removed one shift down; removing index 1 from [A, B,
                        // C] moves C to 1.
                        for (int i = position; i < leads.size(); ++i)
                            leadPositions.put(Integer.toString(leads.get(i).leadId), i);
                    }

                    // Runs even when nothing was removed, so an edited lead is redrawn.
                    leadAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public void addLead(Lead lead)
    {
        // Inserting at index 0 shifts every other row by one, so the whole map is rewritten.
        leads.add(0, lead);
        for (int i = 0; i < leads.size(); ++i)
            leadPositions.put(Integer.toString(leads.get(i).leadId), i);
        leadAdapter.notifyDataSetChanged();
    }
    
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    case "com.homeonthephone.android.intent.ACTION_NEW_LEAD":
                        String leadId = intent.getStringExtra("leadId");
                        if (leadId != null) {
                            com.welvozo.android.AppUtils.clearNotification(getActivity(), 6);
                            LeadWorkflowFragment loader = leadLoader;
                            // Integer.parseInt throws NumberFormatException if the extra is not
                            // numeric.
                            int id = Integer.parseInt(leadId);
                            // The fetch listeners are bound to loader, not to this fragment, so
                            // the result goes to loader; onResume moves anything held in
                            // loader.leads into this list.
                            loader.pendingState = 1;
                            loader.leadApi.getLead(id, false,
                                    new LeadFetchListener(loader), new LeadFetchErrorListener(loader));
                        }
                        break;
                    case "com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN":
                        sessionData = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
                        // Only the token is refreshed; userId stays as it was read in
                        // onActivityCreated.
                        request.authToken = sessionData.get("authToken");
                        break;
                }
            }
        }
    };
    
    public void onLoadError(int rsType, String leadId) { }
    
    public void onLoadError(com.android.volley.VolleyError ex) { }

    
    public final void hideProgressBars()
    {
        // Each bar is hidden only if it is currently visible.
        if (contentProgress.getVisibility() == View.VISIBLE)
            contentProgress.setVisibility(View.GONE);
        if (backgroundProgress.getVisibility() == View.VISIBLE)
            backgroundProgress.setVisibility(View.GONE);
    }

    public final void enableRefreshButton()
    {
        refreshButton.setEnabled(true);
        // Replaces any earlier click listener, so repeated calls do not stack handlers.
        refreshButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button blocks repeat taps, and the swipe spinner shows while
                // resetLeads reloads.
                refreshButton.setEnabled(false);
                swipeRefresh.setRefreshing(true);
                resetLeads();
            }
        });
        
        refreshButton.setVisibility(View.VISIBLE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.fragment_content_list, container, false);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.refresh, menu);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        backgroundProgress = (ProgressBar)view.findViewById(R.id.background_progressbar);
        contentProgress = (ProgressBar)view.findViewById(R.id.content_progressbar);
        refreshButton = (Button)view.findViewById(R.id.refresh_button);
        
        leadRecycler = (EmptyRecyclerView)view.findViewById(R.id.content_list);
        leadRecycler.setHasFixedSize(true);
        
        TextView emptyView = (TextView)view.findViewById(R.id.content_empty);
        emptyView.setText(getString(R.string.lead_no_leads_found));
        leadRecycler.setEmptyView(emptyView);
        leadRecycler.setNestedScrollingEnabled(true);
        
        // Assumes the layout gives the recycler a LinearLayoutManager; the divider follows its
        // orientation.
        LinearLayoutManager mgr = (LinearLayoutManager)leadRecycler.getLayoutManager();
        leadRecycler.addItemDecoration(new DividerItemDecoration(leadRecycler.getContext(),
            mgr.getOrientation()));
        
        // The scroll listener calls onLoadMore through LoadMoreListener when the user nears the
        // end of the list.
        scrollListener = new InfiniteScrollListener(this, mgr);
        leadRecycler.addOnScrollListener(scrollListener);
        
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.surface));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetLeads();
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                swipeRefresh.setRefreshing(true);
                resetLeads();
                return true;
            default:
                return false;
        }
    }
}

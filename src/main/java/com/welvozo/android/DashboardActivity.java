/*
 * Drives the dashboard home screen: it loads account counts and two keyword lists, shows them, and
 * swaps between a loading or retry panel and the content. currentState and shouldFetchData decide
 * what onResume shows: a fetch when data is stale or state is 1, the saved data for state 2, and
 * the retry panel for state 4. loadDashboard sends one authorized request, tagged with this
 * activity, to DashboardAccountsListener and DashboardErrorListener. startRefresh and onPause
 * cancel requests under that tag, and dashboardData, currentState and shouldFetchData are saved
 * across recreation. A local broadcast receiver, registered in onResume and unregistered in
 * onPause, refreshes the counts, the drawer header or the stored token when the app announces new
 * data.
 */
package com.welvozo.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.listing.DashboardAccountsListener;
import app.listing.DashboardErrorListener;
import app.common.AuthorizedJsonRequest;
import app.common.DrawerNavigationListener;
import app.common.ErrorHandler;
import app.common.RequestManager;
import app.api.account.AccountApi;
import app.dashboard.DashboardData;
import app.dashboard.SimpleListAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.welvozo.android.model.EmptyRecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.homeonthephone.android.R;

import java.util.Locale;
import java.util.Map;

public class DashboardActivity extends AppCompatActivity implements DrawerNavigationListener.DrawerCallback {
    /**
     * Reloaded on every resume and on account or token broadcasts. showDashboardData reads
     * accountType from it.
     */
    public Map<String, String> userSession;

    /**
     * When true, the next onResume or recreation forces state 1 and a fresh load, whatever data
     * was saved.
     */
    public boolean shouldFetchData;
    /**
     * Parcelled into the saved state and read back in onCreate. When the saved bundle has no data,
     * a new empty instance is used.
     */
    public DashboardData dashboardData;

    /**
     * Holds the user id, the auth token and the request tag that loadDashboard copies onto its
     * request. The token is replaced when an auth token broadcast arrives.
     */
    public AccountApi accountApi;
    public ErrorHandler errorHandler;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    public View loadingContainer;
    public ProgressBar progressBar;
    public Button refreshButton;

    public View contentContainer;
    public SwipeRefreshLayout swipeRefresh;
    public TextView leadNewCount;
    public TextView leadCbrCount;
    public TextView leadIpCount;
    public TextView glassIglooCount;
    public TextView totalClientCount;
    public TextView smsKeywordsHeader;
    public EmptyRecyclerView smsKeywordList;
    public TextView smsKeywordsEmpty;
    public SimpleListAdapter smsKeywordAdapter;
    public TextView dnisHeader;
    public SimpleListAdapter dnisAdapter;

    /* 1 = loading, 2 = data loaded, 4 = retry offered. */
    public int currentState;

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        errorHandler = new ErrorHandler(this);
        userSession = AppUtils.getSessionManager().getSessionData();
        accountApi = new AccountApi();
        // The session's userId and authToken become the request credentials, and the activity
        // itself becomes the tag that cancelAll(this) later matches.
        accountApi.username = userSession.get("userId");
        accountApi.password = userSession.get("authToken");
        accountApi.requestTag = this;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new DrawerNavigationListener(this, drawerLayout));
        AppUtils.fillDrawerHeader(navigationView, userSession);

        loadingContainer = findViewById(R.id.loadingProgressContainer);
        contentContainer = findViewById(R.id.contentContainer);
        progressBar = (ProgressBar) findViewById(R.id.content_progressbar);
        refreshButton = (Button) findViewById(R.id.refresh_button);

        findViewById(R.id.lead_count_new_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tile marks the data stale before navigating, so coming back to the
                // dashboard reloads the counts the user may have changed.
                DashboardActivity.this.onNavigationItemChosen();
                Intent searchNewLeadsIntent = new Intent();
                searchNewLeadsIntent.setClass(DashboardActivity.this, LeadSearchResultsActivity.class);
                searchNewLeadsIntent.putExtra("status", 0);
                // Only the new-leads tile passes allowNewData, and each lead tile passes its own
                // status value.
                searchNewLeadsIntent.putExtra("allowNewData", true);
                DashboardActivity.this.startActivity(searchNewLeadsIntent);
            }
        });
        leadNewCount = (TextView) findViewById(R.id.lead_count_new_value);

        findViewById(R.id.lead_count_cbr_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.onNavigationItemChosen();
                Intent searchCbrLeadsIntent = new Intent();
                searchCbrLeadsIntent.setClass(DashboardActivity.this, LeadSearchResultsActivity.class);
                searchCbrLeadsIntent.putExtra("status", 1);
                DashboardActivity.this.startActivity(searchCbrLeadsIntent);
            }
        });
        leadCbrCount = (TextView) findViewById(R.id.lead_count_cbr_value);

        findViewById(R.id.lead_count_ip_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.onNavigationItemChosen();
                Intent searchIpLeadsIntent = new Intent();
                searchIpLeadsIntent.setClass(DashboardActivity.this, LeadSearchResultsActivity.class);
                searchIpLeadsIntent.putExtra("status", 2);
                DashboardActivity.this.startActivity(searchIpLeadsIntent);
            }
        });
        leadIpCount = (TextView) findViewById(R.id.lead_count_ip_value);

        findViewById(R.id.client_count_glass_igloo_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.onNavigationItemChosen();
                Intent searchIglooClientsIntent = new Intent();
                searchIglooClientsIntent.setClass(DashboardActivity.this, ClientSearchResultsActivity.class);
                searchIglooClientsIntent.putExtra("glassIgloo", 1);
                DashboardActivity.this.startActivity(searchIglooClientsIntent);
            }
        });
        glassIglooCount = (TextView) findViewById(R.id.client_count_glass_igloo_value);

        findViewById(R.id.client_count_total_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardActivity.this.onNavigationItemChosen();
                Intent showClientsIntent = new Intent();
                showClientsIntent.setClass(DashboardActivity.this, ClientListActivity.class);
                DashboardActivity.this.startActivity(showClientsIntent);
            }
        });
        totalClientCount = (TextView) findViewById(R.id.client_count_total_value);

        smsKeywordsHeader = (TextView) findViewById(R.id.sms_keywords_header);
        dnisHeader = (TextView) findViewById(R.id.dnis_header);

        // SMS keywords and DNIS lists
        smsKeywordList = (EmptyRecyclerView) findViewById(R.id.sms_keyword_list);
        smsKeywordsEmpty = (TextView) findViewById(R.id.sms_keywords_empty);
        // The empty view stands in for the list when it has no rows. Nested scrolling is turned
        // off because the list sits inside the swipe-refresh content.
        smsKeywordList.setEmptyView(smsKeywordsEmpty);
        smsKeywordList.setNestedScrollingEnabled(false);
        LinearLayoutManager smsLayoutManager = (LinearLayoutManager) smsKeywordList.getLayoutManager();
        DividerItemDecoration smsItemDecoration = new DividerItemDecoration(smsKeywordList.getContext(), smsLayoutManager.getOrientation());
        smsKeywordList.addItemDecoration(smsItemDecoration);
        EmptyRecyclerView dnisList = (EmptyRecyclerView) findViewById(R.id.dnis_list);
        dnisList.setEmptyView(findViewById(R.id.dnis_empty));
        dnisList.setNestedScrollingEnabled(false);
        LinearLayoutManager dnisLayoutManager = (LinearLayoutManager) dnisList.getLayoutManager();
        DividerItemDecoration dnisItemDecoration = new DividerItemDecoration(dnisList.getContext(), dnisLayoutManager.getOrientation());
        dnisList.addItemDecoration(dnisItemDecoration);

        // Refresh layout
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });

        // On recreation a saved stale flag overrides the saved state, so an interrupted fetch is
        // retried rather than showing old data as loaded.
        if (savedState != null) {
            currentState = savedState.getInt("currentState");
            shouldFetchData = savedState.getBoolean("shouldFetchData");
            if (shouldFetchData) {
                currentState = 1;
            }
            dashboardData = savedState.getParcelable("dashboardData");
            if (dashboardData == null) {
                dashboardData = new DashboardData();
            }
        } else {
            currentState = 1;
            shouldFetchData = true;
            dashboardData = new DashboardData();
        }

        // The adapters are built only after dashboardData is settled, so they receive the keyword
        // lists of the restored or new object.
        smsKeywordAdapter = new SimpleListAdapter(dashboardData.smsKeywords);
        smsKeywordList.setAdapter(smsKeywordAdapter);
        dnisAdapter = new SimpleListAdapter(dashboardData.dnisNumbers);
        dnisList.setAdapter(dnisAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == android.R.id.home) {
            // The toolbar's home button shows the menu icon set in onCreate and opens the drawer
            // here, instead of navigating up.
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else if (menuItemId == R.id.menu_item_refresh) {
            startRefresh();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public final void startRefresh() {
        RequestManager requestManager = RequestManager.getInstance();
        // Cancels any request still under this activity's tag first, so an older response cannot
        // land after the new one starts.
        requestManager.cancelAll(this);

        // When the loading panel is up (the retry state), the retry button is swapped for the
        // spinner. The swipe indicator is turned on in every case.
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            refreshButton.setEnabled(false);
            refreshButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        swipeRefresh.setRefreshing(true);

        loadDashboard();
    }

    public final void showDashboardData() {
        // Each count is formatted with the default locale, so digits follow the device locale. For
        // example, newLeads 7 shows as 7 in an English locale.
        leadNewCount.setText(String.format(Locale.getDefault(), "%d", dashboardData.newLeads));
        leadCbrCount.setText(String.format(Locale.getDefault(), "%d", dashboardData.callbackRequiredLeads));
        leadIpCount.setText(String.format(Locale.getDefault(), "%d", dashboardData.inProgressLeads));
        glassIglooCount.setText(String.format(Locale.getDefault(), "%d", dashboardData.glassIglooClients));
        totalClientCount.setText(String.format(Locale.getDefault(), "%d", dashboardData.totalClients));

        String accountType = userSession.get("accountType");
        // The SMS keyword header, list and empty view are hidden unless the session's accountType
        // is agent. For agents the header's plural form is chosen from the keyword count, for
        // example the singular form for one keyword.
        if (! accountType.equals("agent")) {
            smsKeywordsHeader.setVisibility(View.GONE);
            smsKeywordList.setVisibility(View.GONE);
            smsKeywordsEmpty.setVisibility(View.GONE);
        } else {
            smsKeywordsHeader.setText(getResources().getQuantityString(
                    R.plurals.title_sms_keyword_list, dashboardData.smsKeywords.size()));
        }
        // The DNIS header is shown for every account type, with its plural form chosen from the
        // number of DNIS entries.
        dnisHeader.setText(getResources().getQuantityString(
                R.plurals.title_dnis_list, dashboardData.dnisNumbers.size()));

        loadingContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    public void loadDashboard() {
        // Marks the screen as loading before the request goes out, so a state saved mid-request
        // resumes as a fetch.
        currentState = 1;

        DashboardAccountsListener accountsListener = new DashboardAccountsListener(this);
        DashboardErrorListener errorListener = new DashboardErrorListener(this);

        // The request is only sent once both credentials are present.
        String userId = accountApi.username;
        // With a null or empty id or token, no request is sent and the error listener is called.
        if (userId != null && !userId.equals("")) {
            String authToken = accountApi.password;
            if (authToken != null && !authToken.equals("")) {
                // The query parameters base_info=0 and include=dashboard are added to the accounts
                // endpoint, and the request carries no body.
                String url = Uri.parse("https://api.service.example/accounts").buildUpon()
                        .appendQueryParameter("base_info", "0").appendQueryParameter("include", "dashboard").build()
                        .toString();
                AuthorizedJsonRequest jsonRequest = new AuthorizedJsonRequest(Request.Method.GET, url, null, accountsListener, errorListener);
                jsonRequest.userId = accountApi.username;
                jsonRequest.authToken = accountApi.password;
                // The request tag is accountApi.requestTag, which is this activity, so
                // cancelAll(this) in startRefresh and onPause removes it.
                jsonRequest.setTag(accountApi.requestTag);
                RequestManager.getInstance().add(jsonRequest);
            } else errorListener.onErrorResponse(new AuthFailureError());
        } else errorListener.onErrorResponse(new AuthFailureError());
    }

    public final void showErrorState() {
        refreshButton.setEnabled(true);
        // The retry button's listener is set each time the error state is shown, and it calls
        // startRefresh like the menu and swipe actions.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRefresh();
            }
        });
        progressBar.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);

        // If content was on screen, it is hidden and the loading panel brought back, so the retry
        // button is visible in place of the content.
        if (loadingContainer.getVisibility() != View.VISIBLE) {
            contentContainer.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNavigationItemChosen() {
        /* Allow returning to the dashboard home to refresh the dashboard data. */
        shouldFetchData = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests under this activity's tag are dropped while the screen is not in the
        // foreground.
        RequestManager requestManager = RequestManager.getInstance();
        requestManager.cancelAll(this);
        try {
            // onResume may have returned before registering the receiver, and any exception from
            // unregistering is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        } catch (Exception exception) {
            /* Fail silently. */
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is read again because it may have changed while another screen was in front.
        userSession = AppUtils.getSessionManager().getSessionData();
        // When AppUtils.checkSession returns false, resume stops here: no state is shown and the receiver is not
        // registered.
        if (! AppUtils.checkSession(this, userSession)) {
            return;
        }

        // Highlights the dashboard entry in the drawer each time the screen returns from another
        // drawer destination.
        navigationView.setCheckedItem(R.id.navigation_item_dashboard);
        if (shouldFetchData) {
            currentState = 1;
        }

        switch (currentState) {
            // The default branch handles state 1 and any value other than 2 or 4, and it always
            // starts a new load.
            default:
                loadingContainer.setVisibility(View.VISIBLE);
                // The loading screen takes the content's place and shows its spinner, not the retry.
                contentContainer.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadDashboard();
                break;
            case 2:
                showDashboardData();
                break;
            case 4:
                showErrorState();
                break;
        }

        IntentFilter filter = new IntentFilter();
        // Registered on every successful resume and removed in onPause, so broadcasts are handled
        // only while the screen is in the foreground.
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_LEAD");
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO");
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN");
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outStateBundle) {
        super.onSaveInstanceState(outStateBundle);
        outStateBundle.putInt("currentState", currentState);
        outStateBundle.putBoolean("shouldFetchData", shouldFetchData);
        outStateBundle.putParcelable("dashboardData", dashboardData);
    }

    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent dataIntent) {
            String updateAction = dataIntent.getAction();
            if (updateAction != null) {
                switch (updateAction) {
                    case "com.homeonthephone.android.intent.ACTION_NEW_LEAD":
                        // A new lead starts a full refresh, including cancelling any request still
                        // pending.
                        startRefresh();
                        break;
                    case "com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA":
                    case "com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO":
                        // Account data or photo changes only redraw the drawer header from a fresh
                        // session read, and the counts are left as they are.
                        userSession = AppUtils.getSessionManager().getSessionData();
                        AppUtils.fillDrawerHeader(navigationView, userSession);
                        break;
                    case "com.homeonthephone.android.intent.ACTION_NEW_AUTH_TOKEN":
                        userSession = AppUtils.getSessionManager().getSessionData();
                        // Only the token is updated, so the next loadDashboard sends the new
                        // credential. The user id stays as set in onCreate.
                        accountApi.password = userSession.get("authToken");
                        break;
                }
            }
        }
    };
}

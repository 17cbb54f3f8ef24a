/*
 * Shows the lead list screen with a navigation drawer. onCreate sets the toolbar's home button to
 * a menu icon, loads the session map and adds the list fragment under the tag "F_LeadList" unless
 * the fragment manager already holds one. It also wires the drawer and fills its header from the
 * session map. Each onResume reloads the session map. Only when AppUtils.checkSession accepts it
 * does onResume mark the leads drawer item and register dataReceiver for two account broadcasts,
 * and onPause removes that receiver again.
 */
package com.welvozo.android;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listing.LeadListFragment;
import app.common.ConfirmDialogFragment;
import app.common.DrawerNavigationListener;
import app.common.ErrorHandler;
import com.android.volley.VolleyError;

import com.google.android.material.navigation.NavigationView;
import com.homeonthephone.android.R;

import java.util.Map;

/**
 * Hosts the lead list fragment and the navigation drawer. errorShowing lets only the first
 * server or network error reach the ErrorHandler until onDismissed clears it.
 */
public class LeadListActivity extends AppCompatActivity implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {
    /**
     * Looked up in onCreate and used by both back handling and the toolbar's home button, so it
     * must be set before either can run.
     */
    public DrawerLayout drawerLayout;
    public ErrorHandler errorHandler;
    public NavigationView navigationView;
    /**
     * Registered only in onResume and removed in onPause, so sessionData and the navigation view are
     * refreshed only while this screen is in front.
     */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LeadListActivity.this.sessionData = AppUtils.getSessionManager().getSessionData();
            AppUtils.fillDrawerHeader(LeadListActivity.this.navigationView, LeadListActivity.this.sessionData);
        }
    };
    public boolean errorShowing = false;
    /**
     * Read in onCreate, replaced on every onResume and on every account broadcast, and passed each
     * time to AppUtils.fillDrawerHeader to redraw the drawer header.
     */
    public Map<String, String> sessionData;

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press for itself: it closes and the press is consumed, so
        // the activity is only left when the drawer is already shut.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_leads_list);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Read before the fragment and drawer setup because the header fill at the end of onCreate
        // needs it.
        this.sessionData = AppUtils.getSessionManager().getSessionData();
        this.errorHandler = new ErrorHandler(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager brings back the fragment it already held under
        // this tag, so adding only when the lookup is null keeps a second list from being stacked
        // into leadRootView.
        if (fragmentManager.findFragmentByTag("F_LeadList") == null) {
            Bundle arguments = new Bundle();
            // The list fragment is told through this argument that it may take new data.
            arguments.putBoolean("allowNewData", true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment leadListFragment = new LeadListFragment();
            leadListFragment.setArguments(arguments);
            transaction.add(R.id.leadRootView, leadListFragment, "F_LeadList");
            transaction.commit();
        }
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.navigationView = (NavigationView) findViewById(R.id.navigationView);
        // The listener gets the drawer so it can close it after an item is chosen.
        this.navigationView.setNavigationItemSelectedListener(new DrawerNavigationListener(this, this.drawerLayout));
        AppUtils.fillDrawerHeader(this.navigationView, this.sessionData);
    }

    @Override
    public void onServerError(int code, String message) {
        if (!this.errorShowing) {
            this.errorShowing = true;
            this.errorHandler.handleServerError(code);
        }
    }

    @Override
    public void onNetworkError(VolleyError error) {
        if (!this.errorShowing) {
            this.errorShowing = true;
            this.errorHandler.handleNetworkError(error);
        }
    }

    @Override
    public void onDismissed() {
        this.errorShowing = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the search action to the toolbar, and the result of the superclass call is returned
        // so its menu handling still applies.
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            // The home button opens the drawer from the start edge, as in onBackPressed.
            this.drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else if (itemId != R.id.menu_item_search) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            startActivity(new Intent(this, LeadSearchActivity.class));
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the receiver only when the session check passes, so this can run with
        // nothing registered; any exception from the call is dropped so the pause finishes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dataReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each return to the screen, because the session map can change while
        // another screen is in front.
        this.sessionData = AppUtils.getSessionManager().getSessionData();
        // When the check fails, nothing else happens here: the drawer item is not marked and no
        // receiver is registered.
        if (AppUtils.checkSession(this, this.sessionData)) {
            this.navigationView.setCheckedItem(R.id.navigation_item_leads);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
            intentFilter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.dataReceiver, intentFilter);
        }
    }
}

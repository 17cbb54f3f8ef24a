/*
 * Shows listings by hosting a ListingResultsFragment with userListingsOnly set to 1, inside a
 * navigation drawer whose header is filled from the session data. The toolbar's home button opens
 * the drawer, and back closes an open drawer before anything else. Each resume re-reads the
 * session, checks it, marks the my-listings navigation item and registers accountDataReceiver.
 * onPause unregisters it, so header refreshes arrive only while the screen is in front.
 * errorShowing gates the two error callbacks the same way until onDismissed clears it.
 */
package com.welvozo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listing.ListingResultsFragment;
import app.common.ConfirmDialogFragment;
import app.common.DrawerNavigationListener;
import app.common.ErrorHandler;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.homeonthephone.android.R;

import java.util.Map;

public class ListingListActivity extends AppCompatActivity implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {
    public Map<String, String> sessionData;
    /**
     * Both are set in onCreate before back, the home button or the receiver can use them.
     */
    public DrawerLayout drawer;
    public NavigationView navigation;
    /**
     * Refreshes the session data and the navigation view on each account data or photo broadcast. It
     * only receives while registered between onResume and onPause.
     */
    public final BroadcastReceiver accountDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sessionData = AppUtils.getSessionManager().getSessionData();
            AppUtils.fillDrawerHeader(navigation, sessionData);
        }
    };
    public boolean errorShowing = false;
    public ErrorHandler errorHandler;

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; otherwise back is handled by super.onBackPressed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listings_list);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is replaced by a menu icon, because the home button opens the drawer
            // instead of going up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sessionData = AppUtils.getSessionManager().getSessionData();

        errorHandler = new ErrorHandler(this);

        FragmentManager fm = getSupportFragmentManager();
        // Created only when absent, so a fragment restored after recreation is kept and not added
        // a second time.
        Fragment listingListFragment = fm.findFragmentByTag("F_ListingList");
        if (listingListFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("userListingsOnly", 1);

            FragmentTransaction ft = fm.beginTransaction();
            listingListFragment = new ListingResultsFragment();
            listingListFragment.setArguments(bundle);
            ft.add(R.id.listingRootView, listingListFragment, "F_ListingList");
            ft.commit();
        }

        drawer = findViewById(R.id.drawer_layout);
        navigation = findViewById(R.id.navigationView);
        navigation.setNavigationItemSelectedListener(new DrawerNavigationListener(this, drawer));
        // First fill of the header. Later fills come from accountDataReceiver.
        AppUtils.fillDrawerHeader(navigation, sessionData);
    }

    @Override
    public void onServerError(int errorCode, String errorDescription) {
        // While one error is showing, later server or network errors are dropped.
        if (!errorShowing) {
            errorShowing = true;
            errorHandler.handleServerError(errorCode);
        }
    }

    @Override
    public void onNetworkError(VolleyError error) {
        if (!errorShowing) {
            errorShowing = true;
            errorHandler.handleNetworkError(error);
        }
    }

    @Override
    public void onDismissed() {
        errorShowing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // onResume returns before registering when the session check fails, so this can run
            // without a matching registration. Any exception thrown here is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(accountDataReceiver);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session data is re-read on every resume because it can change while the activity is
        // paused and the receiver is unregistered.
        sessionData = AppUtils.getSessionManager().getSessionData();
        // A failed check skips both the item highlight and the receiver registration.
        if (!AppUtils.checkSession(this, sessionData)) { return; }
        navigation.setCheckedItem(R.id.navigation_item_my_listings);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
        filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // app process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountDataReceiver, filter);
    }
}

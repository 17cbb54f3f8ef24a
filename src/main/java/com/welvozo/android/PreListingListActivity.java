/*
 * Lists pre-listings in a tab pager of two PreListingFragment pages, the user's own first and the
 * brokerage's second, plus a navigation drawer that every layout variant shares. The add button
 * starts PreListingAddActivity with request code 1, and onActivityResult appends the returned
 * listing JSON straight into the first page's list and id index. While the activity is resumed
 * with the permission, a local broadcast receiver refreshes the drawer header from re-read session
 * data. Server and network errors from the fragments go through errorShowing, so only one error is
 * handled until the dialog reports its dismissal.
 */
package com.welvozo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import app.listing.PreListingFragment;
import app.listing.prelisting.PreListing;
import app.common.TabPagerAdapter;
import app.common.ConfirmDialogFragment;
import app.common.DrawerNavigationListener;
import app.common.ErrorHandler;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.homeonthephone.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's own and the brokerage's pre-listings as two tabs when the session data
 * grant permissionPreListing. Otherwise it shows a disabled layout with only the toolbar and the
 * navigation drawer.
 */
public class PreListingListActivity extends AppCompatActivity implements
    ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener,
    PreListingFragment.ViewPagerHost {

  /**
   * Pages sit in the order they are added in onCreate, so index 0 is the own-listing page, which
   * onActivityResult relies on.
   */
  public TabPagerAdapter pagerAdapter;
  public ErrorHandler errorHandler;
  public ViewPager viewPager;
  public DrawerLayout drawerLayout;
  public NavigationView navigationView;

  /**
   * A map of strings, so flags such as permissionPreListing are stored as text and parsed where
   * they are used; it is read again in onResume and in the account receiver.
   */
  public Map<String, String> sessionData;

  /**
   * Set when an error is passed to errorHandler and cleared only in onDismissed, so errors
   * arriving while a dialog is up are dropped.
   */
  public boolean errorShowing = false;

  // ************************************************************************
  // ACTIVITY LIFECYCLE
  // ************************************************************************

  public boolean permissionPreListing = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sessionData = AppUtils.getSessionManager().getSessionData();
    // parseBoolean gives true only for "true" in any letter case, and a missing key (null) gives
    // false, so any other value leads to the disabled layout.
    permissionPreListing = Boolean.parseBoolean(sessionData.get("permissionPreListing"));

    // Both layouts must contain main_toolbar, drawer_layout and navigationView, because those
    // lookups below run whatever the permission.
    setContentView(permissionPreListing ? R.layout.activity_prelistings_list
        : R.layout.activity_prelistings_disabled);
    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);
    final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Without the permission, errorHandler, viewPager and pagerAdapter stay null. Every other
    // method checks permissionPreListing before it uses them.
    if (permissionPreListing) {
      // 0 is both the default and the first tab, so a missing extra opens the own-listing page.
      final int openTabId = getIntent().getIntExtra("currentTab", 0);

      errorHandler = new ErrorHandler(this);
      viewPager = (ViewPager) findViewById(R.id.viewpager);
      pagerAdapter = new TabPagerAdapter(this, R.array.titles_pre_listing_list);
      viewPager.setAdapter(pagerAdapter);

      Bundle fragmentArgs = new Bundle();
      fragmentArgs.putString("listingOwner", "self");
      // Both pages use the same fragment class; only the listingOwner value in their arguments
      // ("self" or "brokerage") tells them apart.
      pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(PreListingFragment.class, fragmentArgs));
      // refresh the pager after adding a page
      pagerAdapter.notifyDataSetChanged();

      fragmentArgs = new Bundle();
      fragmentArgs.putString("listingOwner", "brokerage");
      pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(PreListingFragment.class, fragmentArgs));
      pagerAdapter.notifyDataSetChanged();

      final TabLayout tabLayout = (TabLayout) findViewById(R.id.pager_tabs);
      tabLayout.setupWithViewPager(viewPager);

      // Saved state wins over the intent extra, so after recreation the tab the user last picked
      // is kept. The openTabId check skips a needless move to tab 0.
      if (savedInstanceState != null) {
        viewPager.setCurrentItem(savedInstanceState.getInt("currentTab", 0));
      } else if (openTabId != 0) {
        viewPager.setCurrentItem(openTabId);
      }

      final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
      fab.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          final Intent addIntent = new Intent(PreListingListActivity.this, PreListingAddActivity.class);
          // Request code 1 is the only one onActivityResult acts on.
          startActivityForResult(addIntent, 1);
        }
      });
    }

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    navigationView = (NavigationView) findViewById(R.id.navigationView);
    navigationView.setNavigationItemSelectedListener(new DrawerNavigationListener(this, drawerLayout));
    AppUtils.fillDrawerHeader(navigationView, sessionData);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Session data is re-read on every resume. When checkSession reports false, the method stops
    // before the drawer item is checked and before the receiver is registered.
    sessionData = AppUtils.getSessionManager().getSessionData();

    if (!AppUtils.checkSession(this, sessionData)) {
      return;
    }

    navigationView.setCheckedItem(R.id.navigation_item_pre_listings);

    if (!permissionPreListing) {
      return;
    }

    // Registered here and unregistered in onPause, so the drawer header is refreshed only while
    // the activity is in the foreground.
    final IntentFilter filter = new IntentFilter();
    filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
    filter.addAction("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO");
    LocalBroadcastManager.getInstance(this).registerReceiver(accountDataReceiver, filter);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (!permissionPreListing) {
      return;
    }

    // Guarded because viewPager is null without the permission.
    outState.putInt("currentTab", viewPager.getCurrentItem());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the add screen's successful result with data goes on. Request 1 is started only from
    // the fab, which is wired only with the permission, so pagerAdapter and viewPager exist past
    // this check.
    if (requestCode != 1 || resultCode != RESULT_OK || data == null) {
      return;
    }

    // Null if the first page's fragment has not been created yet; the new listing is then not
    // added locally.
    final PreListingFragment fragment =
        (PreListingFragment) pagerAdapter.getRegisteredFragment(0);
    if (fragment != null) {
      viewPager.setCurrentItem(0);

      // The extra is a JSON listing whose "listing" field is its id. If the list held 3 items, the
      // new one goes to position 3 and listingIndex maps its id to 3 (size 4 minus 1).
      final String listingData = data.getStringExtra("listing");
      try {
        final JSONObject listingJson = new JSONObject(listingData);
        fragment.listings.add(new PreListing(listingJson));
        fragment.listingIndex.put(listingJson.getString("listing"),
            fragment.listings.size() - 1);
        // tell the list adapter that its data changed
        fragment.adapter.notifyDataSetChanged();
      } catch (JSONException e) {
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (!permissionPreListing) {
      return;
    }

    // Runs even when onResume returned before registering; the catch swallows whatever the
    // unregister throws in that case.
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(accountDataReceiver);
    } catch (Exception e) {
    }
  }

  @Override
  public ViewPager getPager() {
    // Lets the hosted fragments reach the pager; it returns null without the permission.
    return viewPager;
  }

  // ************************************************************************
  // MENU, PAGES, AND FRAGMENTS
  // ************************************************************************

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The pre-listing menu is inflated only with the permission; the disabled layout gets just the
    // default items.
    if (permissionPreListing) {
      getMenuInflater().inflate(R.menu.prelisting_index, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();

    if (id == android.R.id.home) {
      // open the navigation drawer
      drawerLayout.openDrawer(Gravity.START);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  // ************************************************************************
  // CALLBACK INTERFACE METHODS
  // ************************************************************************

  @Override
  public void onDismissed() {
    this.errorShowing = false;
  }

  @Override
  public void onServerError(int statusCode, String message) {
    // Only the status code reaches the handler; the message is not used.
    if (!errorShowing) {
      this.errorShowing = true;
      errorHandler.handleServerError(statusCode);
    }
  }

  @Override
  public void onNetworkError(VolleyError error) {
    if (!errorShowing) {
      this.errorShowing = true;
      errorHandler.handleNetworkError(error);
    }
  }

  // ************************************************************************
  // EVENT HANDLING
  // ************************************************************************

  public final BroadcastReceiver accountDataReceiver = new BroadcastReceiver() {
    // Reads the session again instead of the intent's contents, so both action types get the same
    // handling.
    @Override
    public void onReceive(Context context, Intent intent) {
      // The session data is read again so the drawer reflects the new account data.
      sessionData = AppUtils.getSessionManager().getSessionData();
      AppUtils.fillDrawerHeader(navigationView, sessionData);
    }
  };

  @Override
  public void onBackPressed() {
    // close the navigation drawer if open
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawers();
      return;
    }
    // otherwise let the back-press dispatcher handle it
    super.onBackPressed();
  }
}

/*
 * Shows one pre-listing, whose id and owner come from the launching intent. For the user's own
 * listing ("self") it builds two tabs, a PreListingViewFragment and a PreListingRepliesFragment.
 * The view fragment reports loading, errors and loaded data through PreListingCallbacks, and this
 * activity forwards the listing's "replies" array to the replies page at index 1. For any other
 * owner a single PreListingViewFragment goes into prelistingRootView under a tag.
 * launchedFromNotification, kept across recreation, decides which notification is cleared and how
 * Up navigates.
 */
package com.welvozo.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.listing.PreListingRepliesFragment;
import app.listing.PreListingViewFragment;
import app.common.RequestManager;
import app.common.ContactOptionsDialogFragment;
import app.common.TabPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.homeonthephone.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingViewActivity extends AppCompatActivity implements
    PreListingViewFragment.PreListingCallbacks,
    ContactOptionsDialogFragment.OnContactOptionListener {

  /**
   * Both come from the intent. listingOwner is dereferenced with equals() in nearly every method,
   * so the intent must carry it.
   */
  public String listingId;
  public String listingOwner;
  public TabPagerAdapter pagerAdapter;
  public ViewPager viewPager;

  /**
   * Taken from the intent, or from saved state after recreation; it changes Up handling and
   * triggers clearing a notification in onCreate.
   */
  public boolean launchedFromNotification = false;

  // ************************************************************************
  // ACTIVITY LIFECYCLE
  // ************************************************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent callingIntent = getIntent();
    listingId = callingIntent.getStringExtra("listing");
    listingOwner = callingIntent.getStringExtra("listingOwner");
    final int openTabId = callingIntent.getIntExtra("currentTab", 0);
    launchedFromNotification =
        callingIntent.getBooleanExtra("launchedFromNotification", false);

    // The own-listing layout must provide viewpager and pager_tabs, and the other layout must
    // provide prelistingRootView.
    setContentView(listingOwner.equals("self") ? R.layout.activity_prelisting_view_own
        : R.layout.activity_prelisting_view_brokerage);
    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);

    final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    final boolean isOwnListing = listingOwner.equals("self");
    if (isOwnListing) {
      viewPager = (ViewPager) findViewById(R.id.viewpager);
      pagerAdapter = new TabPagerAdapter(this, R.array.titles_pre_listing_view);
      viewPager.setAdapter(pagerAdapter);

      final Bundle fragmentArgs = new Bundle();
      fragmentArgs.putString("listing", listingId);
      // The same Bundle instance is passed to both pages, so each receives the listing id and
      // shouldFetchData false.
      fragmentArgs.putBoolean("shouldFetchData", false);
      pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(PreListingViewFragment.class, fragmentArgs));
      // refresh the pager after adding a page
      pagerAdapter.notifyDataSetChanged();
      // The replies page is index 1, which every callback below fetches with
      // getRegisteredFragment(1).
      pagerAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(PreListingRepliesFragment.class, fragmentArgs));
      pagerAdapter.notifyDataSetChanged();

      final TabLayout tabLayout = (TabLayout) findViewById(R.id.pager_tabs);
      tabLayout.setupWithViewPager(viewPager);

      // Saved values override the intent's tab and flag, so recreation restores what the user last
      // saw.
      if (savedInstanceState != null) {
        viewPager.setCurrentItem(savedInstanceState.getInt("currentTab", 0));
        launchedFromNotification = savedInstanceState.getBoolean("launchedFromNotification",
            false);
      } else if (openTabId != 0) {
        viewPager.setCurrentItem(openTabId);
      }
    } else {
      if (savedInstanceState != null) {
        launchedFromNotification = savedInstanceState.getBoolean("launchedFromNotification",
            false);
      }

      final FragmentManager fragmentManager = getSupportFragmentManager();
      // After recreation the fragment manager restores the tagged fragment, so a new one is added
      // only when none is found; otherwise two would stack.
      final Fragment fragment = fragmentManager.findFragmentByTag("F_PreListingView");
      if (fragment == null) {
        // begin a new transaction on the fragment manager
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment newFragment = new PreListingViewFragment();
        final Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("listing", listingId);
        newFragment.setArguments(fragmentArgs);
        // add the fragment under its tag
        transaction.add(R.id.prelistingRootView, newFragment, "F_PreListingView");
        transaction.commit();
      }
    }

    // This runs on every onCreate, including recreation, because the flag is restored from saved
    // state first.
    if (launchedFromNotification) {
      if (isOwnListing) {
        AppUtils.clearNotification(this, 3);
      } else {
        AppUtils.clearNotification(this, 1);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The result of checkSession is not used here.
    AppUtils.checkSession(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // viewPager exists only for own listings; without this check the other case would throw a
    // NullPointerException.
    if (listingOwner.equals("self")) {
      outState.putInt("currentTab", viewPager.getCurrentItem());
    }
    outState.putBoolean("launchedFromNotification", launchedFromNotification);
  }

  // ************************************************************************
  // MENU, PAGES, AND FRAGMENTS
  // ************************************************************************

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == android.R.id.home) {
      // From a notification there may be no previous screen to go back to, so Up rebuilds the
      // parent instead of just finishing.
      if (launchedFromNotification) {
        if (listingOwner.equals("self")) {
          AppUtils.navigateUpFromNotification(this);
        } else {
          // The parent comes from the manifest's parent declaration; the currentTab extra of 1
          // asks it for its second tab.
          final Intent upIntent = NavUtils.getParentActivityIntent(this);
          upIntent.putExtra("currentTab", 1);
          navigateUpTo(upIntent);
        }
      } else {
        if (listingOwner.equals("self")) {
          final PreListingRepliesFragment fragment =
              (PreListingRepliesFragment) pagerAdapter.getRegisteredFragment(1);
          if (fragment != null) {
            // Reuses the calling intent as the result and adds the id and reply counts under
            // result code 102. When the replies page was never created, no result is set and the
            // caller gets the default.
            final Intent resultIntent = getIntent();
            resultIntent.putExtra("listing", listingId);
            resultIntent.putExtra("replyCount", fragment.replyCount);
            resultIntent.putExtra("replyCountNew", fragment.newReplyCount);
            setResult(102, resultIntent);
          }
        }
        finish();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  // ************************************************************************
  // CALLBACK INTERFACE METHODS
  // ************************************************************************

  @Override
  public void onLoadingStarted(boolean showSpinner) {
    // A spinner load on an own listing empties the replies page and cancels the requests
    // RequestManager holds for that fragment, so stale replies do not arrive after the reload.
    if (listingOwner.equals("self") && showSpinner) {
      final PreListingRepliesFragment fragment =
          (PreListingRepliesFragment) pagerAdapter.getRegisteredFragment(1);
      if (fragment != null) {
        fragment.resetReplies();
        RequestManager.getInstance().cancelAll(fragment);
      }
    }
  }

  @Override
  public void onListingError() {
    // null tells the replies page that no replies are available.
    if (listingOwner.equals("self")) {
      final PreListingRepliesFragment fragment =
          (PreListingRepliesFragment) pagerAdapter.getRegisteredFragment(1);
      if (fragment != null) {
        fragment.onRepliesLoaded(null);
      }
    }
  }

  @Override
  public void onListingLoaded(JSONObject listing) {
    if (listingOwner.equals("self")) {
      final PreListingRepliesFragment fragment =
          (PreListingRepliesFragment) pagerAdapter.getRegisteredFragment(1);
      if (fragment != null) {
        try {
          // A listing without a "replies" array is handled like an error, with null.
          fragment.onRepliesLoaded(listing.getJSONArray("replies"));
        } catch (JSONException e) {
          fragment.onRepliesLoaded(null);
        }
      }
    }
  }

  @Override
  public void onContactOptionSelected(int optionId) {
    if (listingOwner.equals("self")) {
      final PreListingRepliesFragment fragment =
          (PreListingRepliesFragment) pagerAdapter.getRegisteredFragment(1);
      if (fragment != null) {
        // Option ids 0, 1 and 2 are call, SMS and email for the reply at currentItem, as the
        // dialog sends them. Other ids do nothing.
        switch (optionId) {
          case 2:
            // currentItem indexes replies, so it must point at an existing reply or get() throws.
            AppUtils.sendEmail(fragment.getActivity(),
                fragment.replies.get(fragment.currentItem).email);
            break;
          case 1:
            AppUtils.sendSms(fragment.getActivity(),
                fragment.replies.get(fragment.currentItem).mobilePhone);
            break;
          case 0:
            AppUtils.dial(fragment.getActivity(),
                fragment.replies.get(fragment.currentItem).phone);
            break;
        }
      }
    }
  }
}

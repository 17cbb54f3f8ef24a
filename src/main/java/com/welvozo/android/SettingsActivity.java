package com.welvozo.android;

import a.b.k.l;
import a.k.a.j;
import a.k.a.t;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.listing.NotificationPreferencesFragment;
import b.e.a.b.d.e;

import com.homeonthephone.android.R;

public class SettingsActivity extends l {

  // ************************************************************************
  // ACTIVITY LIFECYCLE
  // ************************************************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    a(toolbar);

    a.b.k.a_2 actionBar = y();
    if (actionBar != null) {
      actionBar.c(true);
    }

    Bundle args = new Bundle();
    args.putBoolean("hasNotifyPreferences", e.d.b(this) == 0);
    // The pre-listing flag comes from the "DataStore" preferences rather than the AppSession
    // settings used by the list screen. It defaults to false when absent.
    SharedPreferences dataStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
    args.putBoolean("hasPreListingPreferences",
        dataStore.getBoolean("permissionPreListing", false));

    NotificationPreferencesFragment settingsFragment = new NotificationPreferencesFragment();
    // The two flags reach the fragment through its arguments Bundle.
    settingsFragment.e(args);

    j fragMgr = s();
    t transaction = fragMgr.a();
    transaction.a(R.id.fragment_container, settingsFragment);
    transaction.a();
  }

  // ************************************************************************
  // MENU, PAGES, AND FRAGMENTS
  // ************************************************************************

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.settings, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        finish();
        return true;

      case R.id.menu_item_help_overflow:
        Intent settingsIntent = new Intent(this, HelpActivity.class);
        startActivity(settingsIntent);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
}

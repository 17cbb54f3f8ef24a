/*
 * Hosts a NotificationPreferencesFragment in fragment_container and tells it, through arguments,
 * which preference groups to offer. One flag is whether Google Play services is available; the
 * other is permissionPreListing from the private "DataStore" SharedPreferences, not from the
 * session map the pre-listing screens read. The toolbar's home item closes the screen, and an
 * overflow item opens HelpActivity.
 */
package com.welvozo.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.listing.NotificationPreferencesFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.homeonthephone.android.R;

public class SettingsActivity extends AppCompatActivity {

  // ************************************************************************
  // ACTIVITY LIFECYCLE
  // ************************************************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);

    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    Bundle args = new Bundle();
    // Availability is checked on every onCreate, so a change in Play services shows up the next
    // time the screen is built.
    args.putBoolean("hasNotifyPreferences", GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
    SharedPreferences dataStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
    // Defaults to false, so without a stored flag the pre-listing preferences are not offered.
    args.putBoolean("hasPreListingPreferences",
        dataStore.getBoolean("permissionPreListing", false));

    NotificationPreferencesFragment settingsFragment = new NotificationPreferencesFragment();
    settingsFragment.setArguments(args);

    FragmentManager fragMgr = getSupportFragmentManager();
    FragmentTransaction transaction = fragMgr.beginTransaction();
    // replace(), not add(), so after recreation the restored fragment is swapped for a new one
    // built with freshly computed arguments instead of being stacked on top of it.
    transaction.replace(R.id.fragment_container, settingsFragment);
    transaction.commit();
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
        // Home simply finishes, returning to whichever screen opened settings.
        finish();
        return true;

      case R.id.menu_item_help_overflow:
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
        return true;

      default:
        // Other items, including any added by the base class, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
  }
}

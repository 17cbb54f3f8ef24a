/*
 * Results screen that hosts a single ListingResultsFragment and copies the search criteria from
 * the launch intent into its arguments the first time. It acts as the error listener: server and
 * network errors go to one ErrorHandler, and the errorShowing flag keeps a second error from being
 * shown until onDismissed reports that the dialog closed. Whether the screen was opened from a
 * notification is kept across recreation and decides where Up leads.
 */
package com.welvozo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.listing.ListingResultsFragment;
import com.android.volley.VolleyError;

import com.homeonthephone.android.R;

import java.util.Map;

public class ListingSearchResultsActivity extends AppCompatActivity implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {
	public ErrorHandler errorHandler;
	/**
	 * Set when an error is handed to errorHandler and cleared only by onDismissed; it is not
	 * saved, so it is false again after recreation.
	 */
	public boolean errorShowing = false;
	public boolean launchedFromNotification;
	public Map<String, String> sessionData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_listing_search_results);
		Toolbar toolbar = this.findViewById(R.id.main_toolbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		this.sessionData = AppUtils.getSessionManager().getSessionData();
		// One handler is created per activity and reused for every error.
		this.errorHandler = new ErrorHandler(this);
		Intent launchIntent = this.getIntent();
		this.launchedFromNotification = launchIntent.getBooleanExtra("launchedFromNotification", false);
		// Make sure the saved state overrides any values pulled from the intent.
		if (null != savedInstanceState)
			this.launchedFromNotification = savedInstanceState.getBoolean("launchedFromNotification", false);
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// After recreation the FragmentManager restores the tagged fragment with its first
		// arguments, so the intent is copied only when no such fragment exists.
		if (fragmentManager.findFragmentByTag("F_ListingList") == null) {
			Bundle intentData = new Bundle();
			// Absent int extras become 0 and absent strings become null, but useZipRadius alone
			// defaults to -1, so a missing value reads differently from 0.
			intentData.putInt("userListingsOnly", launchIntent.getIntExtra("userListingsOnly", 0));
			intentData.putString("searchType", launchIntent.getStringExtra("searchType"));
			intentData.putString("searchTerm", launchIntent.getStringExtra("searchTerm"));
			intentData.putString("latitude", launchIntent.getStringExtra("latitude"));
			intentData.putString("longitude", launchIntent.getStringExtra("longitude"));
			intentData.putInt("useZipRadius", launchIntent.getIntExtra("useZipRadius", -1));
			intentData.putInt("mininumPrice", launchIntent.getIntExtra("mininumPrice", 0));
			intentData.putInt("maximumPrice", launchIntent.getIntExtra("maximumPrice", 0));
			intentData.putInt("bedrooms", launchIntent.getIntExtra("bedrooms", 0));
			intentData.putInt("bathrooms", launchIntent.getIntExtra("bathrooms", 0));
			intentData.putString("yearBuilt", launchIntent.getStringExtra("yearBuilt"));
			intentData.putInt("garageCapacity", launchIntent.getIntExtra("garageCapacity", 0));
			intentData.putInt("squareFeet", launchIntent.getIntExtra("squareFeet", 0));
			intentData.putFloat("lotSize", launchIntent.getFloatExtra("lotSize", 0));
			intentData.putString("order", launchIntent.getStringExtra("order"));
			intentData.putInt("clientId", launchIntent.getIntExtra("clientId", 0));
			intentData.putInt("searchId", launchIntent.getIntExtra("searchId", 0));
			intentData.putInt("favoritesOnly", launchIntent.getIntExtra("favoritesOnly", 0));
			intentData.putInt("ignoredOnly", launchIntent.getIntExtra("ignoredOnly", 0));
			intentData.putString("clientViewDate", launchIntent.getStringExtra("clientViewDate"));
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment fragment = new ListingResultsFragment();
			fragment.setArguments(intentData);
			// Added under the tag that the check above looks for.
			transaction.add(R.id.listingRootView, fragment, "F_ListingList");
			transaction.commit();
		}
	}

	@Override
	public void onServerError(int code, String message) {
		if (!this.errorShowing) {
			this.errorShowing = true;
			// Only the code reaches the handler; message is not used.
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
		// Lets the next server or network error show again.
		this.errorShowing = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// After a launch from a notification, Up calls AppUtils.navigateUpFromNotification rather than just finishing.
			if (this.launchedFromNotification)
				AppUtils.navigateUpFromNotification(this);
			else
				this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// sessionData is read once in onCreate and is not refreshed here.
		AppUtils.checkSession(this, this.sessionData);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where it overrides the intent's value.
		outState.putBoolean("launchedFromNotification", this.launchedFromNotification);
	}
}

package com.welvozo.android;

import com.welvozo.android.AppUtils;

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

/**
 * Hosts the listing results fragment and funnels server and network errors into a single error
 * dialog at a time.
 */
public class ListingSearchResultsActivity extends AppCompatActivity implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {
	public ErrorHandler notifier;
	/**
	 * Stays true from the first reported error until onDismissed. Errors arriving in between are
	 * dropped, so dialogs never stack.
	 */
	public boolean requestPending = false;
	public boolean launchedFromNotification;
	public Map<String, String> userPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_listing_search_results);
		Toolbar toolbar = this.findViewById(R.id.main_toolbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		this.userPrefs = AppUtils.getSessionManager().getSessionData();
		this.notifier = new ErrorHandler(this);
		Intent routerIntent = this.getIntent();
		this.launchedFromNotification = routerIntent.getBooleanExtra("launchedFromNotification", false);
		// Make sure the saved state overrides any values pulled from the intent.
		if (null != savedInstanceState)
			this.launchedFromNotification = savedInstanceState.getBoolean("launchedFromNotification", false);
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// On recreation the tagged fragment is already present, so a new one is built from the
		// intent only on first creation. Otherwise a second list would be added.
		if (fragmentManager.findFragmentByTag("F_ListingList") == null) {
			Bundle intentData = new Bundle();
			intentData.putInt("userListingsOnly", routerIntent.getIntExtra("userListingsOnly", 0));
			intentData.putString("searchType", routerIntent.getStringExtra("searchType"));
			intentData.putString("searchTerm", routerIntent.getStringExtra("searchTerm"));
			intentData.putString("latitude", routerIntent.getStringExtra("latitude"));
			intentData.putString("longitude", routerIntent.getStringExtra("longitude"));
			// Missing int extras become 0, except useZipRadius, which becomes -1. Missing string
			// extras stay null. Every key must match what ListingResultsFragment reads.
			intentData.putInt("useZipRadius", routerIntent.getIntExtra("useZipRadius", -1));
			intentData.putInt("mininumPrice", routerIntent.getIntExtra("mininumPrice", 0));
			intentData.putInt("maximumPrice", routerIntent.getIntExtra("maximumPrice", 0));
			intentData.putInt("bedrooms", routerIntent.getIntExtra("bedrooms", 0));
			intentData.putInt("bathrooms", routerIntent.getIntExtra("bathrooms", 0));
			intentData.putString("yearBuilt", routerIntent.getStringExtra("yearBuilt"));
			intentData.putInt("garageCapacity", routerIntent.getIntExtra("garageCapacity", 0));
			intentData.putInt("squareFeet", routerIntent.getIntExtra("squareFeet", 0));
			intentData.putFloat("lotSize", routerIntent.getFloatExtra("lotSize", 0));
			intentData.putString("order", routerIntent.getStringExtra("order"));
			intentData.putInt("clientId", routerIntent.getIntExtra("clientId", 0));
			intentData.putInt("searchId", routerIntent.getIntExtra("searchId", 0));
			intentData.putInt("favoritesOnly", routerIntent.getIntExtra("favoritesOnly", 0));
			intentData.putInt("ignoredOnly", routerIntent.getIntExtra("ignoredOnly", 0));
			intentData.putString("clientViewDate", routerIntent.getStringExtra("clientViewDate"));
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment fragment = new ListingResultsFragment();
			fragment.setArguments(intentData);
			transaction.add(R.id.listingRootView, fragment, "F_ListingList");
			transaction.commit();
		}
	}

	@Override
	public void onServerError(int code, String message) {
		if (!this.requestPending) {
			this.requestPending = true;
			this.notifier.handleServerError(code);
		}
	}

	@Override
	public void onNetworkError(VolleyError error) {
		if (!this.requestPending) {
			this.requestPending = true;
			this.notifier.handleNetworkError(error);
		}
	}

	@Override
	public void onDismissed() {
		this.requestPending = false;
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
		// userPrefs is read once in onCreate and is not refreshed here.
		AppUtils.checkSession(this, this.userPrefs);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the Up behaviour survives recreation. onCreate lets this value override the
		// intent extra.
		outState.putBoolean("launchedFromNotification", this.launchedFromNotification);
	}
}

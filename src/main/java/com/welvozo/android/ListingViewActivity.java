/*
 * Detail screen that passes the mlsId, listing and clientId launch extras as arguments to one
 * ListingFragment, added only if no fragment with its tag was restored; Up finishes the screen and
 * each resume runs the session check.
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

import app.listing.ListingFragment;

import com.homeonthephone.android.R;

public class ListingViewActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_listing_view);
		Toolbar toolbar = this.findViewById(R.id.main_toolbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		Intent launchIntent = this.getIntent();
		String mlsId = launchIntent.getStringExtra("mlsId");
		String listing = launchIntent.getStringExtra("listing");
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// A restored fragment keeps its own arguments, so recreation does not add a second copy.
		if (fragmentManager.findFragmentByTag("F_ListingView") == null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment fragment = new ListingFragment();
			Bundle intentData = new Bundle();
			intentData.putString("mlsId", mlsId);
			intentData.putString("listing", listing);
			// clientId is 0 when the extra is missing; the two strings stay null.
			intentData.putInt("clientId", launchIntent.getIntExtra("clientId", 0));
			fragment.setArguments(intentData);
			transaction.add(R.id.listingRootView, fragment, "F_ListingView");
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the checkSession overload without session data, unlike the two search screens.
		AppUtils.checkSession(this);
	}
}

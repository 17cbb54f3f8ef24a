package com.welvozo.android;

import a.b.k.l;
import a.b.k.v;
import a.k.a.j;
import a.k.a.k;
import a.k.a.t;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.main.listing.ListingViewFragment;

import com.homeonthephone.android.R;

/**
 * Shows one listing. The mlsId, listing and clientId extras are passed to the fragment as
 * received, with a missing clientId becoming 0.
 */
public class ListingViewActivity extends l {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_listing_view);
		Toolbar toolbar = this.findViewById(R.id.main_toolbar);
		this.a(toolbar);
		a.b.k.a_2 actionBar = this.y();
		if (actionBar != null)
			actionBar.c(true);
		Intent routerIntent = this.getIntent();
		String mlsId = routerIntent.getStringExtra("mlsId");
		String listing = routerIntent.getStringExtra("listing");
		j fragmentManager = this.s();
		// The fragment is added only on first creation. After recreation, the instance already
		// tagged "F_ListingView" is kept.
		if (fragmentManager.a("F_ListingView") == null) {
			t transaction = new a.k.a.a_2((k) fragmentManager);
			Fragment fragment = new ListingViewFragment();
			Bundle intentData = new Bundle();
			intentData.putString("mlsId", mlsId);
			intentData.putString("listing", listing);
			intentData.putInt("clientId", routerIntent.getIntExtra("clientId", 0));
			fragment.e(intentData);
			transaction.a(R.id.listingRootView, fragment, "F_ListingView", 1);
			transaction.a();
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
		v.a(this);
	}
}

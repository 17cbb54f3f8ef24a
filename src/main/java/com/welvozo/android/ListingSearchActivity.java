/*
 * Search screen that builds a tabbed pager of listing search fragments and a navigation drawer. A
 * text search tab is always added, and nearby and house-number tabs follow only on devices with
 * GPS, so tab indices 1 and 2 exist only there. Location permission results arrive in
 * onRequestPermissionsResult as flags that onPostResume then acts on, either rerunning the current
 * tab's search or offering the app settings screen. The selected tab survives recreation through
 * the saved state key that is also used as the launch extra.
 */
package com.welvozo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.common.TabPagerAdapter;
import app.common.ConfirmDialogFragment;
import app.common.DrawerNavigationListener;
import app.listing.ListingSearchFragment;
import app.listing.ListingSearchHouseNumberFragment;
import app.listing.ListingSearchNearbyFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.homeonthephone.android.R;

import java.util.Map;

public class ListingSearchActivity extends AppCompatActivity {
	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public ViewPager viewPager;
	public TabPagerAdapter tabAdapter;
	/**
	 * Set by onRequestPermissionsResult and cleared by onPostResume once acted on; each permission
	 * result sets exactly one of this pair.
	 */
	public boolean permissionGranted = false;
	public boolean permissionDenied = false;
	public Map<String, String> sessionData;


	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and leaves the screen only when the drawer is already
		// closed.
		if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
			this.drawerLayout.closeDrawers();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout so the drawer header filled at the end of onCreate uses the
		// current session.
		this.sessionData = AppUtils.getSessionManager().getSessionData();
		// Tab requested by the caller; 0, the default, means the first tab.
		int currentTab = getIntent().getIntExtra("currentTab", 0);
		this.setContentView(R.layout.activity_listing_search);
		Toolbar toolbar = this.findViewById(R.id.main_toolbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Init view pager with the search tabs
		this.viewPager = this.findViewById(R.id.viewpager);
		this.tabAdapter = new TabPagerAdapter(this, R.array.titles_listing_search);
		this.viewPager.setAdapter(this.tabAdapter);

		// One empty Bundle is shared as the arguments of every tab fragment.
		Bundle arguments = new Bundle();
		this.tabAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(ListingSearchFragment.class, arguments));
		this.tabAdapter.notifyDataSetChanged();

		PackageManager packageManager = this.getPackageManager();
		// Both location tabs depend on GPS, which keeps their positions fixed at 1 and 2, as
		// onPostResume and onActivityResult assume.
		if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			this.tabAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(ListingSearchNearbyFragment.class, arguments));
			this.tabAdapter.notifyDataSetChanged();
			this.tabAdapter.fragmentInfos.add(new TabPagerAdapter.FragmentInfo(ListingSearchHouseNumberFragment.class, arguments));
			this.tabAdapter.notifyDataSetChanged();
		}

		TabLayout tabLayout = this.findViewById(R.id.pager_tabs);
		tabLayout.setupWithViewPager(this.viewPager);
		// Saved state wins over the launch extra, so a recreated screen keeps the tab the user
		// picked. setCurrentItem runs after all tabs are added, and ViewPager clamps an index past
		// the end, so a request for tab 2 on a device without GPS lands on tab 0.
		if (savedInstanceState != null)
			this.viewPager.setCurrentItem(savedInstanceState.getInt("currentTab", 0));
		else if (currentTab != 0)
			this.viewPager.setCurrentItem(currentTab);
		// drawerLayout is assigned only here, near the end of onCreate, and both onBackPressed and
		// onOptionsItemSelected dereference it.
		this.drawerLayout = this.findViewById(R.id.drawer_layout);
		this.navigationView = this.findViewById(R.id.navigationView);
		this.navigationView.setNavigationItemSelectedListener(new DrawerNavigationListener(this, this.drawerLayout));
		AppUtils.fillDrawerHeader(this.navigationView, this.sessionData);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Acting here rather than in onRequestPermissionsResult means the fragments are resumed
		// and a dialog fragment can be committed.
		if (this.permissionGranted) {
			// Location permission was granted; rerun the search of the tab that asked for it
			this.permissionGranted = false;
			// The search reruns only if the tab current now is a location tab; on tab 0 the grant
			// is consumed with no action.
			if (this.viewPager.getCurrentItem() == 1) {
				// Nearby tab
				ListingSearchNearbyFragment fragment = (ListingSearchNearbyFragment)this.tabAdapter.getRegisteredFragment(1);
				if (null != fragment)
					fragment.searchNearby();
			}
			if (this.viewPager.getCurrentItem() == 2) {
				// Address tab
				ListingSearchHouseNumberFragment fragment = (ListingSearchHouseNumberFragment)this.tabAdapter.getRegisteredFragment(2);
				if (null != fragment)
					fragment.startLocationSearch();
			}
		}
		if (this.permissionDenied) {
			// Cleared first so the explanation dialog appears once per denial, not on every later
			// resume.
			this.permissionDenied = false;
			// The negative choice runs no code of its own.
			DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", ListingSearchActivity.this.getPackageName(), null);
					intent.setData(uri);
					// Request code 1 has no case in onActivityResult, so coming back from the
					// settings screen reruns nothing.
					ListingSearchActivity.this.startActivityForResult(intent, 1);
				}
			};
			ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
			dialogFragment.title = null;
			dialogFragment.message = this.getString(R.string.permission_explanation_listing_search);
			dialogFragment.negativeListener = onCancelListener;
			dialogFragment.positiveListener = settingsListener;
			dialogFragment.show(this.getSupportFragmentManager(), "alertDialog");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			// Forwarded to the nearby fragment whatever tab is current.
			case 1005:
				ListingSearchNearbyFragment fragment = (ListingSearchNearbyFragment)this.tabAdapter.getRegisteredFragment(1);
				if (null != fragment)
					fragment.onActivityResult(requestCode, resultCode, data);
				break;
			case 1006:
				// The house-number location search reruns only when that tab is still current.
				if (this.viewPager.getCurrentItem() == 2) {
					ListingSearchHouseNumberFragment houseNumberFragment = (ListingSearchHouseNumberFragment)this.tabAdapter.getRegisteredFragment(2);
					if (null != houseNumberFragment)
						houseNumberFragment.startLocationSearch();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			this.drawerLayout.openDrawer(Gravity.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 1004 is handled; an empty grantResults, as when the request is interrupted,
		// counts as a denial.
		if (requestCode == 1004) {
			// Handled later in onPostResume()
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.permissionGranted = true;
			else
				this.permissionDenied = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume so a session changed on another screen is seen here.
		this.sessionData = AppUtils.getSessionManager().getSessionData();
		// When AppUtils.checkSession returns false, the drawer's checked item is left unchanged.
		if (!AppUtils.checkSession(this, this.sessionData))
			return;
		this.navigationView.setCheckedItem(R.id.navigation_item_listing_search);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back from savedInstanceState.
		outState.putInt("currentTab", this.viewPager.getCurrentItem());
	}
}

/*
 * Process start-up: fills static lookup tables from pipe-separated string-array resources, then
 * creates the SessionManager and a started Volley RequestQueue, which the session restore at the
 * end needs. Preference defaults are applied again whenever the stored version code differs from
 * the installed one. Notification channels are created on API 26 and up, and an existing login
 * restores tokenExpiration and initializes RequestManager.
 */
package com.welvozo.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.SparseArray;

import app.common.RequestManager;
import app.common.SessionManager;
import app.lead.LeadStatus;
import androidx.collection.SimpleArrayMap;
import androidx.preference.PreferenceManager;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import com.homeonthephone.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MainApplication extends Application {
	/**
	 * Empty string when the package info cannot be read.
	 */
	public static String versionName;
	public static SparseArray<String> leadTypes;
	public static SparseArray<String> leadTypesShort;
	public static SparseArray<String> leadArchiveStatuses;
	public static SparseArray<String> listingPropertyType;
	public static SparseArray<String> listingMasterBedroom;
	public static SparseArray<String> listingStyle;
	public static SparseArray<String> listingViewType;
	public static SparseArray<String> listingKitchenCounter;
	public static SparseArray<String> listingRoofMaterial;
	public static SimpleArrayMap<Character, String> listingKitchen;
	public static SimpleArrayMap<Character, String> listingHeating;
	public static SimpleArrayMap<Character, String> listingAc;
	public static SimpleArrayMap<Character, String> listingFlooring;
	public static SimpleArrayMap<Character, String> listingAmenities;
	public static SimpleArrayMap<Character, String> listingExterior;
	public static SimpleArrayMap<Character, String> listingLot;
	public static SimpleArrayMap<Character, String> listingOtherFeatures;
	/**
	 * Starts as an empty list; nothing here fills it.
	 */
	public static ArrayList<LeadStatus> leadStatuses;
	/**
	 * -1 until a logged-in session is restored in onCreate.
	 */
	public static long tokenExpiration = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		Resources resources = this.getResources();
		// Lookup tables are filled once per process and read through the static fields.
		leadTypes = this.loadIntLookup(resources, R.array.lead_types);
		leadTypesShort = this.loadIntLookup(resources, R.array.lead_types_short);
		leadArchiveStatuses = this.loadIntLookup(resources, R.array.lead_archive_statuses);
		MainApplication.leadStatuses = new ArrayList<>();
		MainApplication.listingAc = this.loadCharLookup(resources, R.array.listing_ac);
		MainApplication.listingAmenities = this.loadCharLookup(resources, R.array.listing_amenities);
		MainApplication.listingExterior = this.loadCharLookup(resources, R.array.listing_exterior);
		MainApplication.listingFlooring = this.loadCharLookup(resources, R.array.listing_flooring);
		MainApplication.listingHeating = this.loadCharLookup(resources, R.array.listing_heating);
		MainApplication.listingKitchen = this.loadCharLookup(resources, R.array.listing_kitchen);
		MainApplication.listingKitchenCounter = this.loadIntLookup(resources, R.array.listing_kitchen_counter);
		MainApplication.listingLot = this.loadCharLookup(resources, R.array.listing_lot);
		MainApplication.listingMasterBedroom = this.loadIntLookup(resources, R.array.listing_master_bedroom);
		MainApplication.listingOtherFeatures = this.loadCharLookup(resources, R.array.listing_other_features);
		MainApplication.listingPropertyType = this.loadIntLookup(resources, R.array.listing_property_type);
		MainApplication.listingRoofMaterial = this.loadIntLookup(resources, R.array.listing_roof_material);
		MainApplication.listingStyle = this.loadIntLookup(resources, R.array.listing_style);
		MainApplication.listingViewType = this.loadIntLookup(resources, R.array.listing_view_type);
		// Must be set before the isLoggedIn check at the end of onCreate.
		AppUtils.sessionManager = new SessionManager(this);
		BasicNetwork network = new BasicNetwork(new HurlStack());
		// Responses are cached on disk in a "volley" folder under the app cache directory.
		RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(new File(this.getCacheDir(), "volley")), network);
		// Start the request queue: stop any running dispatchers, then start fresh ones
		requestQueue.start();
		RequestManager.requestQueue = requestQueue;
		// androidx PreferenceManager.setDefaultValues uses this same file and flag to record that
		// defaults were applied; the version code is stored next to it.
		SharedPreferences sp = this.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);
		// Long.MIN_VALUE on first run never matches a real version code, so defaults are applied
		// then.
		long storedVersion = sp.getLong("app_version_long", Long.MIN_VALUE);
		// Stays 0 if no PackageManager is available.
		long currentVersion = 0;
		PackageManager packageManager = this.getPackageManager();
		if (packageManager != null) {
			try {
				PackageInfo pInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
				// Below API 28 the int versionCode is used, and from 28 on getLongVersionCode.
				currentVersion = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? pInfo.versionCode : pInfo.getLongVersionCode());
			}
			catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Could not get package name: " + e);
			}
		}
		// For example, a stored 41 and an installed 42 differ, so defaults run again. With
		// readAgain true, setDefaultValues fills only keys that have no value yet, so user choices
		// are kept.
		if (currentVersion != storedVersion || !sp.getBoolean("_has_set_default_values", false)) {
			PreferenceManager.setDefaultValues(this, R.xml.pref_notification, true);
			PreferenceManager.setDefaultValues(this, R.xml.pref_pre_listing, true);
			SharedPreferences.Editor spEditor = sp.edit();
			// The stored version is updated so the next launch at the same version skips this
			// block.
			spEditor.putLong("app_version_long", currentVersion);
			// Remove the legacy version entry
			spEditor.remove("app_version");
			spEditor.apply();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create notification channels as required for API 26+
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				String channelId = this.getString(R.string.notification_default_channel_id);
				String channelName = this.getString(R.string.notification_default_channel_name);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				// Recreating a channel with an existing id on each launch leaves the user's
				// settings for it unchanged.
				NotificationChannel defaultChannel = new NotificationChannel(channelId, channelName, importance);
				defaultChannel.enableLights(true);
				defaultChannel.enableVibration(true);
				notificationManager.createNotificationChannel(defaultChannel);
				channelId = this.getString(R.string.notification_image_upload_channel_id);
				channelName = this.getString(R.string.notification_image_upload_channel_name);
				importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel uploadChannel = new NotificationChannel(channelId, channelName, importance);
				notificationManager.createNotificationChannel(uploadChannel);
			}
		}
		if (AppUtils.getSessionManager().isLoggedIn()) {
			Map<String, String> sessionData = AppUtils.getSessionManager().getSessionData();
			// The expiration is stored as a string in the session data and parsed here.
			MainApplication.tokenExpiration = Long.valueOf(sessionData.get("authTokenExpiration"));
			AppUtils.checkSession(this, sessionData);
			RequestManager.initialize(this, sessionData.get("userId"), sessionData.get("authToken"), true);
		}
	}

	public final SparseArray<String> loadIntLookup(Resources resources, int arrayId) {
		String[] entries = resources.getStringArray(arrayId);
		SparseArray<String> lookups = new SparseArray<>(entries.length);
		for (String entry: entries) {
			// The limit of 2 splits only at the first pipe, so "12|A|B" gives key 12 and value
			// "A|B". Every entry needs a pipe and a numeric key, or the load throws; a repeated
			// key keeps the later value.
			String[] pair = entry.split("\\|", 2);
			lookups.put(Integer.valueOf(pair[0]), pair[1]);
		}
		return lookups;
	}

	public final SimpleArrayMap<Character, String> loadCharLookup(Resources resources, int arrayId) {
		String[] entries = resources.getStringArray(arrayId);
		SimpleArrayMap<Character, String> lookups = new SimpleArrayMap<>(entries.length);
		for (String entry: entries) {
			String[] pair = entry.split("\\|", 2);
			// Only the first character of the key is used, so "ab|X" is stored under 'a', and two
			// keys sharing a first character overwrite each other.
			lookups.put(pair[0].charAt(0), pair[1]);
		}
		return lookups;
	}
}

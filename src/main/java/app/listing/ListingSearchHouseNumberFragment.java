/*
 * Collects a house-number search term, gets the device location and opens search results with
 * both. The button starts a chain: check the term, check location permission, check location
 * settings, after which LocationRequestListener reads the last known location and either opens
 * results at once or falls back to requestLocation for live updates sent to locationCallback.
 * latitude and longitude are shared fields, filled by whichever path succeeds, that
 * openSearchResults reads. When the settings need changing, a result with code 1006 reaching
 * onActivityResult starts the search over.
 */
package app.listing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.common.ConfirmDialogFragment;

import com.welvozo.android.ListingSearchResultsActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

public class ListingSearchHouseNumberFragment extends Fragment {

	public EditText searchTermEdit;
	public TextInputLayout searchTermLayout;
	public ProgressBar progressBar;
	public LocationRequest locationRequest;
	public FusedLocationProviderClient locationClient;
	/**
	 * Filled by LocationSuccessListener or locationCallback just before openSearchResults is
	 * called; 0 until then.
	 */
	public double latitude;
	public double longitude;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listing_search_house_number, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		progressBar = view.findViewById(R.id.background_progressbar);
		
		searchTermLayout = view.findViewById(R.id.listing_search_term_wrap);
		searchTermEdit = searchTermLayout.getEditText();
		
		Button button = view.findViewById(R.id.search_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLocationSearch();
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// locationClient stays null if onResume() ran with no host activity.
		if (locationClient != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// A new client is made on each resume; onPause removes location updates from it.
			locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
		}
	}
	
	public void startLocationSearch() {
		String searchTerm = searchTermEdit.getText().toString().trim();
		boolean correct = true;
		
		// Clearing the error first means a corrected term drops the old message.
		searchTermLayout.setErrorEnabled(false);
		// Only an empty trimmed term fails, so input of spaces alone counts as empty.
		if (searchTerm.length() == 0) {
			searchTermLayout.setError(getString(R.string.listing_search_error_house_number));
			correct = false;
		}
		
		
		if (correct) {
			/**
			 * Check for location permissions
			 */
			FragmentActivity activity = getActivity();
			if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// Without permission the method returns without searching; the request carries
				// code 1004 to the activity's permission callback.
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1004);
				return;
			}
			
			/**
			 * Check if location services are on
			 */
			locationRequest = new LocationRequest();
			// Updates every 10 s, never faster than every 5 s, at high accuracy; requestLocation
			// reuses this same request.
			locationRequest.setInterval(10000L);
			locationRequest.setFastestInterval(5000L);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			
			final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			if (locationRequest != null) {
				builder.addLocationRequest(locationRequest);
			}
			LocationSettingsRequest settingsRequest = builder.build();
			
			final SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
			// On success the chain goes on in LocationRequestListener; on failure
			// LocationSettingsFailureListener may ask the user to change settings.
			Task task = settingsClient.checkLocationSettings(settingsRequest);
			task.addOnSuccessListener(new LocationRequestListener(this, activity));
			task.addOnFailureListener(new LocationSettingsFailureListener(this));
		} else {
			// An invalid term shows a general form-error dialog on top of the field error.
			FragmentActivity activity = getActivity();
			String message = getString(R.string.error_form_details);
			FragmentManager fm = activity.getSupportFragmentManager();
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.title = null;
			dialog.message = message;
			dialog.negativeListener = null;
			dialog.positiveListener = null;
			dialog.show(fm, "alertDialog");
		}
	}
	
	public void requestLocation(final FragmentActivity activity) {
		try {
			progressBar.setVisibility(View.VISIBLE);
			// The progress bar stays visible until locationCallback hides it; with a null looper
			// the updates arrive on the calling thread's looper.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
		} catch (SecurityException s) {
			// Thrown when the permission is missing at this point; the user gets a dialog instead
			// of a crash.
			String message = getString(R.string.error_location_permission);
			FragmentManager fm = activity.getSupportFragmentManager();
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.title = null;
			dialog.message = message;
			dialog.negativeListener = null;
			dialog.positiveListener = null;
			dialog.show(fm, "alertDialog");
		}
	}
	
	public void openSearchResults() {
		Intent intent = new Intent(getActivity(), ListingSearchResultsActivity.class);
		// The search type, the coordinates as strings and the term, read again from the field and
		// trimmed, go to the results screen.
		intent.putExtra("searchType", "hn");
		intent.putExtra("latitude", Double.toString(latitude));
		intent.putExtra("longitude", Double.toString(longitude));
		intent.putExtra("searchTerm", searchTermEdit.getText().toString().trim());
		startActivity(intent, null);
	}
	
	public LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult == null) {
				return;
			}
			
			// Updates are removed on the first fix, so one fix opens one results screen.
			locationClient.removeLocationUpdates(locationCallback);
			Location location = locationResult.getLastLocation();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			progressBar.setVisibility(View.GONE);
			openSearchResults();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 1006 is the code LocationSettingsFailureListener uses; on RESULT_OK the search restarts
		// from the term check, which checks the settings again.
		if (requestCode == 1006) {
			if (resultCode == Activity.RESULT_OK) {
				startLocationSearch();
			} else {
				/**
				 * Location services were not turned on
				 */
				FragmentActivity activity = getActivity();
				String message = getString(R.string.error_location_service_disabled);
				FragmentManager fm = activity.getSupportFragmentManager();
				ConfirmDialogFragment dialog = new ConfirmDialogFragment();
				dialog.title = null;
				dialog.message = message;
				dialog.negativeListener = null;
				dialog.positiveListener = null;
				dialog.show(fm, "alertDialog");
			}
		}
	}
}

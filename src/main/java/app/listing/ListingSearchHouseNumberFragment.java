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

import androidx.fragment.app.Fragment;

import app.common.ConfirmDialogFragment;

import com.welvozo.android.ListingSearchResultsActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

/**
 * Search flow: check the term, then the location permission, then the location settings. Next try
 * the last known location, falling back to live updates, and finally open the results with the
 * coordinates.
 */
public class ListingSearchHouseNumberFragment extends Fragment {

	public EditText searchTermEdit;
	public TextInputLayout searchTermLayout;
	public ProgressBar progressBar;
	public LocationRequest locationRequest;
	public b.e.a.b.h.a_2 locationClient;
	public double latitude;
	public double longitude;
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listing_search_house_number, container, false);
	}
	
	@Override
	public void a(View view, Bundle savedInstanceState) {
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
	public void F() {
		F = true;
		
		// locationClient stays null if G() ran with no host activity.
		if (locationClient != null) {
			locationClient.a(locationCallback);
		}
	}
	
	@Override
	public void G() {
		F = true;
		if (i() != null) {
			locationClient = b.e.a.b.h.d_2.a(i());
		}
	}
	
	public void startLocationSearch() {
		// The term is trimmed, so whitespace-only input counts as empty.
		String searchTerm = searchTermEdit.getText().toString().trim();
		boolean correct = true;
		
		// Clears any error left from an earlier attempt before checking again.
		searchTermLayout.setErrorEnabled(false);
		if (searchTerm.length() == 0) {
			searchTermLayout.setError(a(R.string.listing_search_error_house_number));
			correct = false;
		}
		
		
		if (correct) {
			/**
			 * Check for location permissions
			 */
			a.k.a.e activity = i();
			if ((a.h.f.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// The search stops here when permission is missing and is not resumed by this
				// method.
				a.h.e.a_2.a(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1004);
				return;
			}
			
			/**
			 * Check if location services are on
			 */
			locationRequest = new LocationRequest();
			locationRequest.b(10000L);
			locationRequest.a(5000L);
			locationRequest.c(100);
			
			final b.e.a.b.h.e.a_2 builder = new b.e.a.b.h.e.a_2();
			if (locationRequest != null) {
				builder.a.add(locationRequest);
			}
			b.e.a.b.h.e settingsRequest = builder.a();
			
			final b.e.a.b.d.m.d_2 settingsClient = b.e.a.b.h.d_2.b(activity);
			b.e.a.b.m.g task = b.e.a.b.d.n.s.a(b.e.a.b.h.d_2.d.a(settingsClient.g_3, settingsRequest), new b.e.a.b.h.f());
			// On success, location is read through LocationRequestListener. On failure,
			// LocationSettingsFailureListener may ask the user to change settings, and the answer
			// returns with request code 1006.
			task.a(new LocationRequestListener(this, activity));
			((b.e.a.b.m.d0) task).a(b.e.a.b.m.i.a, new LocationSettingsFailureListener(this));
		} else {
			// The only failing check is an empty term, so the generic form error is shown.
			a.k.a.e activity = i();
			String message = a(R.string.error_form_details);
			a.k.a.j fm = activity.s();
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.title = null;
			dialog.message = message;
			dialog.negativeCallback = null;
			dialog.positiveCallback = null;
			dialog.a(fm, "alertDialog");
		}
	}
	
	public void requestLocation(final a.k.a.e activity) {
		try {
			progressBar.setVisibility(View.VISIBLE);
			// Throws SecurityException if the permission was withdrawn after the check in
			// startLocationSearch.
			locationClient.a(locationRequest, locationCallback, null);
		} catch (SecurityException s) {
			String message = a(R.string.error_location_permission);
			a.k.a.j fm = activity.s();
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.title = null;
			dialog.message = message;
			dialog.negativeCallback = null;
			dialog.positiveCallback = null;
			dialog.a(fm, "alertDialog");
		}
	}
	
	public void openSearchResults() {
		Intent intent = new Intent(i(), ListingSearchResultsActivity.class);
		// Coordinates are sent as strings, and the term is read and trimmed again, matching what
		// was validated.
		intent.putExtra("searchType", "hn");
		intent.putExtra("latitude", Double.toString(latitude));
		intent.putExtra("longitude", Double.toString(longitude));
		intent.putExtra("searchTerm", searchTermEdit.getText().toString().trim());
		a(intent, null);
	}
	
	/**
	 * Static setters let the location listeners write the coordinates; each returns the value it
	 * stored.
	 */
	public static double setLatitude(ListingSearchHouseNumberFragment fragment, double latitude) {
		fragment.latitude = latitude;
		return latitude;
	}
	
	public static double setLongitude(ListingSearchHouseNumberFragment fragment, double longitude) {
		fragment.longitude = longitude;
		return longitude;
	}
	
	public b.e.a.b.h.b_2 locationCallback = new b.e.a.b.h.b_2() {
		@Override
		public void a(LocationResult locationResult) {
			// A null result is ignored, and the progress bar stays visible until a usable result
			// arrives.
			if (locationResult == null) {
				return;
			}
			
			locationClient.a(locationCallback);
			Location location = locationResult.d();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			progressBar.setVisibility(View.GONE);
			openSearchResults();
		}
	};
	
	@Override
	public void a(int requestCode, int resultCode, Intent intent) {
		// 1006 is the code passed by LocationSettingsFailureListener. On RESULT_OK the whole
		// search reruns from validation.
		if (requestCode == 1006) {
			if (resultCode == Activity.RESULT_OK) {
				startLocationSearch();
			} else {
				/**
				 * Location services were not turned on
				 */
				a.k.a.e activity = i();
				String message = a(R.string.error_location_service_disabled);
				a.k.a.j fm = activity.s();
				ConfirmDialogFragment dialog = new ConfirmDialogFragment();
				dialog.title = null;
				dialog.message = message;
				dialog.negativeCallback = null;
				dialog.positiveCallback = null;
				dialog.a(fm, "alertDialog");
			}
		}
	}
}

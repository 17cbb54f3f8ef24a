/*
 * Searches listings around the device's current location. The Search button validates the
 * square-feet field, checks location permission, then checks device location settings; a passing
 * check continues in NearbySettingsSuccessListener. The location callback takes the first fix,
 * stops updates, stores latitude and longitude, and openResults starts
 * ListingSearchResultsActivity with those coordinates and the form's filter values. The location
 * client is created in onResume and updates are removed in onPause. Request code 1005 ties
 * LocationResolutionListener to onActivityResult.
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
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.common.ConfirmDialogFragment;

import com.welvozo.android.ListingSearchResultsActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.homeonthephone.android.R;

public class ListingSearchNearbyFragment extends Fragment {
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * The callback removes itself on the first result, so each search uses one fix even though the
     * request repeats every 10 s.
     */
    public LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A null result leaves the progress bar showing and the updates registered.
            if (locationResult == null)
                return;

            // Stop any active location updates.
            fusedLocationClient.removeLocationUpdates(this);

            // Keep most recent coordinates
            Location location = locationResult.getLastLocation();
            // These fields are written only here, and openResults reads them right after.
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            // The bar is hidden only on a successful fix; it was shown in requestLocationUpdates.
            progressBar.setVisibility(View.GONE);
            openResults();
        }
    };

    /**
     * Built only in searchNearby's permission-granted branch; requestLocationUpdates passes
     * whatever value this holds.
     */
    public LocationRequest locationRequest;
    public Spinner minPriceSpinner;
    public Spinner maxPriceSpinner;
    public Spinner bedroomsSpinner;
    public Spinner bathroomsSpinner;
    public Spinner garageCapacitySpinner;
    public EditText squareFeetField;
    public Spinner yearBuiltSpinner;
    public Spinner lotSizeSpinner;

    /**
     * Filled only by locationCallback and sent by openResults as decimal strings; before any fix
     * they are 0.0.
     */
    public double latitude;
    public double longitude;

    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listing_search_nearby, container,
                false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every form view is looked up here, so searchNearby and openResults must not run before
        // onViewCreated.
        progressBar = view.findViewById(R.id.background_progressbar);

        minPriceSpinner = view.findViewById(R.id.listing_min_price);
        maxPriceSpinner = view.findViewById(R.id.listing_max_price);
        bedroomsSpinner = view.findViewById(R.id.listing_bedrooms);
        bathroomsSpinner = view.findViewById(R.id.listing_bathrooms);
        yearBuiltSpinner = view.findViewById(R.id.listing_year_built);
        garageCapacitySpinner = view.findViewById(R.id.listing_garage_capacity);
        squareFeetField = view.findViewById(R.id.listing_square_feet);
        lotSizeSpinner = view.findViewById(R.id.listing_lot_size);

        Button searchButton = view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNearby();
            }
        });
    }

    /**
     * Unregisters the callback so no fix arrives after this point. The client is null unless onResume ran
     * with a non-null getActivity(), hence the check.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a null getActivity() the client is never created and later location calls have no client.
        if (getActivity() != null) {
            // A fresh client is created on each resume. requestLocationUpdates and
            // locationCallback use whichever client is current.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }

    }

    /**
     * The activity argument is used only to show the error dialog.
     */
    public void requestLocationUpdates(FragmentActivity activity) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            // The callback object is the same one onPause and the callback itself remove, which is
            // what lets those removals match this registration.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException e) {
            // A SecurityException from the request is shown as an error dialog instead of
            // propagating.
            String message = getString(R.string.error_location_permission);
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.title = null;
            fragment.message = message;
            fragment.negativeListener = null;
            fragment.positiveListener = null;
            fragment.show(activity.getSupportFragmentManager(), "alertDialog");
        }
    }

    /**
     * Order is fixed: validate square feet, then check permission, then check device location
     * settings. Only a passing settings check continues, through NearbySettingsSuccessListener.
     */
    public void searchNearby() {
        // Error message shown when validation fails. Only the square-feet check below can fail,
        // and it replaces this value.
        int messageResId = R.string.error_form_details;
        boolean success = true;

        try {
            // The parsed value is discarded; this only checks that the text is an integer. For
            // example, "1200" and "-5" pass, while "" and "1,200" fail.
            Integer.parseInt(squareFeetField.getText().toString().trim());
        } catch (NumberFormatException e) {
            success = false;

            messageResId = R.string.listing_search_error_square_feet;
        }

        if (success) {
            final FragmentActivity activity = getActivity();
            // Without permission, it asks for it with code 1004 and returns without searching.
            // This fragment's onActivityResult handles only code 1005.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1004);
            } else {
                // Requests updates every 10 s, at most every 5 s, at high accuracy. The same
                // request is used for the settings check and for the updates.
                locationRequest = new LocationRequest();
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                if (locationRequest != null) {
                    builder.addLocationRequest(locationRequest);
                }

                // The check is made against the activity, not the fragment.
                SettingsClient client = LocationServices.getSettingsClient(activity);
                LocationSettingsRequest lsr = builder.build();
                // Success hands off to NearbySettingsSuccessListener. Failure goes to
                // LocationResolutionListener, which may prompt the user and report back with code
                // 1005.
                Task<LocationSettingsResponse> task = client.checkLocationSettings(lsr);
                // The success path receives both this fragment and the activity.
                task.addOnSuccessListener(new NearbySettingsSuccessListener(this, activity));

                LocationResolutionListener locationResolutionListener = new LocationResolutionListener(this);
                // The failure listener runs on the main thread because it may start a system
                // resolution screen on the activity.
                task.addOnFailureListener(TaskExecutors.MAIN_THREAD, locationResolutionListener);
            }
        } else {
            // Shows the square-feet error in a title-less dialog with only an OK button, tagged
            // "alertDialog".
            String message = getString(messageResId);

            FragmentActivity activity = getActivity();
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.title = null;
            fragment.message = message;
            fragment.negativeListener = null;
            fragment.positiveListener = null;
            fragment.show(activity.getSupportFragmentManager(), "alertDialog");
        }
    }

    public void openResults() {
        Intent intent = new Intent(getActivity(), ListingSearchResultsActivity.class);
        intent.putExtra("searchType", "loc");
        intent.putExtra("latitude", Double.toString(latitude));
        intent.putExtra("longitude", Double.toString(longitude));

        // The field is parsed again because it may have changed since validation. A non-integer
        // now falls back to 0 instead of failing.
        int squareFeet = 0;
        try {
            squareFeet = Integer.parseInt(squareFeetField.getText().toString().trim());
        } catch (NumberFormatException e) {
        }

        // Each spinner position indexes a parallel value array, so each array needs at least as
        // many entries as its spinner has items. For example, position 2 sends the third value.
        intent.putExtra("mininumPrice", getResources().getIntArray(R.array.listing_min_price_values)[minPriceSpinner.getSelectedItemPosition()]);
        intent.putExtra("maximumPrice", getResources().getIntArray(R.array.listing_max_price_values)[maxPriceSpinner.getSelectedItemPosition()]);
        intent.putExtra("bedrooms", getResources().getIntArray(R.array.listing_bedroom_values)[bedroomsSpinner.getSelectedItemPosition()]);
        intent.putExtra("bathrooms", getResources().getIntArray(R.array.listing_bathroom_values)[bathroomsSpinner.getSelectedItemPosition()]);
        intent.putExtra("garageCapacity", getResources().getIntArray(R.array.listing_garage_capacity_values)[garageCapacitySpinner.getSelectedItemPosition()]);
        intent.putExtra("squareFeet", squareFeet);
        // Year built is sent as the raw string from its array. Lot size is parsed to a float, so a
        // non-numeric entry in that array throws NumberFormatException here.
        intent.putExtra("yearBuilt", getResources().getStringArray(R.array.listing_year_built_values)[yearBuiltSpinner.getSelectedItemPosition()]);
        intent.putExtra("lotSize", Float.parseFloat(getResources().getStringArray(R.array.listing_lot_size_values)[lotSizeSpinner.getSelectedItemPosition()]));
        // The null options bundle starts the activity with default options.
        startActivity(intent, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 1005, the location-settings resolution, is handled; other codes are ignored.
        switch (requestCode) {
            case 1005:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the whole flow reruns, including validation and the permission
                    // and settings checks.
                    searchNearby();
                    break;
                } else {
                    // Any other result, such as the user declining to enable location, shows an
                    // error dialog and the search stops.
                    String message = getString(R.string.error_location_service_disabled);
                    FragmentActivity activity = getActivity();
                    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                    fragment.title = null;
                    fragment.message = message;
                    fragment.negativeListener = null;
                    fragment.positiveListener = null;
                    fragment.show(activity.getSupportFragmentManager(), "alertDialog");
                    break;
                }
        }
    }
}

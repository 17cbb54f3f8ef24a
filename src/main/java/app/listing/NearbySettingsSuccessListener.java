/*
 * Runs once the device's location settings are confirmed suitable. It asks the nearby search
 * page's fused location client for the last known location and hands the result to two listeners,
 * which both work through this object's page and activity fields. A position opens the results; a
 * null position or a failed task requests live location updates instead. A SecurityException from
 * the request shows a plain message dialog.
 */
package app.listing;

import android.location.Location;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.homeonthephone.android.R;

import app.common.ConfirmDialogFragment;

/**
 * On success, asks the page's fusedLocationClient for a location and attaches one listener for
 * success and one for failure.
 */
public class NearbySettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {
    /**
     * Kept apart from page so the child listeners can pass it to requestLocationUpdates and the
     * dialog can use its support fragment manager.
     */
    public final FragmentActivity activity;
    public final ListingSearchNearbyFragment page;

    public NearbySettingsSuccessListener(ListingSearchNearbyFragment page, FragmentActivity activity) {
        this.page = page;
        this.activity = activity;
    }

    @Override
    public void onSuccess(LocationSettingsResponse response) {
        try {
            // getLastLocation throws SecurityException without location permission; both listeners
            // are attached inside the try, so a throw attaches neither.
            Task<Location> task = this.page.fusedLocationClient.getLastLocation();

            NearbyLocationSuccessListener onSuccess = new NearbyLocationSuccessListener(
                    this);
            task.addOnSuccessListener(onSuccess);
            NearbyLocationFailureListener onFailure = new NearbyLocationFailureListener(
                    this);
            task.addOnFailureListener(onFailure);
        }
        catch (SecurityException e) {
            // Catching SecurityException turns a missing location permission into an alert dialog,
            // so no exception escapes.
            String message = this.page.getString(R.string.error_location_permission);
            FragmentManager fm = this.activity.getSupportFragmentManager();
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            // No title and no button listeners: the dialog only informs and closes.
            dialog.title = null;
            dialog.message = message;
            dialog.negativeListener = null;
            dialog.positiveListener = null;
            dialog.show(fm, "alertDialog");
        }
    }
}

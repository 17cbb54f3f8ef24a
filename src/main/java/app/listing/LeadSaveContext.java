package app.listing;

import android.location.Location;

import com.homeonthephone.android.R;

import app.common.ConfirmDialogFragment;

/**
 * On success, asks the page's fusedLocationClient for a location and attaches one listener for
 * success and one for failure.
 */
public class LeadSaveContext implements b.e.a.b.m.e<b.e.a.b.h.f> {
    public final a.k.a.e activity;
    public final ListingSearchNearbyFragment page;

    public LeadSaveContext(ListingSearchNearbyFragment page, a.k.a.e activity) {
        this.page = page;
        this.activity = activity;
    }

    @Override
    public void a(b.e.a.b.h.f response) {
        try {
            b.e.a.b.m.g<Location> task = this.page.fusedLocationClient.b();

            LeadLocationListener onSuccess = new LeadLocationListener(
                    this);
            task.a(onSuccess);
            SaveFailureListener onFailure = new SaveFailureListener(
                    this);
            ((b.e.a.b.m.d0)task).a(b.e.a.b.m.i.a, onFailure);
        }
        catch (SecurityException e) {
            // Catching SecurityException turns a missing location permission into an alert dialog,
            // so no exception escapes.
            String message = this.page.a(R.string.error_location_permission);
            a.k.a.j fm = this.activity.s();
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = message;
            dialog.negativeListener = null;
            dialog.positiveListener = null;
            dialog.a(fm, "alertDialog");
        }
    }
}

package app.listing;

import com.google.android.gms.tasks.OnFailureListener;

public class NearbyLocationFailureListener implements OnFailureListener {
    public final NearbySettingsSuccessListener cx;

    public NearbyLocationFailureListener(NearbySettingsSuccessListener cx) {
        this.cx = cx;
    }

    @Override
    public void onFailure(Exception ex) {
        // Any failure falls back to live location updates; the exception itself is not passed
        // on.
        cx.page.requestLocationUpdates(cx.activity);
    }
}

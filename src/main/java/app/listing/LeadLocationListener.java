package app.listing;

import android.location.Location;

public class LeadLocationListener implements b.e.a.b.m.e {
    public final LeadSaveContext owner;

    @Override
    public void a(Object result) {
        Location location = (Location) result;
        if (location != null) {
            ListingSearchNearbyFragment.setLatitude(owner.fragment, location.getLatitude());
            ListingSearchNearbyFragment.setLongitude(owner.fragment, location.getLongitude());
            owner.fragment.openResults();
        } else {
            owner.fragment.requestLocationUpdates(owner.request);
        }
    }

    public LeadLocationListener(LeadSaveContext instance) {
        owner = instance;
    }
}

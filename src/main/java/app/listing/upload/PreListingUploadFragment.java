/*
 * Holds the state of a pre-listing upload in a viewless fragment that the upload listeners in this
 * package read and write. getOrAddFragment finds or adds it by tag. onAttach stores the
 * application context, which onCreate then uses to register a local receiver for new-photo
 * broadcasts. The success listener stores the reply in listing and reads userParams, photoFiles
 * and context to start the image service.
 */
package app.listing.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with no view that keeps the upload state and a copy of the session credentials. Its
 * callback is dropped in onPause(), so later replies only update fields.
 */
public class PreListingUploadFragment extends Fragment {

    public interface UploadCallback {
        void onSuccess(JSONObject listing);

        void onServerError(int code, String message);

        void onError(VolleyError error);
    }

    Context context;
    public Map<String, String> userParams;
    public boolean uploading = false;
    public ArrayList<String> photoFiles;
    public JSONObject listing;
    public UploadCallback callback;

    /**
     * commitNow applies the add at once, so a second call with the same tag finds this fragment
     * instead of adding a duplicate.
     */
    public static PreListingUploadFragment getOrAddFragment(androidx.fragment.app.FragmentManager fm, String tag) {
        PreListingUploadFragment fragment = (PreListingUploadFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new PreListingUploadFragment();
            // adds the fragment without a container view under the given tag
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(fragment, tag);
            transaction.commitNow();
        }

        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The application context stays valid across activity recreation while this retained
        // fragment lives on; onCreate depends on onAttach having run first.
        this.context = context.getApplicationContext();
    }

    private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        public void onReceive (Context context, Intent intent) {
            String photo = intent.getStringExtra("photoFile");
            try {
                // A photo that arrives before a listing reply is dropped, and a JSONException from
                // put is ignored.
                if(PreListingUploadFragment.this.listing != null)
                    PreListingUploadFragment.this.listing.put("photofile", photo);
            } catch(JSONException ignored) {}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps uploading, listing and photoFiles across configuration
        // changes, so replies to requests still in flight reach this object.
        setRetainInstance(true);
        this.userParams = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        final IntentFilter filter = new IntentFilter("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_PHOTO");
        // Registered through this.context. onDestroy() unregisters through the same context.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(photoReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while unregistering is swallowed so that teardown still completes.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(photoReceiver);
        } catch(Exception ignored) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        this.callback = null;
    }
}

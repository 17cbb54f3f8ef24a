package app.listing.upload;

import app.listing.PreListingListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On a network failure, requestState goes back to -1 and the error is passed on only while
 * leadListener is set.
 */
class ListingsErrorForwarder implements Response.ErrorListener {
    private final PreListingFragment holder;

    ListingsErrorForwarder(PreListingFragment holder) {
        this.holder = holder;
    }

    public void onErrorResponse(VolleyError error) {
        holder.requestState = -1;
        if(holder.leadListener != null) {
            ((PreListingListFragment) holder.leadListener).onNetworkError(error);
        }
    }
}

/*
 * Lists pre-listings in a RecyclerView with two row layouts: rows whose ownListing is 1 use the
 * own layout, and every other value uses the brokerage layout. getItemViewType picks the type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills it from
 * the PreListing at the same position. All three read the same listings list, so that list must
 * not change between these calls without notifying the adapter. Both row kinds load their photo by
 * appending photoFile to a fixed photo path.
 */
package app.listing.prelisting;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

import java.util.List;
import java.util.Locale;

public class PreListingAdapter extends RecyclerView.Adapter {

    /**
     * Finds the views shared by both row kinds; a layout that lacks one of these ids leaves that
     * field null.
     */
    public class PreListingHolder extends RecyclerView.ViewHolder {
        public TextView idView, priceView, address2View, bedBathView;
        public ImageView photoView;

        public PreListingHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.listing_photo);
            idView = itemView.findViewById(R.id.listing_id);
            priceView = itemView.findViewById(R.id.listing_price);
            address2View = itemView.findViewById(R.id.listing_address_2);
            bedBathView = itemView.findViewById(R.id.listing_bed_bath);
        }
    }

    /**
     * Adds the street address and the new-reply badge, which only own rows show.
     */
    public class OwnHolder extends PreListingHolder {
        public TextView addressView, replyCountNewView;

        public OwnHolder(View itemView) {
            super(itemView);
            addressView = itemView.findViewById(R.id.listing_address);
            replyCountNewView = itemView.findViewById(R.id.listing_reply_count_new);
        }
    }

    /**
     * Adds the icon that is shown when the listing's replyId is non-zero.
     */
    public class BrokerageHolder extends PreListingHolder {
        public ImageView replyIcon;

        public BrokerageHolder(View itemView) {
            super(itemView);
            replyIcon = itemView.findViewById(R.id.listing_reply_icon);
        }
    }

    public List<PreListing> listings;
    public Context context;
    public Resources resources;

    public PreListingAdapter(Context initContext, List<PreListing> initListings) {
        this.listings = initListings;
        this.context = initContext;
        // Resources are fetched once here and then used for the format strings in every bind.
        this.resources = initContext.getResources();
    }

    @Override
    public int getItemCount() {
        return this.listings.size();
    }

    private static final int TYPE_OWN = 1;
    private static final int TYPE_BROKERAGE = 2;

    @Override
    public int getItemViewType(int position) {
        // Only exactly 1 counts as own; 0 or any other value maps to the brokerage type.
        return (this.listings.get(position).ownListing == 1) ?
                TYPE_OWN : TYPE_BROKERAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case TYPE_OWN:
                return new OwnHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.list_item_prelisting_own, viewGroup, false));
            case TYPE_BROKERAGE:
                return new BrokerageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.list_item_prelisting_brokerage, viewGroup, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because both holders onCreateViewHolder builds extend PreListingHolder.
        PreListingHolder preListingHolder = (PreListingHolder) holder;
        PreListing preListing = this.listings.get(position);
        // Branches on the view type stored in the holder, which matches what getItemViewType(int)
        // returned for this position.
        switch (preListingHolder.getItemViewType()) {
            case TYPE_OWN:
                // Glide shows the placeholder while loading and the error image on failure;
                // because holders are reused, loading into the same photoView replaces any earlier
                // request for that view.
                AppUtils.getGlide(this.context)
                        .load("https://photo.realty.example/photo/400/" + preListing.photoFile)
                        .placeholder(R.drawable.empty_photo)
                        .error(R.drawable.photo_error)
                        .into(((OwnHolder) preListingHolder).photoView);
                ((OwnHolder) preListingHolder).idView.setText(String.format(
                        this.resources.getString(R.string.listing_listing),
                        preListing.listingId));
                ((OwnHolder) preListingHolder).priceView.setText(preListing.price);
                ((OwnHolder) preListingHolder).addressView.setText(preListing.address);
                ((OwnHolder) preListingHolder).address2View.setText(preListing.cityStateZip);
                ((OwnHolder) preListingHolder).bedBathView.setText(String.format(
                        this.resources.getString(R.string.listing_bed_bath),
                        preListing.bedrooms,
                        preListing.bathrooms)
                );
                // Both branches set visibility because a recycled holder may still show the badge
                // from an earlier row; e.g. a count of 3 shows as 3, while a count of 0 hides the
                // badge.
                if(preListing.replyCountNew > 0) {
                    ((OwnHolder) preListingHolder).replyCountNewView.setVisibility(View.VISIBLE);
                    ((OwnHolder) preListingHolder).replyCountNewView.setText(
                            String.format(Locale.getDefault(),
                                    "%d", preListing.replyCountNew));
                } else {
                    ((OwnHolder) preListingHolder).replyCountNewView.setVisibility(View.GONE);
                }
                break;
            // Brokerage rows bind no listing id or street address, only the photo, reply icon,
            // price, city line and bed/bath text.
            case TYPE_BROKERAGE:
                AppUtils.getGlide(this.context)
                        .load("https://photo.realty.example/photo/400/" + preListing.photoFile)
                        .placeholder(R.drawable.empty_photo)
                        .error(R.drawable.photo_error)
                        .into(((BrokerageHolder) preListingHolder).photoView);
                // Visibility is set in both branches for the same recycling reason as the own-row
                // badge.
                if (preListing.replyId != 0) {
                    ((BrokerageHolder) preListingHolder).replyIcon.setVisibility(View.VISIBLE);
                } else {
                    ((BrokerageHolder) preListingHolder).replyIcon.setVisibility(View.GONE);
                }
                ((BrokerageHolder) preListingHolder).priceView.setText(preListing.price);
                ((BrokerageHolder) preListingHolder).address2View.setText(preListing.cityStateZip);
                ((BrokerageHolder) preListingHolder).bedBathView.setText(String.format(
                        this.resources.getString(R.string.listing_bed_bath),
                        preListing.bedrooms,
                        preListing.bathrooms)
                );
                break;
        }
    }
}

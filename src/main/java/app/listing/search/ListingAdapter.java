/*
 * Lists search results in a RecyclerView with two row layouts: a full row for normal listings and
 * a short row for records whose recordOnly is 1. getItemViewType picks the layout,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder fills it from the
 * ListingRecord at that position. viewMode is fixed at construction and decides whether normal
 * rows show a distance; only the value loc does.
 */
package app.listing.search;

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

public class ListingAdapter extends RecyclerView.Adapter {

    /**
     * Holds the listing id and address views that both layouts have, so both kinds of bind can
     * fill them.
     */
    public class BaseHolder extends RecyclerView.ViewHolder {
        public TextView idView, addressView;

        public BaseHolder(View itemView) {
            super(itemView);

            idView = itemView.findViewById(R.id.listing_id);
            addressView = itemView.findViewById(R.id.listing_address);
        }
    }

    /**
     * Adds the photo, price, city line, bed/bath and distance views, which only normal rows use.
     */
    public class NormalHolder extends BaseHolder {
        public TextView priceView, address2View, bedBathView, distanceView;
        public ImageView photoView;

        public NormalHolder(View itemView) {
            super(itemView);

            photoView = itemView.findViewById(R.id.listing_photo);
            priceView = itemView.findViewById(R.id.listing_price);
            address2View = itemView.findViewById(R.id.listing_address_2);
            bedBathView = itemView.findViewById(R.id.listing_bed_bath);
            distanceView = itemView.findViewById(R.id.listing_distance);
        }
    }

    public class RecordOnlyHolder extends BaseHolder {
        public RecordOnlyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Read by position in all three adapter callbacks, so it must stay in step with the adapter's
     * change notifications.
     */
    public List<ListingRecord> listings;
    public Context context;
    public Resources resources;
    public String viewMode;

    public ListingAdapter(Context initContext, List<ListingRecord> initListings, String initViewMode) {
        this.listings = initListings;
        this.context = initContext;
        this.resources = initContext.getResources();
        this.viewMode = initViewMode;
    }

    @Override
    public int getItemCount() {
        return this.listings.size();
    }

    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_RECORD_ONLY = 2;

    @Override
    public int getItemViewType(int position) {
        // Only exactly 1 marks a record-only row; any other value gives the normal layout.
        return (this.listings.get(position).recordOnly == 1) ?
                TYPE_RECORD_ONLY : TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case TYPE_NORMAL:
                return new NormalHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.list_item_listing_normal, viewGroup, false));
            case TYPE_RECORD_ONLY:
                return new RecordOnlyHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.list_item_listing_record_only, viewGroup, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both holder kinds, since each one extends BaseHolder.
        BaseHolder baseHolder = (BaseHolder) holder;
        ListingRecord listing = this.listings.get(position);

        // Branches on the view type stored in the holder, which matches what getItemViewType(int)
        // returned for this position.
        switch (baseHolder.getItemViewType()) {
            case TYPE_NORMAL:
                NormalHolder normalHolder = (NormalHolder) baseHolder;
                AppUtils.getGlide(context)
                        .load("https://photo.realty.example/photo/400/" + listing.photoFile)
                        .placeholder(R.drawable.empty_photo)
                        .error(R.drawable.photo_error)
                        .into(normalHolder.photoView);
                // Fills the id format string with mlsDescription first and then listing.
                normalHolder.idView.setText(String.format(this.resources.getString(R.string.listing_mls_name_listing),
                        listing.mlsDescription, listing.listing));
                // A maxPrice of $0, which a JSON maxprice of 0 produces, means no range: price
                // $300,000 with maxPrice $350,000 shows $300,000 - $350,000, while maxPrice $0
                // shows just $300,000.
                normalHolder.priceView.setText((listing.maxPrice.equals("$0")) ? listing.price :
                        String.format("%1$s - %2$s", listing.price, listing.maxPrice));
                normalHolder.addressView.setText(listing.address);
                normalHolder.address2View.setText(listing.cityStateZip);
                // Uses totalBaths, the sum of full, half and three-quarter baths, rather than
                // bathrooms.
                normalHolder.bedBathView.setText(String.format(this.resources.getString(R.string.listing_bed_bath),
                        listing.bedrooms,
                        listing.totalBaths)
                );
                // viewMode must not be null, because equals is called on it.
                if (this.viewMode.equals("loc")) {
                    normalHolder.distanceView.setText(String.format(this.resources.getString(R.string.listing_distance),
                            listing.distance));
                } else {
                    normalHolder.distanceView.setVisibility(View.GONE);
                }
                break;
            // Record-only rows show only the id line and the street address.
            case TYPE_RECORD_ONLY:
                ((RecordOnlyHolder) baseHolder).idView.setText(
                        String.format(this.resources.getString(R.string.listing_mls_name_listing),
                        listing.mlsDescription,
                        listing.listing));
                ((RecordOnlyHolder) baseHolder).addressView.setText(listing.address);
                break;
        }
    }
}

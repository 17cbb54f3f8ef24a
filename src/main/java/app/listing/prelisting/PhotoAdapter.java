/*
 * Shows a list of photo strings in a RecyclerView, one image per row, each loaded by Glide from
 * the string exactly as given. Each row's holder wires its remove button to a RemoveClickListener,
 * which deletes that row's entry from this adapter's photos list and then notifies the view.
 * Because the constructor stores the caller's list reference, those removals also change the list
 * the caller passed in.
 */
package app.listing.prelisting;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.homeonthephone.android.R;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {

    public class PhotoHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView photoView;
        public ImageButton removeButton;
        /**
         * Gives RemoveClickListener a way back to this adapter's photos list and to its change
         * notifications.
         */
        final PhotoAdapter adapter = PhotoAdapter.this;

        public PhotoHolder(View itemView) {
            super(itemView);

            photoView = itemView.findViewById(R.id.listing_photo);
            removeButton = itemView.findViewById(R.id.listing_photo_remove);

            photoView.setOnClickListener(this);

            removeButton.setOnClickListener(
                    new RemoveClickListener(this)
            );
        }

        @Override
        public void onClick(View v) {

        }
    }

    public Context context;
    public List<String> photos;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_prelisting_image,
                parent, false);

        return new PhotoHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoHolder photoHolder = (PhotoHolder) holder;
        // Shows the placeholder while loading and the error image if loading fails;
        // DiskCacheStrategy.ALL keeps both the fetched source and the decoded image in the disk
        // cache.
        AppUtils.getGlide(this.context).load(photos.get(position)).placeholder(R.drawable.empty_photo).error(R.drawable.photo_error).diskCacheStrategy(DiskCacheStrategy.ALL).into(photoHolder.photoView);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public PhotoAdapter(Context initContext, List<String> initImages) {
        this.context = initContext;
        this.photos = initImages;
    }
}

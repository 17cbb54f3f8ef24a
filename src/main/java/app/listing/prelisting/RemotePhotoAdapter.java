/*
 * Shows a list of remote photo file names in a RecyclerView, each loaded by Glide from a fixed
 * photo path followed by the name. Unlike PhotoAdapter, it has no remove button and no click
 * handling, so it only reads its list.
 */
package app.listing.prelisting;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

import java.util.ArrayList;

public class RemotePhotoAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Held by reference, so a change the caller makes to this list needs a notify call before the
     * view shows it.
     */
    public ArrayList<String> photos;

    public RemotePhotoAdapter(Context initContext, ArrayList<String> photoFiles) {
        this.context = initContext;
        this.photos = photoFiles;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_prelisting_image_remote,
                parent, false);

        return new RemotePhotoAdapter.RemotePhotoHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RemotePhotoHolder remotePhotoHolder = (RemotePhotoHolder) holder;
        // Shows the placeholder while loading and the error image if the request fails; a new load
        // into the same view replaces a recycled holder's earlier load.
        AppUtils.getGlide(this.context)
                .load("https://photo.realty.example/photo/400/" + this.photos.get(position))
                .placeholder(R.drawable.empty_photo)
                .error(R.drawable.photo_error)
                .into(remotePhotoHolder.photoView);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public class RemotePhotoHolder extends RecyclerView.ViewHolder {
        public ImageView photoView;

        public RemotePhotoHolder(View itemView) {
            super(itemView);

            photoView = itemView.findViewById(R.id.listing_photo);
        }
    }
}

package app.listing.prelisting;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Removes the clicked photo from the owning adapter's list and reports the removal.
 */
public class RemoveClickListener implements View.OnClickListener {
    public RemoveClickListener(PhotoAdapter.PhotoHolder photoHolder) {
        this.holder = photoHolder;
    }

    public final PhotoAdapter.PhotoHolder holder;

    @Override
    public void onClick(View view) {
        // Position of the clicked item in the adapter
        int removeIndex = this.holder.getAdapterPosition();
        // A second tap before the removal is laid out finds no position; there is nothing to remove.
        if (removeIndex == RecyclerView.NO_POSITION) return;
        // The list is changed before notifying, so observers see the size already reduced by one.
        this.holder.adapter.photos.remove(removeIndex);
        // Notify observers that one item was removed at this position
        this.holder.adapter.notifyItemRangeRemoved(removeIndex, 1);
    }
}

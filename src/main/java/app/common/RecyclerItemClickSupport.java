/*
 * Adds item click callbacks to a RecyclerView. One instance is kept per RecyclerView in a view
 * tag, and each child attached to the window gets the shared clickHandler. That handler maps the
 * clicked view back to its adapter position and calls itemClickListener. Callers get the instance
 * through obtain and then set itemClickListener.
 */
package app.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

public class RecyclerItemClickSupport {

    public RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        // Storing itself in the tag is what lets obtain find this instance later instead of
        // creating a second one, which would add a second attach listener.
        this.recyclerView.setTag(R.id.item_click_support, this);
        // attachStateListener is already set here, because field initializers run before the
        // constructor body even though they are declared below it.
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static RecyclerItemClickSupport obtain(RecyclerView recyclerView) {
        // Each RecyclerItemClickSupport has a single RecyclerView managed, and that RV has a single RIS attached.
        RecyclerItemClickSupport itemClickSupport = (RecyclerItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new RecyclerItemClickSupport(recyclerView);
        }

        return itemClickSupport;
    }

    public interface ItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface ItemLongClickListener {

    }

    public final RecyclerView recyclerView;

    public ItemClickListener itemClickListener;
    public ItemLongClickListener itemLongClickListener;

    public View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                // The position may be RecyclerView.NO_POSITION when the item's adapter position is
                // not known at the moment of the click.
                itemClickListener.onItemClick(recyclerView, viewHolder.getAdapterPosition(), view);
            }
        }
    };

    public View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Long clicks are never consumed
            return false;
        }
    };

    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Each attached child gets the click handler, which looks up itemClickListener at
            // click time
            view.setOnClickListener(clickHandler);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

}

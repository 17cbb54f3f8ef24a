/*
 * A RecyclerView that trades places with a separate empty view. Whenever its adapter's item count
 * may change, the list and the empty view get opposite visibilities. Once both an adapter and an
 * empty view are set, exactly one of the two is shown.
 */
package com.welvozo.android.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    public View emptyView;

    /**
     * One observer instance moves with whichever adapter is current. It reacts only to the events
     * that can change the item count.
     */
    public final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        final Adapter oldAdapter = getAdapter();

        // Unregistering from the old adapter first stops that adapter's later changes from
        // toggling views for a list that no longer shows it.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        updateEmptyState();
    }

    public EmptyRecyclerView(Context context) { super(context); }
    public EmptyRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both an adapter and an empty view exist. With 0 items the empty view
     * becomes VISIBLE and the list GONE; with 3 items it is the reverse.
     */
    public void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public View getEmptyView() { return emptyView; }
    /**
     * Refreshes right away, so an empty view attached after the adapter still gets the right
     * visibility.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;

        updateEmptyState();
    }
}

/*
 * RecyclerView scroll listener that calls onLoadMore once when the list nears its end. It then
 * waits until the item count grows before it can fire again. It starts disabled and in the loading
 * state; callers must set enabled to true, and reset() returns it to that starting state.
 */
package app.common;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class InfiniteScrollListener extends RecyclerView.OnScrollListener {
    public int previousTotal;

    public boolean loading;

    public boolean enabled;

    public LinearLayoutManager layoutManager;
    public final LoadMoreListener listener;

    public InfiniteScrollListener(LoadMoreListener listener, LinearLayoutManager layoutManager) {
        this.listener = listener;
        this.layoutManager = layoutManager;

        this.reset();
    }

    public void reset() {
        this.previousTotal = 0;
        this.loading = true;
        // Starting with loading true means the first trigger waits until the adapter holds more
        // than zero items.
        this.enabled = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The attached child count is used as the number of visible rows.
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = this.layoutManager.getItemCount();
        int firstVisibleItem = this.layoutManager.findFirstVisibleItemPosition();

        if (this.enabled) {
            if (this.loading) {
                // Loading clears only when the total exceeds the last recorded total. If a load
                // adds no items, the listener stays in loading and never fires again until reset.
                if (totalItemCount > this.previousTotal) {
                    this.loading = false;
                    this.previousTotal = totalItemCount;
                }
            }
            // Example: total 40, visible 10, first visible 26 gives 30 <= 31, so it fires. Loading
            // is set first so further scrolls do not fire again before the count grows.
            if (!this.loading && (totalItemCount - visibleItemCount)
                    <= (firstVisibleItem + 5)) {
                // End has been reached
                this.loading = true;
                this.listener.onLoadMore();
            }
        }
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}

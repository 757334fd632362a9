package feed.reader.app.listeners;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Endless-scroll helper. It calls onLoadMore when few items remain past the visible window, then
 * waits for the item count to grow before asking again.
 */
public abstract class GridRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Number of remaining items beyond the visible ones that triggers the next load.
     */
    private int visibleThreshold = 4;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so the first non-empty count is recorded as the baseline before any load can
     * fire.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;
    private GridLayoutManager mGridLayoutManager;

    public GridRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mGridLayoutManager = layoutManager;
    }

    // called by rv after the rv has been scrolled
    // we getting all the needed data and pass it to our custom abstract method
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // find first visible item position
        int firstVisiblePosition = mGridLayoutManager.findFirstVisibleItemPosition();
        // get item count of current adapter
        int totalItemCount = mGridLayoutManager.getItemCount();
        // get visible items count
        int visibleItemCount = view.getChildCount();

        // If the total item count has dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // An emptied list sets loading, so the next non-empty count becomes the new baseline.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisiblePosition + visibleThreshold)) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);

}

/*
 * Keeps the list and an optional empty view in step, showing exactly one of them. The observer is
 * moved onto each adapter that setAdapter receives, and it calls toggleEmptyView on full changes,
 * inserts and removals. setAdapter and setEmptyView also call it, so the visibility is right
 * whichever of the two is set first.
 */
package feed.reader.app.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows an empty view in its place while its adapter holds no items.
 */
public class RecyclerEmptyErrorView extends RecyclerView {

    private View mEmptyView;

    /**
     * Only events that can change the item count are watched; range changes and moves leave the
     * count as it was.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            toggleEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            toggleEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            toggleEmptyView();
        }
    };

    public RecyclerEmptyErrorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering from the old adapter keeps a replaced adapter from toggling this view
        // after it is gone.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        toggleEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        toggleEmptyView();
    }

    private void toggleEmptyView() {
        // Until an empty view is set, this view's own visibility is left untouched.
        if (mEmptyView != null) {
            // A missing adapter counts as empty, just like one with zero items.
            boolean isEmpty = getAdapter() == null || getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(isEmpty ? VISIBLE : GONE);
            setVisibility(isEmpty ? GONE : VISIBLE);
        }
    }
}

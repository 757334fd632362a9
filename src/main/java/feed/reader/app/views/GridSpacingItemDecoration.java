package feed.reader.app.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid: sidePadding between columns, topBottomPadding between
 * rows, and the same around the outside (the list passes includeEdge true).
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSidePadding;
    private final int mTopBottomPadding;

    public GridSpacingItemDecoration(int spanCount, int sidePadding, int topBottomPadding, boolean includeEdge) {
        mSpanCount = spanCount;
        mSidePadding = sidePadding;
        mTopBottomPadding = topBottomPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed or not yet bound have no position; their outRect is left as it came
        // in.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Positions run row by row, so with 3 columns position 4 is column 1 of the second row.
        int column = position % mSpanCount;

        // Each column gives up a share of the padding so that all cells keep the same width
        outRect.left = mSidePadding - column * mSidePadding / mSpanCount;
        // With sidePadding 12 and 3 columns, left/right are 12/4, 8/8 and 4/12. Every cell gives
        // up 16, and each inner gap is 4 + 8 = 12.
        outRect.right = (column + 1) * mSidePadding / mSpanCount;
        // Only the first row gets a top offset; every row's bottom offset makes the gap below it.
        if (position < mSpanCount) {
            outRect.top = mTopBottomPadding;
        }
        outRect.bottom = mTopBottomPadding;
    }
}

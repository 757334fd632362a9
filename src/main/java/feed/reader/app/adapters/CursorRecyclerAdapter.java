package feed.reader.app.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. Item ids are the rows' _id, so they are stable across
 * reloads of the same rows.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;
    /**
     * -1 when there is no cursor or it has no _id column; getItemId then returns NO_ID.
     */
    private int mRowIdColumn;

    public CursorRecyclerAdapter(Cursor cursor) {
        setHasStableIds(true);
        mCursor = cursor;
        mRowIdColumn = cursor != null ? cursor.getColumnIndex("_id") : -1;
    }

    /**
     * Binds the row the cursor has been moved to for this position.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A position the cursor can't reach means getItemCount and the cursor disagree, so this
        // throws.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so the list shows nothing instead of failing.
        return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mRowIdColumn != -1 && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Swaps in a new cursor and returns the old one unclosed; the loader that made it closes it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            // Returns null for the cursor already in use, so the caller can't close it while it is
            // shown.
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        // Looked up again because the new cursor may have another projection.
        mRowIdColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
        notifyDataSetChanged();
        return oldCursor;
    }
}

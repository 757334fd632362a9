/*
 * Binds rows of an entries cursor to list items showing title, feed title, date, an optional
 * thumbnail and a bookmark marker, with unread rows styled differently. findColumns resolves
 * column indexes from the name array given to the constructor and again whenever swapCursor
 * installs a new cursor, so onBindViewHolder can read by fixed positions in mFrom. Row clicks and
 * context-menu creation report the entry id to the EntryEventListener, which setListeners must
 * supply before any row is clicked or long-pressed. Theme colors and typefaces are read once in
 * the constructor and shared by every bind.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.R;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.PrefUtils;
import feed.reader.app.utils.TypefaceUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import timber.log.Timber;

/**
 * Adapter for RecyclerView to display entry list items
 */
public class EntryListRecyclerViewAdapter extends CursorRecyclerAdapter<EntryListRecyclerViewAdapter.ViewHolder> {

    private EntryEventListener mEntryEventListener;
    private Activity mActivity;
    private int mLayout;
    /**
     * Column names kept so swapCursor can resolve indexes against each new cursor.
     */
    private String[] mOriginalFrom;
    /**
     * onBindViewHolder reads positions 0 to 9 as id, title, date, date millis, url, image url,
     * unread flag, bookmark flag, feed title and show-thumbnails flag, so the name array must list
     * those columns in that order.
     */
    private int[] mFrom;

    private final int colorPrimary;
    private final int colorSecondary;

    private Typeface mRobotoRegular;
    private Typeface mRobotoLight;

    public EntryListRecyclerViewAdapter(Activity activity, int layout, Cursor feedCursor, String[] from) {
        super(feedCursor);

        this.mActivity = activity;
        this.mLayout = layout;
        this.mOriginalFrom = from;
        findColumns(feedCursor, from);

        mRobotoRegular = TypefaceUtils.getRobotoRegular(activity);
        mRobotoLight = TypefaceUtils.getRobotoLight(activity);

        // get theme colors
        Resources.Theme theme = mActivity.getTheme();
        // One TypedValue serves both lookups; data is copied out after each resolve, so the second
        // lookup does not change colorPrimary.
        final TypedValue typedValue = new TypedValue();

        theme.resolveAttribute(R.attr.appTextColorPrimary, typedValue, true);
        colorPrimary = typedValue.data;

        theme.resolveAttribute(R.attr.appTextColorSecondary, typedValue, true);
        colorSecondary = typedValue.data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
        int[] from = mFrom;
        int icon_placeholder = AppUtils.getPlaceholderColor(mActivity);

        holder.mId = cursor.getInt(from[0]);
        holder.mTitle = cursor.getString(from[1]);
        holder.mDate = cursor.getString(from[2]);
        holder.mDateMillis = cursor.getLong(from[3]);
        holder.mUrl = cursor.getString(from[4]);
        holder.mImageUrl = cursor.getString(from[5]);
        // Flags are stored as integers and only exactly 1 counts as true, so a stored 2 reads as
        // false.
        holder.mUnread = (cursor.getInt(from[6]) == 1);
        holder.mBookmark = (cursor.getInt(from[7]) == 1);
        holder.mFeedTitle = cursor.getString(from[8]);
        holder.mIsShowFeedThumbs = (cursor.getInt(from[9]) == 1);

        try {
            // A nonzero millisecond time wins and becomes relative text such as "5 minutes ago" at
            // second resolution; otherwise the raw date string is reparsed, and an empty result
            // keeps the original string.
            if (holder.mDateMillis != 0) {
                holder.prettyTime = DateUtils.getRelativeTimeSpanString(holder.mDateMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                if (!TextUtils.isEmpty(holder.prettyTime)) {
                    holder.mDate = holder.prettyTime.toString();
                }
            } else {
                String parsedDate = MyDateUtils.parseTimestampToString(holder.mDate);
                if (!TextUtils.isEmpty(parsedDate)) {
                    holder.mDate = parsedDate;
                }
            }
        } catch (Exception e) {
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        try {
            // Titles may hold HTML markup or entities; taking text() shows plain text, so "Tom
            // &amp; Jerry" becomes "Tom & Jerry". On failure the raw string is shown.
            Document titleDoc = Jsoup.parse(holder.mTitle, "", Parser.htmlParser());
            holder.mTitleTextView.setText(titleDoc.text());
        } catch (Exception e) {
            holder.mTitleTextView.setText(holder.mTitle);
            Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
        }

        try {
            Document titleDoc = Jsoup.parse(holder.mFeedTitle, "", Parser.htmlParser());
            holder.mFeedTitleTextView.setText(titleDoc.text());
        } catch (Exception e) {
            // Nested try so that a failure while setting the raw feed title leaves the row as it
            // is instead of ending the bind.
            try {
                holder.mFeedTitleTextView.setText(holder.mFeedTitle);
                Timber.e("onBindViewHolder(2) error= %s, id= %s, url= %s", e.getMessage(), holder.mId, holder.mUrl);
            } catch (Exception ignored) {
            }
        }

        holder.mDateTextView.setText(holder.mDate);

        // Both branches set every style attribute because holders are recycled; leaving one out
        // would carry the previous row's style over.
        if (holder.mUnread) {
            holder.mTitleTextView.setTextColor(colorPrimary);
            holder.mTitleTextView.setTypeface(mRobotoRegular);

            holder.mFeedTitleTextView.setTextColor(colorPrimary);
            holder.mFeedTitleTextView.setTypeface(mRobotoRegular);

            holder.mDateTextView.setTypeface(mRobotoRegular);
        } else {
            holder.mTitleTextView.setTextColor(colorSecondary);
            holder.mTitleTextView.setTypeface(mRobotoLight);

            holder.mFeedTitleTextView.setTextColor(colorSecondary);
            holder.mFeedTitleTextView.setTypeface(mRobotoLight);

            holder.mDateTextView.setTypeface(mRobotoLight);
        }

        // A thumbnail needs the global preference, the feed's own thumbnail flag and a non-empty
        // image URL; otherwise the image view is hidden so a recycled row shows no stale picture.
        if (PrefUtils.isShowArticleThumbnail(mActivity) && (holder.mIsShowFeedThumbs && !TextUtils.isEmpty(holder.mImageUrl))) {
            holder.mImageView.setVisibility(View.VISIBLE);
            try {
                // The compact layout fits and center-crops into fixed bounds and shows the
                // placeholder on error too; the other layout loads at natural size with only a
                // loading placeholder.
                if (PrefUtils.isCompactLayout(mActivity)) {
                    Picasso.with(holder.mImageView.getContext()).load(holder.mImageUrl).placeholder(icon_placeholder).error(icon_placeholder).fit().centerCrop().into(holder.mImageView);
                } else {
                    Picasso.with(holder.mImageView.getContext()).load(holder.mImageUrl).placeholder(icon_placeholder).into(holder.mImageView);
                }
            } catch (Exception e) {
                holder.mImageView.setVisibility(View.GONE);
                Timber.e("onBindViewHolder(4) error= %s", e.getMessage());
            }
        } else {
            holder.mImageView.setVisibility(View.GONE);
        }

        holder.mBookmarkView.setVisibility(!holder.mBookmark ? View.GONE : View.VISIBLE);

        // listen to when item gets clicked
        holder.mViewRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires setListeners to have run; mEntryEventListener is used directly.
                mEntryEventListener.onEntrySelected(holder.mId);
            }
        });
    }

    /**
     * A null cursor clears mFrom; otherwise the array is reused when its length matches, and each
     * name goes through getColumnIndexOrThrow, which throws IllegalArgumentException for a column
     * the cursor lacks.
     */
    private void findColumns(Cursor c, String[] from) {
        if (c != null) {
            int count = from.length;
            if (mFrom == null || mFrom.length != count) {
                mFrom = new int[count];
            }
            for (int i = 0; i < count; i++) {
                mFrom[i] = c.getColumnIndexOrThrow(from[i]);
            }
        } else {
            mFrom = null;
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indexes are resolved before the parent receives the cursor, so mFrom already matches it
        // when binding resumes.
        findColumns(c, mOriginalFrom);
        return super.swapCursor(c);
    }

    /**
     * set listener
     */
    public void setListeners(@NonNull EntryEventListener entryEventListener) {
        this.mEntryEventListener = entryEventListener;
    }

    /**
     * Holds the row's views plus the values from the last bind, which the context menu reads later
     * on a long press.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        final ViewGroup mViewRoot;
        final ImageView mImageView;
        final View mBookmarkView;
        final TextView mTitleTextView;
        final TextView mFeedTitleTextView;
        final TextView mDateTextView;

        boolean mBookmark;
        boolean mUnread;
        boolean mIsShowFeedThumbs;
        String mTitle;
        String mImageUrl;
        String mDate;
        long mDateMillis;
        String mUrl;
        String mFeedTitle;
        int mId;
        CharSequence prettyTime;

        ViewHolder(View view) {
            super(view);
            mViewRoot = view.findViewById(R.id.viewRoot);
            mImageView = view.findViewById(R.id.imageView);
            mBookmarkView = view.findViewById(R.id.bookmark);
            mTitleTextView = view.findViewById(R.id.titleTextView);
            mFeedTitleTextView = view.findViewById(R.id.feedTitleTextView);
            mDateTextView = view.findViewById(R.id.dateTextView);
            // add context menu
            view.setOnCreateContextMenuListener(this);
        }

        /**
         * Reports this holder's last-bound id to the listener, then inflates the menu and sets the
         * header and two toggle labels from the bound state; each label names the opposite action,
         * so a bookmarked entry offers un-bookmark and an unread one offers mark-read.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // set entry id
            mEntryEventListener.onEntryContextMenuCreated(mId);
            // add menu
            MenuInflater inflater = mActivity.getMenuInflater();
            inflater.inflate(R.menu.context_entry_list, menu);
            // add title
            try {
                Document titleDoc = Jsoup.parse(mTitle, "", Parser.htmlParser());
                menu.setHeaderTitle(titleDoc.text());
            } catch (Exception e) {
                menu.setHeaderTitle(mTitle);
            }

            // set bookmark menu item title
            MenuItem bookmarkMenuItem = menu.findItem(R.id.context_selection_toggle_favorite);
            // findItem returns null when the menu resource lacks that item, so each label change
            // is guarded.
            if (bookmarkMenuItem != null) {
                bookmarkMenuItem.setTitle(mBookmark ? R.string.context_toggle_un_bookmark : R.string.context_toggle_bookmark);
            }

            // set unread menu item title
            MenuItem unreadMenuItem = menu.findItem(R.id.context_selection_toggle_unread);
            if (unreadMenuItem != null) {
                unreadMenuItem.setTitle(mUnread ? R.string.context_toggle_read : R.string.context_toggle_unread);
            }
        }
    }
}

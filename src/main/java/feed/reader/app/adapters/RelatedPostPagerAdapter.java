/*
 * Shows up to three other entries from the same category as a given entry, as swipeable cards. The
 * constructor loads that entry by id, then getAllEntries queries its category, newest first and
 * excluding its URL, and copies the rows into mEntryList. instantiateItem builds and attaches one
 * card per entry and destroyItem removes it. Tapping a card opens the detail screen for that
 * entry.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import timber.log.Timber;

/**
 * Adapter that display post related to post being shown
 */
public class RelatedPostPagerAdapter extends PagerAdapter {

    private Activity mActivity;
    private LayoutInflater mInflater;
    private List<Entry> mEntryList;

    /**
     * The list is loaded only here, so later database changes show only in a newly built adapter.
     */
    public RelatedPostPagerAdapter(Activity activity, int id) {
        this.mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(mActivity);
        Entry trackedEntry = dbHelper.getEntry(id);
        mEntryList = getAllEntries(dbHelper, trackedEntry.getCategoryId(), trackedEntry.getUrl());
    }

    @Override
    public int getCount() {
        // getAllEntries returns null on a query error, which gives a count of 0 and no pages.
        return (mEntryList != null && !mEntryList.isEmpty()) ? mEntryList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup parentLayout, final int position) {
        final Entry entry = mEntryList.get(position);

        View itemView = mInflater.inflate(R.layout.list_item_carousel_related_post, parentLayout, false);

        RelativeLayout viewRoot = itemView.findViewById(R.id.viewRoot);
        ImageView imageView = itemView.findViewById(R.id.imageView);
        TextView titleTextView = itemView.findViewById(R.id.titleTextView);
        TextView dateTextView = itemView.findViewById(R.id.dateTextView);

        String date = entry.getDate();
        long dateMillis = entry.getDateMillis();
        int icon_placeholder = AppUtils.getPlaceholderColor(mActivity);

        // Same date rule as the entry list: relative text when millis is nonzero, else the
        // reparsed string, else the stored string unchanged.
        try {
            if (dateMillis != 0) {
                long current_millis = System.currentTimeMillis();
                CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(dateMillis, current_millis, DateUtils.SECOND_IN_MILLIS);
                if (!TextUtils.isEmpty(prettyTime)) {
                    date = prettyTime.toString();
                }
            } else {
                String parsedDate = MyDateUtils.parseTimestampToString(date);
                if (!TextUtils.isEmpty(parsedDate)) {
                    date = parsedDate;
                }
            }
        } catch (Exception e) {
            Timber.e("instantiateItem(date) error= %s", e.getMessage());
        }

        try {
            Document titleDoc = Jsoup.parse(entry.getTitle(), "", Parser.htmlParser());
            titleTextView.setText(titleDoc.text());
        } catch (Exception e) {
            titleTextView.setText(entry.getTitle());
            Timber.e("instantiateItem(0) error= %s", e.getMessage());
        }

        dateTextView.setText(date);

        try {
            // The placeholder color shows while loading and on load errors; exceptions thrown by
            // the call itself are only logged.
            Picasso.with(imageView.getContext()).load(entry.getImageUrl()).fit().centerCrop().placeholder(icon_placeholder).error(icon_placeholder).into(imageView);
        } catch (Exception e) {
            Timber.e("instantiateItem() error= %s", e.getMessage());
        }

        // open item to view detail if image or title is clicked
        viewRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, EntryDetailActivity.class);
                // If the detail screen is already in the back stack, the screens above it are
                // closed, so repeated taps do not stack detail screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("entry_id", entry.getId());
                intent.putExtra("position", 1);
                intent.putExtra("id", 1);
                intent.putExtra("is_category", true);
                intent.putExtra("search_query", "");

                mActivity.startActivityForResult(intent, 101);
            }
        });

        // Add view
        parentLayout.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup parentLayout, int position, @NonNull Object object) {
        // The cast expects the card layout's root to be a CardView; another root type would throw
        // ClassCastException here.
        parentLayout.removeView((CardView) object);
    }

    /**
     * @return Get all tracked related posts
     */
    private List<Entry> getAllEntries(DatabaseHelper dbHelper, int category_id, String clicked_url) {
        Cursor data = null;
        try {
            SQLiteDatabase sqLiteDatabase = dbHelper.getDatabase();

            String[] columns = {
                    "_id",
                    "title",
                    "date",
                    "date_millis",
                    "image_url"
            };

            String orderBy = "date_millis DESC ";
            // Excludes the entry being viewed by URL; with a single placeholder NOT IN matches one
            // URL, and rows with a null url never pass it.
            String selection = "_cat_id = ? AND url NOT IN (?) ";
            String[] selectionArgs = {String.valueOf(category_id), clicked_url};

            // DISTINCT with grouping by url keeps one row per URL, so duplicate copies of an
            // article appear once, and the limit caps the pages at 3.
            String groupBy = "url";
            String limit = String.valueOf(3);

            data = sqLiteDatabase.query(true, "entries", columns, selection, selectionArgs, groupBy, null, orderBy, limit);

            List<Entry> entryList = new ArrayList<>();

            if (data.moveToFirst()) {
                do {
                    Entry entry = new Entry();
                    // Columns are read by position, matching the order of the columns array above.
                    entry.setId(data.getInt(0));
                    entry.setTitle(data.getString(1));
                    entry.setDate(data.getString(2));
                    entry.setDateMillis(data.getLong(3));
                    entry.setImageUrl(data.getString(4));

                    entryList.add(entry);
                } while (data.moveToNext());
            }

            return entryList;
        } catch (Exception e) {
            Timber.e("getAllEntries() error= %s", e.getMessage());
            // Any query failure returns null rather than an empty list; getCount treats that as
            // zero pages.
            return null;
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }
}

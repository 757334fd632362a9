/*
 * Shows feed entries one per page in a ViewPager, backed by a cursor of entry ids that is built
 * from saved state or the host activity's intent extras. createCursor picks the filter from
 * category or feed mode, the list position, the search query and the unread view mode, and the
 * adapter turns each cursor row into an EntryDetailFragment. The first display, swiping and
 * selectEntry all work through the shared cursor and mEntryId: the shown entry is marked read,
 * recorded as selected, and its position and count are reported to the hosting activity. A change
 * to the font size preference rebuilds the pages.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.EntryDetailPagerListener;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.utils.PrefUtils;

import java.util.Arrays;

import timber.log.Timber;

public class EntryDetailViewPagerFrag
	extends Fragment
{
	/**
	 * mEntryId is the entry on screen, with 0 meaning none was requested; in category mode,
	 * mPosition 1 lists all entries, 2 lists bookmarked ones, and any other value filters by the
	 * category id held in mID.
	 */
	private int mEntryId, mPosition;
	private long mID;
	/**
	 * When false, mID is read as a feed id instead of a category id.
	 */
	private boolean mIsCategory;
	/**
	 * An empty query means no text filter, and it also lets the unread view mode apply.
	 */
	private String mSearchQuery = "";

	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	private EntryEventListener mEntryEventListener;
	private EntryDetailPagerListener mEntryDetailPagerListener;

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		// Registered on attach so font size changes reach mPrefListener, which itself checks that
		// the fragment is still added before refreshing.
		PrefUtils.registerOnSharedPreferenceChangeListener(getActivity(), mPrefListener);

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Menu callback
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.viewpager, container, false);

		mViewPager = view.findViewById(R.id.view_pager);

		// Saved state takes precedence over the intent, so the entry reached by paging (kept in
		// mEntryId) is restored after rotation instead of the one first opened.
		if (savedInstanceState != null) {
			mEntryId = savedInstanceState.getInt("entry_id", 0);
			mPosition = savedInstanceState.getInt("position");
			mID = savedInstanceState.getLong("id");
			mIsCategory = savedInstanceState.getBoolean("is_category", true);
			mSearchQuery = savedInstanceState.getString("search_query");
		}
		else if (getActivity() != null) {
			final Intent intent = getActivity().getIntent();
			if (intent != null && intent.getExtras() != null) {
				mEntryId = intent.getIntExtra("entry_id", 0);
				// When extras exist but lack these keys, the list defaults to position 1 (all
				// entries) and id 1.
				mPosition = intent.getIntExtra("position", 1);
				mID = intent.getLongExtra("id", 1L);
				mIsCategory = intent.getBooleanExtra("is_category", true);
				mSearchQuery = intent.getExtras().getString("search_query", "");
			}
		}
/*
      Implement EntryEventListener callbacks
 */
		mEntryEventListener = new EntryEventListener(){
			@Override
			public void onEntryContextMenuCreated(int id){
			}

			@Override
			public void onEntrySelected(int id){
				onEntrySelected(id, true);
			}

			@Override
			public void onEntrySelected(int id, boolean displayOnly){
				// With displayOnly false, every entry sharing this entry's URL is marked read;
				// with true, only the pager moves. In both cases the id is stored as the selected
				// entry under mID.
				if (!displayOnly) {
					final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
					final String url = db.getEntry(id).getUrl();
					// Mark as read every entry sharing this url,
					// i.e., typically the same entry from different categories.
					db.updateEntryUnreadByUrl(url, false, true);
				}
				if (displayOnly) {
					// Moving the pager fires the page change listener, which then marks the entry
					// read through the false path.
					setEntryId(id);
				}
				PrefUtils.setSelectedEntryId(getActivity(), mID, id);
			}
		};
/*
  Implement EntryDetailPagerListener#onPageSelected callback, which forwards
  to the hosting EntryDetailActivity
 */
		mEntryDetailPagerListener = new EntryDetailPagerListener(){
			// The host must be an EntryDetailActivity, otherwise the cast throws
			// ClassCastException.
			public void onPageSelected(int position, int count){
				if (getActivity() == null) {
					return;
				}
				((EntryDetailActivity) getActivity()).onPageSelected(position, count);
			}
		};

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		// Get the adapter for the ViewPager
		mPagerAdapter = new MyPagerAdapter(getChildFragmentManager(), createCursor(getActivity()));
		// Select the starting entry
		int startPosition = 0;
		// createCursor returns null on failure, in which case the adapter reports zero pages and
		// nothing is marked read.
		final Cursor cursor = mPagerAdapter.getCursor();
		if (cursor != null) {
			// Linear search for the requested id. For example, rows with ids 42, 17, 9 and
			// mEntryId 17 give startPosition 1 and report (1, 3); an id that is not found leaves
			// page 0 shown, but mEntryId is still marked read.
			if (mEntryId != 0) {
				// Safety cursor check
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						if (cursor.getInt(cursor.getColumnIndex("_id")) == mEntryId) {
							startPosition = cursor.getPosition();
							break;
						}
						cursor.moveToNext();
					}
					// Report the initial page to the activity
					mEntryDetailPagerListener.onPageSelected(startPosition, cursor.getCount());
					// Mark the initially shown entry as read
					mEntryEventListener.onEntrySelected(mEntryId, false);
				}
			}
			else {
				// Safety cursor check
				if (cursor.moveToFirst()) {
					// No entry requested: start with the first one and mark it as read
					mEntryId = cursor.getInt(cursor.getColumnIndex("_id"));
					// No entry was requested, so the first row becomes mEntryId; unlike the branch
					// above, no page is reported to the activity here.
					mEntryEventListener.onEntrySelected(mEntryId, false);
				}
			}
		}
		// The change listener is added only after setCurrentItem, so the initial page does not
		// fire onPageSelected, which is why the code above reports and marks it by hand.
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(startPosition);


		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state){
			}

			@Override
			public void onPageSelected(int position){
				try {
					final Cursor cursor = mPagerAdapter.getCursor();
					// A null cursor throws here and is only logged, so a failed query cannot crash
					// paging.
					if (cursor.moveToPosition(position)) {
						int entryId = cursor.getInt(cursor.getColumnIndex("_id"));
						// Keep the current entry so it survives rotation
						mEntryId = entryId;
						mEntryEventListener.onEntrySelected(entryId, false);
					}
					mEntryDetailPagerListener.onPageSelected(position, cursor.getCount());
				}
				catch (Exception e) {
					Timber.e("onPageSelected() error= %s", e.getMessage());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
			}
		});
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState){
		super.onSaveInstanceState(outState);
		// mPosition, mID, mIsCategory and mSearchQuery are saved so createCursor rebuilds the same
		// query after recreation.
		outState.putInt("position", mPosition);
		outState.putInt("entry_id", mEntryId);
		outState.putLong("id", mID);
		outState.putBoolean("is_category", mIsCategory);
		outState.putString("search_query", mSearchQuery);
	}

	/*
      Font options menu
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item == null) {
			return false;
		}
		if (item.getItemId() == R.id.menu_font_size && getActivity() != null) {
			// The preference stores the chosen index as a string, and parseInt throws if it is not
			// numeric.
			int checkedItem = Integer.parseInt(PrefUtils.getEntryDetailFontSize(getActivity()));
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.pref_title_item_font_size);
			builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_font_size_titles), checkedItem,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// Picking the size already in use closes the dialog without writing; any
						// other index is saved, which fires mPrefListener and rebuilds the pages.
						if (checkedItem == which) {
							dialog.cancel();
						}
						else {
							PrefUtils.setEntryDetailFontSize(getActivity(), String.valueOf(which));
							dialog.dismiss();
						}
					}
				});
			builder.show();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			if (mPagerAdapter != null) {
				if (mPagerAdapter.getCursor() != null && !mPagerAdapter.getCursor().isClosed()) {
					mPagerAdapter.getCursor().close();
				}
			}
		}
		catch (Exception e) {
			Timber.e("onDestroy() error= %s", e.getMessage());
		}
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
			// Only changes to these keys trigger a refresh.
			String[] preferences = {
				"entry_detail_font_size",
			};

			// Only refresh while the fragment is attached and not being removed
			if (!isAdded() || isDetached() || isRemoving()) {
				return;
			}

			try {
				// Refresh the viewpager to take effect
				if (Arrays.asList(preferences).indexOf(key) != -1) {
					refreshViewPager();
				}
			}
			catch (Exception ignored) {
			}
		}
	};

	/**
	 * The adapter reads the fragment's cursor but does not close it; onDestroy does.
	 */
	private static class MyPagerAdapter
		extends FragmentStatePagerAdapter
	{
		private Cursor mCursor;

		MyPagerAdapter(FragmentManager fm, Cursor cursor){
			super(fm);
			mCursor = cursor;
		}

		@Override
		public Fragment getItem(int position){
			// A position outside the cursor returns null instead of a page.
			if (mCursor.moveToPosition(position)) {
				// Get the EntryId at this position
				return EntryDetailFragment.newInstance(mCursor.getInt(mCursor.getColumnIndex("_id")));
			}
			else {
				return null;
			}
		}

		@Override
		public int getCount(){
			return mCursor != null ? mCursor.getCount() : 0;
		}

		public Cursor getCursor(){
			return mCursor;
		}

		// Recreate all pages on #notifyDataSetChanged
		@Override
		public int getItemPosition(@NonNull Object object){
			// Returning POSITION_NONE makes notifyDataSetChanged discard every page and create it
			// again, so existing pages are rebuilt after a font size change.
			return POSITION_NONE;
		}
	}

	private void refreshViewPager(){
		try {
			mViewPager.invalidate();
			mPagerAdapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			Timber.e("refreshViewPager() error= %s", e.getMessage());
		}
	}

	/**
	 * show next or previous entry
	 *
	 * @param next true to show next, false for previous
	 */
	public void selectEntry(boolean next){
		try {
			// Get current entry id position
			int position = getEntryIdPosition(mEntryId);
			// Safety position checks
			if (position == -1) {
				return;
			}
			// Select next or previous entry position
			int selectedPosition = next ? position + 1 : position - 1;
			Cursor cursor = mPagerAdapter.getCursor();
			// Check that the selected entry position is in a valid range, i.e. between start/end ranges
			if (cursor.moveToPosition(selectedPosition)) {
				// Get its corresponding entry id and show it
				int newEntryId = cursor.getInt(cursor.getColumnIndex("_id"));
				setEntryId(newEntryId);
			}
		}
		catch (Exception e) {
			Timber.e("selectEntry() error= %s", e.getMessage());
		}
	}

	private void setEntryId(int id){
		mEntryId = id;
		final int position = getEntryIdPosition(id);
		if (getView() != null) {
			// Does nothing before the view exists, so mEntryId can change without the pager
			// moving.
			final ViewPager pager = getView().findViewById(R.id.view_pager);
			pager.setCurrentItem(position);
		}
	}

	/**
	 * Scans from the first row and leaves the shared cursor moved, so callers must not rely on its
	 * earlier position; returns -1 when the id is absent, the cursor is empty, or the cursor is
	 * null.
	 */
	public int getEntryIdPosition(int id){
		try {
			Cursor cursor = mPagerAdapter.getCursor();
			// Move to the first entry
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
					return cursor.getPosition();
				}
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			Timber.e("getEntryIdPosition() error= %s", e.getMessage());
		}
		return -1;
	}

	private Cursor createCursor(Context context){
		try {
			String where = null;
			String selectionArgs[] = null;

			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
			// Both placeholders are bound to the search text, and the SQL adds the % wildcards
			// around it, so the query text is never spliced into the SQL.
			final String whereClause = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";

			// Position 1 lists all entries, position 2 the bookmarked ones
			if (mIsCategory) {
				// For example, category mode, position 2 and query "rain" give the text clause
				// plus bookmark = 1 with args rain, rain; position 1 with no query leaves where
				// null, which lists every entry.
				if (1 == mPosition || 2 == mPosition) {
					if (TextUtils.isEmpty(mSearchQuery)) {
						if (2 == mPosition) {
							where = "(bookmark = 1)";
						}
					}
					else {
						if (2 == mPosition) {
							where = whereClause + " AND (bookmark = 1)";
						}
						else {
							where = whereClause;
						}
						selectionArgs = new String[]{mSearchQuery, mSearchQuery};
					}
				}
				else {
					where = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
					if (TextUtils.isEmpty(mSearchQuery)) {
						selectionArgs = new String[]{String.valueOf(mID)};
					}
					else {
						where += " AND " + whereClause;
						selectionArgs = new String[]{String.valueOf(mID), mSearchQuery, mSearchQuery};
					}
				}
			}
			else {
				where = "feed_id = ?";
				if (TextUtils.isEmpty(mSearchQuery)) {
					selectionArgs = new String[]{String.valueOf(mID)};
				}
				else {
					where += " AND " + whereClause;
					selectionArgs = new String[]{String.valueOf(mID), mSearchQuery, mSearchQuery};
				}
			}

			// Set the viewing mode.
			// Note that this parameter doesn't apply in bookmarked/search mode
			if ("unread".equals(PrefUtils.getViewMode(context))
				&& TextUtils.isEmpty(mSearchQuery) && 2 != mPosition) {
				if (TextUtils.isEmpty(where)) {
					where = "(unread = 1 OR recent_read = 1)";
				}
				else {
					where += " AND (unread = 1 OR recent_read = 1)";
				}
			}

			// Date ties are broken by entry id, sorted in the direction opposite to the date.
			String order = PrefUtils.isOldestFirst(context) ?
				// oldest first
				"date_millis, entries._id DESC" :
				// latest first
				"date_millis DESC, entries._id";

			if (TextUtils.isEmpty(mSearchQuery)) {
				// A distinct query grouped by entries.url returns one row per URL, and its only
				// column is read back as "_id" by the adapter and the lookups.
				return databaseHelper.getDatabase().query(
					true,
					"entries LEFT JOIN feed ON (feed_id = feed._id)",
					new String[]{
						"entries._id",
					},
					where,
					selectionArgs,
					// Filter all identical entries per their URL, ex. same news from different publications
					"entries.url",
					null,
					order, // sort order
					null);
			}
			else {
				return databaseHelper.getDatabase().query(
					true,
					"entries LEFT JOIN feed ON (feed_id = feed._id)",
					new String[]{
						"entries._id",
					},
					where,
					selectionArgs,
					// Filter all identical entries per their URL
					"entries.url",
					null,
					order, // sort order
					null);
			}
		}
		catch (Exception e) {
			// Failure yields null, so the pager shows no pages.
			Timber.e("createCursor() error= %s", e.getMessage());
		}
		return null;
	}
}

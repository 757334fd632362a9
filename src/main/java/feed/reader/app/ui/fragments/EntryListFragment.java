/*
 * Shows the entries of one feed or one category as a grid, loaded from the local database through
 * a CursorLoader whose query is built in createCursor from the fragment's fields. The id, position
 * and category flag come from newInstance arguments or saved state in onCreateView. onViewCreated
 * then builds the adapter, wires the RecyclerView and starts the first load. Every change funnels
 * into refresh(), which restarts the loader: preference changes, sync broadcasts, swipe-to-refresh
 * and load-more paging all go through it. Paging works by raising a stored item limit, and
 * onLoadFinished compares it with mCurrentEntryListLimit to decide whether to scroll a remembered
 * entry back into view. Submitting a search runs EntrySearchHandler, which fetches remote results
 * into the database before reloading.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.adapters.EntryListRecyclerViewAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.MyDatabaseUtils;
import feed.reader.app.listeners.EntryEventListener;
import feed.reader.app.listeners.GridRecyclerViewScrollListener;
import feed.reader.app.models.Category;
import feed.reader.app.models.Feed;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.services.FetcherService;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.NetworkUtils;
import feed.reader.app.utils.PrefUtils;
import feed.reader.app.views.GridSpacingItemDecoration;
import feed.reader.app.views.RecyclerEmptyErrorView;

import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * EntryListFragment - Shows all entries of a feed or category.
 */
public class EntryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    
    public static final int ENTRY_LIST_ITEMS_LIMIT = 50;
    /**
     * Step by which onLoadMore raises the stored limit, so a stored 50 becomes 100 on the first
     * load-more.
     */
    public static final int ENTRY_LIST_ITEMS_LIMIT_INCREMENT_BY = 50;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerEmptyErrorView mRecyclerView;
    private EntryListRecyclerViewAdapter mAdapter;
    private GridRecyclerViewScrollListener mGridRecyclerViewScrollListener;
    /**
     * Page size already applied to the list; onLoadFinished treats a stored limit above this value
     * as a finished load-more.
     */
    private int mCurrentEntryListLimit;
    private View mEmptyView;

    /**
     * Category position read by createCursor: 1 means all entries, 2 means bookmarks only, and any
     * other value means entries of the category's own feeds.
     */
    private int mPosition;
    /**
     * Feed or category id; it scopes every query and is matched against the "id" extra of sync
     * broadcasts.
     */
    private long mID;
    private boolean mIsCategory;
    /**
     * Set by the adapter's context-menu callback and handed out by getContextMenuEntryId.
     */
    private int mContextMenuEntryId;
    /**
     * Entry id to scroll back to, or 0 for none; onResume takes it from preferences and
     * onLoadFinished clears it after scrolling.
     */
    private int mActiveEntryId;
    /**
     * Only loader this fragment creates; onCreateLoader returns null for any other id.
     */
    private static final int ENTRY_LIST_LOADER_ID = -2;
    private static final String FEED_TITLE = "feed_title";

    /**
     * Registered in onAttach; display-option keys reload the list and the toolbar key scrolls it
     * to the top.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String[] keysRefresh = new String[] {
                    "view_mode",
                    "oldest_first",
                    "global_refresh"
            };
            String[] keysScrollToTop = new String[] {
                    "toolbar_clicked"
            };
            // Refresh needs an attached fragment with a loader manager, so changes arriving while
            // detached or being removed are dropped.
            if (isAdded() && !isDetached() && !isRemoving()) {
                // Any key in the refresh set triggers a reload; a null key matches neither set.
                if (Arrays.asList(keysRefresh).indexOf(key) != -1) {
                    refresh();
                }
                if (Arrays.asList(keysScrollToTop).indexOf(key) != -1) {
                    scrollToTop();
                }
            }
        }
    };
    
    /**
     * Actions the receiver is registered for in onResume and unregistered from in onPause.
     */
    private static final String[] ALLOWED_ACTIONS = new String[] {
            "SYNC_START",
            "SYNC_FINISH"
    };
    
    /**
     * Routes sync broadcasts by the "id" extra: this list's own id drives the spinner, -1 ends it,
     * and any other id only reloads on finish.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the fragment is attached and visible.
            if (!isAdded() || isDetached() || !isVisible()) {
                return;
            }

            if (intent != null) {
                // With no "id" extra the value stays -100, which matches neither mID nor -1, so a
                // bare SYNC_FINISH just reloads the list.
                long id = -100;
                if (intent.getExtras() != null && intent.hasExtra("id")) {
                    id = intent.getExtras().getLong("id");
                }
                String action = intent.getAction();
                
                // A start or finish for this feed or category shows or hides the spinner;
                // onRefreshComplete also reloads.
                if (id == mID) {
                    if ("SYNC_START".equals(action)) {
                        onRefreshStarted();
                    } else if ("SYNC_FINISH".equals(action)) {
                        onRefreshComplete();
                    }
                } else if (id == -1) {
                    if ("SYNC_FINISH".equals(action)) {
                        onRefreshComplete();
                    }
                } else {
                    // A sync of another feed or category finishing reloads this list without
                    // touching the spinner.
                    if ("SYNC_FINISH".equals(action)) {
                        refresh();
                    }
                }
            }
        }
    };
    
    /**
     * An empty string means no search; createCursor and the unread filter test for emptiness.
     */
    private String mSearchQuery = "";
    /**
     * Set by onResume so the next finished load restores the active entry even when no load-more
     * happened.
     */
    private boolean mIsFromResume = false;

    /**
     * The argument keys written here are the ones onCreateView reads when there is no saved state.
     */
    public static EntryListFragment newInstance(int position, long id, boolean isCategory) {
        EntryListFragment fragment = new EntryListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putLong("id", id);
        args.putBoolean("is_category", isCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Preference changes start reaching mPrefListener from attachment onward, before any view
        // exists, which is why the listener checks isAdded.
        PrefUtils.registerOnSharedPreferenceChangeListener(getActivity(), mPrefListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved state wins over arguments and also restores the search query and page size, so a
        // rotation keeps both.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
            mID = savedInstanceState.getLong("id");
            mIsCategory = savedInstanceState.getBoolean("is_category", false);
            mSearchQuery = savedInstanceState.getString("search_query");
            mCurrentEntryListLimit = savedInstanceState.getInt("currentEntryListLimit");
        } else {
            // Without arguments the id stays 0 and the category flag false, so the list queries
            // feed_id = 0.
            if (getArguments() != null) {
                mPosition = getArguments().getInt("position");
                mID = getArguments().getLong("id");
                mIsCategory = getArguments().getBoolean("is_category", false);
            }
            // A fresh fragment starts with the stored limit, so current and stored are equal and
            // the first load is not taken for a load-more.
            mCurrentEntryListLimit = PrefUtils.getEntryListItemsLimit(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = rootView.findViewById(R.id.entry_list);
        mEmptyView = rootView.findViewById(R.id.empty_view);

        // The spinner colours come from AppUtils, and this fragment receives the swipe gesture
        // through onRefresh.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(AppUtils.getSwipeRefreshColor(getActivity(), true));
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getSwipeRefreshColor(getActivity(), false));
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same compact-layout preference also picks the column count in createLayoutManager
        // and the item decoration.
        int viewRId = PrefUtils.isCompactLayout(getActivity()) ? R.layout.list_item_entry_compact : R.layout.list_item_entry_large;
        // The adapter starts with no cursor; the column names match the aliases selected in
        // createCursor, including feed_title and show_thumbnails.
        mAdapter = new EntryListRecyclerViewAdapter(getActivity(), viewRId, null, 
            new String[]{"_id", "title", "date", "date_millis",
                "url", "image_url", "unread",
                "bookmark", FEED_TITLE, "show_thumbnails"});

        // Adapter callbacks: a selection opens the detail screen, and a context menu records the
        // entry id.
        EntryEventListener entryEventListener = new EntryEventListener() {
            @Override
            public void onEntrySelected(int entryId, boolean displayOnly) {
                // Only a display-only selection opens the detail screen, and the one-argument
                // overload always passes true.
                if (displayOnly) {
                    Intent intent = new Intent(getActivity(), EntryDetailActivity.class);
                    intent.putExtra("position", mPosition);
                    intent.putExtra("entry_id", entryId);
                    intent.putExtra("id", mID);
                    intent.putExtra("is_category", mIsCategory);
                    intent.putExtra("search_query", getSearchQuery());
                    // The detail screen gets the same id, category flag, position and search query
                    // that scope this list.
                    startActivityForResult(intent, 101);
                }
            }

            @Override
            public void onEntrySelected(int entryId) {
                onEntrySelected(entryId, true);
            }

            @Override
            public void onEntryContextMenuCreated(int entryId) {
                mContextMenuEntryId = entryId;
            }
        };
        mAdapter.setListeners(entryEventListener);

        // The adapter must exist first because setupRecyclerView attaches it.
        setupRecyclerView();
        
        // Starts or restarts the loader so the list shows stored entries before any network sync.
        refresh();
        
        // Auto-sync runs only with a network connection, and initiateRefresh(true) sets a
        // refreshed flag so later view creations skip it while the flag stays set.
        if (NetworkUtils.isConnected(getActivity())) {
            if (mIsCategory) {
                // Category 1 syncs when sync-on-startup is on and it has not been refreshed yet,
                // or while the app is in its first-time sync.
                if (1L == mID) {
                    if (PrefUtils.isSyncOnStartup(getActivity()) && !PrefUtils.isCategoryRefreshed(getActivity(), mID)) {
                        initiateRefresh(true);
                    } else if (PrefUtils.isAppFirstTimeSyncing(getActivity())) {
                        initiateRefresh(true);
                    }
                } else if (mID > 2L && isCategoryAutoUpdate() && !PrefUtils.isCategoryRefreshed(getActivity(), mID)) {
                    initiateRefresh(true);
                }
            } else if (isFeedAutoUpdate() && !PrefUtils.isFeedRefreshed(getActivity(), mID)) {
                initiateRefresh(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreateView restores from saved state.
        outState.putInt("position", mPosition);
        outState.putLong("id", mID);
        outState.putBoolean("is_category", mIsCategory);
        outState.putString("search_query", getSearchQuery());
        outState.putInt("currentEntryListLimit", mCurrentEntryListLimit);
        
        // Stores the entry at the top of the screen as the selected entry, but only when none is
        // stored yet; onResume reads it back and clears it.
        try {
            if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                int position = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // -1 means no item is fully visible, so a partly visible first item is used
                // instead.
                if (position == -1) {
                    position = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                }
                // Holds an entry id, not a position; getEntryIdAtPosition returns 0 for an empty
                // list or failed lookup, and the > 0 test then skips storing.
                int currentPosition = getEntryIdAtPosition(position);
                if (PrefUtils.getSelectedEntryId(getActivity(), mID) == 0 && currentPosition > 0) {
                    PrefUtils.setSelectedEntryId(getActivity(), mID, currentPosition);
                }
            }
        } catch (Exception ignored) {}
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        if (searchMenu != null) {
            SearchView searchView = (SearchView) searchMenu.getActionView();
            if (searchView != null) {
                // The listener is set again each time the menu is prepared, replacing the previous
                // one.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The query is trimmed before comparison, so "news " and "news" count as
                        // the same search.
                        setSearchQuery(query.trim());
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                        // Returning false leaves the default submit handling to the SearchView.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        return false;
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        
        switch (item.getItemId()) {
            case R.id.action_mark_all_as_read:
                // The dialog title falls back to the app name; category 2 uses the bookmarks
                // label, and other ids use the category or feed title when found.
                if (getActivity() != null){
                    final DatabaseHelper dh = DatabaseHelper.getInstance(getActivity());
                    String title = getString(R.string.app_name);
                    if (mIsCategory) {
                        if (mID == 2L) {
                            title = getString(R.string.nav_drawer_bookmarks);
                        } else {
                            Category category = dh.getCategory(mID);
                            if (category != null) {
                                title = category.getTitle();
                            }
                        }
                    } else {
                        Feed feed = dh.getFeed(mID);
                        if (feed != null) {
                            title = feed.getTitle();
                        }
                    }
                    // With no unread entries nothing is shown, yet the item still counts as
                    // handled.
                    if (dh.getUnreadEntriesCount(mID, mIsCategory) > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(title);
                        builder.setMessage(getString(R.string.message_mark_all_as_read_question, 
                                getString(R.string.action_mark_all_as_read)));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // markEntriesRead returns the number of changed rows, and a global
                                // refresh is signalled only when at least one changed.
                                boolean isSuccessfull = (dh.markEntriesRead(mID, mIsCategory) > 0);
                                if (isSuccessfull) {
                                    PrefUtils.globalRefresh(getActivity());
                                }
                                // The app-wide unread total is read after marking and stored,
                                // whether or not any row changed.
                                int totalUnread = dh.getAllUnreadEntriesCount(false);
                                MyDatabaseUtils.updateReadAndBookmarkedEntries(getActivity());
                                PrefUtils.setLastUnreadEntriesCount(getActivity(), totalUnread);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                }
                return true;
            case R.id.menu_refresh:
                // A manual refresh passes false, so the auto-sync refreshed flags stay as they
                // are.
                initiateRefresh(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registration is paired with the unregister call in onPause; failures are only
            // logged.
            IntentFilter intentFilter = new IntentFilter();
            for (String action: ALLOWED_ACTIONS) {
                intentFilter.addAction(action);
            }
            if (getActivity() != null) {
                getActivity().registerReceiver(broadcastReceiver, intentFilter);
            }
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
        // A stored selected entry is used once: copied to mActiveEntryId and reset to 0 in
        // preferences.
        if (PrefUtils.getSelectedEntryId(getActivity(), mID) != 0) {
            mActiveEntryId = PrefUtils.getSelectedEntryId(getActivity(), mID);
            PrefUtils.setSelectedEntryId(getActivity(), mID, 0);
        }
        if (mActiveEntryId != 0) {
            // Scrolls with the data already in the adapter; onLoadFinished scrolls again after the
            // reload because mIsFromResume is set.
            setActiveEntryId(mActiveEntryId);
        }
        mIsFromResume = true;
        refresh();
        // Replaces the scroll listener with a new instance after the reload is requested.
        setRecyclerViewOnScrollListener();
        // An active search is shown again as the action bar subtitle.
        if (!TextUtils.isEmpty(getSearchQuery())) {
            updateABSubtitle(getSearchQuery());
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (getActivity() != null) {
                // Unregistering a receiver that was never registered throws, which is logged and
                // ignored.
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            Timber.e("onPause() error= %s", e.getMessage());
        }
        // Hides any spinner, since the finish broadcast is not received while paused, and reloads
        // the list.
        onRefreshComplete();
    }
    
    /**
     * Layout manager and decoration must be set before the scroll listener, which casts the layout
     * manager to GridLayoutManager.
     */
    private void setupRecyclerView() {
        setupRVLayoutManagerAndItemDecor();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mEmptyView);
        setRecyclerViewOnScrollListener();
    }

    private void setupRVLayoutManagerAndItemDecor() {
        RecyclerView.LayoutManager layoutManager = createLayoutManager(getResources());
        GridSpacingItemDecoration gridSpacingItemDecoration = gridSpacingItemDecoration(getResources());

        mRecyclerView.setLayoutManager(layoutManager);
        // Decorations are added, not replaced, so calling this twice on one view would stack
        // spacing.
        mRecyclerView.addItemDecoration(gridSpacingItemDecoration);
    }

    /**
     * The column count comes from an integer resource chosen by the compact-layout preference.
     */
    private RecyclerView.LayoutManager createLayoutManager(Resources resources) {
        int numColumns = resources.getInteger(
                PrefUtils.isCompactLayout(getActivity()) ? R.integer.num_entry_columns_compact : R.integer.num_entry_columns_large);
        return new GridLayoutManager(getActivity(), numColumns);
    }

    private GridSpacingItemDecoration gridSpacingItemDecoration(Resources resources) {
        // Uses the same column count as createLayoutManager so spacing matches the grid.
        int numColumns = resources.getInteger(
                PrefUtils.isCompactLayout(getActivity()) ? R.integer.num_entry_columns_compact : R.integer.num_entry_columns_large);
        int leftRightPadding = resources.getDimensionPixelSize(R.dimen.entry_card_side_padding);
        int topBottomPadding = resources.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);
        return new GridSpacingItemDecoration(numColumns, leftRightPadding, topBottomPadding, true);
    }
    
    /**
     * Removes the old listener before adding a new one, so repeated calls from onResume and search
     * do not stack listeners.
     */
    private void setRecyclerViewOnScrollListener() {
        try {
            if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                try {
                    mRecyclerView.removeOnScrollListener(mGridRecyclerViewScrollListener);
                } catch (Exception e) {
                    Timber.e("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
                }
                GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                // Built around the current GridLayoutManager, so it must be recreated if the
                // layout manager changes.
                mGridRecyclerViewScrollListener = new GridRecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int current_page, int totalItemsCount) {
                        // load more if total entries count is equal/greater than the limit
                        if (totalItemsCount >= PrefUtils.getEntryListItemsLimit(getActivity())) {
                            int limit = PrefUtils.getEntryListItemsLimit(getActivity());
                            int setlimit = limit + ENTRY_LIST_ITEMS_LIMIT_INCREMENT_BY;
                            // Only the stored value is raised here. mCurrentEntryListLimit stays
                            // below it until onLoadFinished, which tells a load-more reload apart
                            // from a fresh screen that way.
                            PrefUtils.setEntryListItemsLimit(getActivity(), setlimit);
                            // Restarts the loader, and createCursor reads the new limit from
                            // preferences.
                            refresh();
                        }
                    }
                };
                // Adds the scroll listener to RecyclerView
                mRecyclerView.addOnScrollListener(mGridRecyclerViewScrollListener);
            }
        } catch (Exception e) {
            Timber.e("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
        }
    }
    
    public void scrollToTop() {
        try {
            if (mRecyclerView != null) {
                // Position 0 is the newest entry, or the oldest when oldest-first is on.
                mRecyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.e("scrollToTop() error= %s", e.getMessage());
        }
    }
    
    public int getContextMenuEntryId() {
        return mContextMenuEntryId;
    }
    
    /**
     * Exposes the feed or category id this list shows.
     */
    public long get_Id() {
        return mID;
    }
    
    @Override
    public void onRefresh() {
        initiateRefresh(false);
    }

    /**
     * Any exception, including a feed missing from the database, makes this return true, so
     * auto-sync is assumed on.
     */
    private boolean isFeedAutoUpdate() {
        try {
            return DatabaseHelper.getInstance(getActivity()).getFeed(mID).isAutoUpdate();
        } catch (Exception e) {
            Timber.e("isFeedAutoUpdate() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * Same fallback as for feeds: a missing category or failed lookup counts as auto-update on.
     */
    private boolean isCategoryAutoUpdate() {
        try {
            return DatabaseHelper.getInstance(getActivity()).getCategory(mID).isAutoUpdate();
        } catch (Exception e) {
            Timber.e("isCategoryAutoUpdate() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * Auto-sync marks the feed or category as refreshed before the service starts, so the flag is
     * set even if starting fails.
     */
    public void initiateRefresh(boolean isAutoSync) {
        if (mIsCategory) {
            if (isAutoSync) {
                PrefUtils.setIsCategoryRefreshed(getActivity(), mID, true);
            }
            try {
                if (getActivity() != null) {
                    // The service gets the category action and this id; the spinner is driven
                    // later by its SYNC_START broadcast.
                    getActivity().startService(new Intent(getActivity(), FetcherService.class)
                            .setAction("feed.reader.app.service.action.FETCH_CATEGORY_ENTRIES")
                            .putExtra("id", mID));
                }
            } catch (Exception e) {
                // If the service cannot be started, the spinner is hidden and the list reloaded at
                // once.
                onRefreshComplete();
                Timber.e("initiateRefresh() error= %s", e.getMessage());
            }
        } else {
            if (isAutoSync) {
                PrefUtils.setIsFeedRefreshed(getActivity(), mID, true);
            }
            try {
                if (getActivity() != null) {
                    // Same as the category case but with the feed action.
                    getActivity().startService(new Intent(getActivity(), FetcherService.class)
                            .setAction("feed.reader.app.service.action.FETCH_FEED_ENTRIES")
                            .putExtra("id", mID));
                }
            } catch (Exception e) {
                onRefreshComplete();
                Timber.e("initiateRefresh() error= %s", e.getMessage());
            }
        }
    }

    private void onRefreshStarted() {
        try {
            // Skipped when already refreshing; the spinner appears after 150 ms, posted on the
            // layout's animation.
            if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(true);
                    }
                }, 150);
            }
        } catch (Exception e) {
            Timber.e("onRefreshStarted() error= %s", e.getMessage());
        }
    }

    private void onRefreshComplete() {
        // The first finished sync ends first-time syncing, so category 1 no longer auto-syncs
        // through that branch.
        if (PrefUtils.isAppFirstTimeSyncing(getActivity())) {
            PrefUtils.setAppFirstTimeSyncing(getActivity(), false);
        }
        try {
            if (mSwipeRefreshLayout != null) {
                // Hiding is delayed 250 ms, longer than the 150 ms show delay, so a quick start
                // and finish ends hidden.
                mSwipeRefreshLayout.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 250);
            }
        } catch (Exception e) {
            Timber.e("onRefreshComplete() error= %s", e.getMessage());
        }
        // Every completion reloads the list, whether it came from a broadcast, onPause, a failed
        // start or a finished search.
        refresh();
    }

    private void setRefreshing(boolean refreshing) {
        try {
            // Failures are only logged.
            mSwipeRefreshLayout.setRefreshing(refreshing);
        } catch (Exception e) {
            Timber.e("setRefreshing() error= %s", e.getMessage());
        }
    }
    
    private void setActiveEntryId(int entryId) {
        // Fragments not attached or being removed do not scroll.
        if (!isAdded() || isRemoving()) {
            return;
        }
        
        // -1 when the entry is not among the loaded rows.
        int pos = getPositionByEntryId(entryId);
        try {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(pos);
            }
        } catch (Exception e) {
            Timber.e("setActiveEntryId() error= %s", e.getMessage());
        }
    }
    
    /**
     * Linear scan comparing each adapter item id with the entry id, so the cost grows with the
     * page size; returns -1 when nothing matches.
     */
    private int getPositionByEntryId(int entryId) {
        try {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                if (entryId == mAdapter.getItemId(i)) {
                    return i;
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }
    
    /**
     * Returns the entry id shown at a position, or 0 for an empty adapter or any lookup failure
     * such as position -1.
     */
    private int getEntryIdAtPosition(int pos) {
        try {
            if (mAdapter != null && mAdapter.getItemCount() > 0) {
                return (int) mAdapter.getItemId(pos);
            }
        } catch (Exception ignored) {}
        return 0;
    }
    
    public String getSearchQuery() {
        return mSearchQuery;
    }
    
    private void setSearchQuery(String searchQuery) {
        // Resubmitting the current query does nothing, so one query runs the remote search once.
        if (!getSearchQuery().equals(searchQuery)) {
            mSearchQuery = searchQuery;
            updateABSubtitle(getSearchQuery());
            // The task fetches remote results into the database, then reloads the list in
            // onPostExecute.
            EntrySearchHandler entrySearchHandler = new EntrySearchHandler();
            entrySearchHandler.execute(getSearchQuery());
        }
    }
    
    /**
     * Clears the search, blanks the subtitle, reloads the unfiltered list and rebuilds the menu.
     */
    public void resetSearchQuery() {
        mSearchQuery = "";
        updateABSubtitle(getSearchQuery());
        refresh();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * The subtitle is set only when the host is MainActivity; any other host throws a cast error,
     * which is ignored.
     */
    private void updateABSubtitle(String subTitle) {
        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setActionBarTitles("", subTitle);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Restarts the loader when one exists and is not reset, so createCursor runs again with the
     * current fields; otherwise it creates the loader.
     */
    private void refresh() {
        try {
            // getLoaderManager needs an attached fragment, so calls before attach or after detach
            // are ignored.
            if (!isAdded()) {
                return;
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(ENTRY_LIST_LOADER_ID);
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(ENTRY_LIST_LOADER_ID, null, this);
            } else {
                getLoaderManager().initLoader(ENTRY_LIST_LOADER_ID, null, this);
            }
        } catch (Exception e) {
            Timber.e("refresh() error= %s", e.getMessage());
        }
    }

    /**
     * Builds the WHERE clause from category or feed, position, search and view mode; for category
     * 7 at position 5 searching "rss", the args are "7", "rss", "rss".
     */
    private Cursor createCursor(Context context) {
        try {
            DatabaseHelper dh = DatabaseHelper.getInstance(context);
            String where;
            String[] whereArgs;
            // The query is bound twice, once for the title and once for the content, so every
            // search adds two matching args.
            String contentSearch = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
            
            if (mIsCategory) {
                // Positions other than 1 and 2 restrict to feeds whose category_id is this id.
                if (1 != mPosition && 2 != mPosition) {
                    // Entries of all feeds in the category
                    where = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    if (TextUtils.isEmpty(getSearchQuery())) {
                        whereArgs = new String[] { String.valueOf(mID) };
                    } else {
                        where += " AND " + contentSearch;
                        whereArgs = new String[] { String.valueOf(mID), getSearchQuery(), getSearchQuery() };
                    }
                } else if (TextUtils.isEmpty(getSearchQuery())) {
                    // All entries or bookmarks
                    where = (2 == mPosition ? "(bookmark = 1)" : null);
                    whereArgs = null;
                } else {
                    where = (2 == mPosition ? contentSearch + " AND (bookmark = 1)" : contentSearch);
                    // The search filter needs two query args, plus the bookmark filter at position
                    // 2.
                    whereArgs = new String[]{getSearchQuery(), getSearchQuery()};
                }
            } else {
                where = "feed_id = ?";
                if (TextUtils.isEmpty(getSearchQuery())) {
                    whereArgs = new String[] { String.valueOf(mID) };
                } else {
                    where += " AND " + contentSearch;
                    whereArgs = new String[] { String.valueOf(mID), getSearchQuery(), getSearchQuery() };
                }
            }
            
            // The unread filter applies only without a search and outside position 2, and rows
            // with recent_read = 1 pass it as well.
            if ("unread".equals(PrefUtils.getViewMode(context)) &&
                    TextUtils.isEmpty(getSearchQuery()) && 2 != mPosition) {
                // where is null only for position 1 with no search, so the filter then becomes the
                // whole clause.
                if (TextUtils.isEmpty(where)) {
                    where = "(unread = 1 OR recent_read = 1)";
                } else {
                    where += " AND (unread = 1 OR recent_read = 1)";
                }
            }
            
            String orderBy;
            // Oldest-first sorts by date ascending with higher ids first on equal dates;
            // newest-first sorts by date descending with lower ids first.
            if (PrefUtils.isOldestFirst(context)) {
                orderBy = "date_millis, entries._id DESC";
            } else {
                orderBy = "date_millis DESC, entries._id";
            }

            // Distinct rows grouped by entries.url give one row per URL; the LIMIT is the stored
            // preference, not mCurrentEntryListLimit.
            if (TextUtils.isEmpty(getSearchQuery())) {
                return dh.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)",
                        new String[] { "entries._id", "entries.title", "entries.date", "entries.date_millis",
                                "entries.url", "entries.image_url", "entries.unread", "entries.bookmark",
                                "feed.title AS " + FEED_TITLE, "feed.show_thumbnails AS show_thumbnails" },
                        where, whereArgs, "entries.url", null, orderBy, String.valueOf(PrefUtils.getEntryListItemsLimit(context)));
            } else {
                return dh.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)",
                        new String[] { "entries._id", "entries.title", "entries.date", "entries.date_millis",
                                "entries.url", "entries.image_url", "entries.unread", "entries.bookmark",
                                "feed.title AS " + FEED_TITLE, "feed.show_thumbnails AS show_thumbnails" },
                        where, whereArgs, "entries.url", null, orderBy, String.valueOf(PrefUtils.getEntryListItemsLimit(context)));
            }
        } catch (Exception e) {
            Timber.e("createCursor() error= %s", e.getMessage());
            // A null cursor reaches onLoadFinished and empties the adapter.
            return null;
        }
    }

    /**
     * The loader runs createCursor off the main thread and reads the fragment's current fields
     * when it runs.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Other ids, or no activity, yield no loader.
        if (id != ENTRY_LIST_LOADER_ID) {
            return null;
        }
        if (getActivity() == null) {
            return null;
        }
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return createCursor(getContext());
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // Failures swapping are logged, and the scroll restore below still runs.
            mAdapter.swapCursor(cursor);
        } catch (Exception e) {
            Timber.e("onLoadFinished() error= %s", e.getMessage());
        }
        // The adapter's new cursor is applied first; scroll restore only runs after that. A limit
        // below the stored one means a load-more raised it and this load is the larger page, so
        // the remembered entry is scrolled back into view once and then cleared to 0 so later
        // loads do not jump again. The limit is then taken up so the next load counts as fresh.
        if (mCurrentEntryListLimit < PrefUtils.getEntryListItemsLimit(getActivity()) ) {
            // loadmore triggered
            mCurrentEntryListLimit = PrefUtils.getEntryListItemsLimit(getActivity());
            // preserve position
            if (mActiveEntryId != 0) {
                // With a stored limit of 100 and a current limit of 50, the current becomes 100
                // and the remembered entry is scrolled to once.
                setActiveEntryId(mActiveEntryId);
                mActiveEntryId = 0;
            }
        } else {
            // onResume rotate or config changes
            if (mIsFromResume) {
                // Only the first load after onResume restores here; later equal-limit loads leave
                // the scroll position alone.
                mIsFromResume = false;
                if (mActiveEntryId != 0) {
                    // preserve position
                    setActiveEntryId(mActiveEntryId);
                    mActiveEntryId = 0;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Drops the adapter's cursor so it no longer references the reset loader's data.
            mAdapter.swapCursor(null);
        } catch (Exception e) {
            Timber.e("onLoaderReset() error= %s", e.getMessage());
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    private class EntrySearchHandler extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the spinner can be posted.
            onRefreshStarted();
        }
        
        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the trimmed query; the URL is built from it, and any exception is
                // logged.
                fetchEntrySearchData(AppUtils.buildGoogleBlogPostSearchUrl(params[0]));
                // Runs after parsing, whether or not the fetch stored anything.
                MyDatabaseUtils.updateReadAndBookmarkedEntries(getActivity());
            } catch (Exception e) {
                Timber.e("doInBackground(): error= %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can finish after the fragment is detached, so the UI is updated only while
            // attached.
            if (isAdded()) {
                onRefreshComplete();
                setRecyclerViewOnScrollListener();
            }
        }
        
        /**
         * Fetches the built URL with a copy of the app's shared OkHttpClient; a non-successful
         * response is skipped without logging.
         */
        private void fetchEntrySearchData(String feedUrl) throws Exception {
            FeedParser parser = new FeedParser();
            OkHttpClient okHttpClient  = MyApplication.getInstance().getOkHttpClient();
            // An unparsable URL makes HttpUrl.parse return null and the builder throw, which
            // propagates to doInBackground and is logged there.
            Request request = new Request.Builder().url(HttpUrl.parse(feedUrl)).build();
            Response response = NetworkUtils.getOkHttpClientCopy(okHttpClient, false, 10, 10).newCall(request).execute();
            try {
                if (response.isSuccessful()) {
                    // The charset comes from the response headers, and the last parse argument is
                    // true when none was found.
                    String charSet = AppUtils.getCharset(response.headers());
                    try {
                        parser.parseJson(getActivity(), 1, feedUrl, response.body().byteStream(), charSet, TextUtils.isEmpty(charSet));
                    } catch (final Exception e) {
                        Timber.e("fetchEntrySearchData(0) error= %s feedUrl= %s", e.getMessage(), feedUrl);
                    } finally {
                        try {
                            // The body stream is closed after parsing even when the parse throws.
                            response.body().byteStream().close();
                        } catch (Exception e) {
                            Timber.e("fetchEntrySearchData(a) error= %s", e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e("fetchEntrySearchData() error= %s feedUrl= %s", e.getMessage(), feedUrl);
            } finally {
                try {
                    // The body is closed in every path after a response exists, including
                    // unsuccessful responses.
                    response.body().close();
                } catch (Exception e) {
                    Timber.e("fetchEntrySearchData(b) error= %s feedUrl= %s", e.getMessage(), feedUrl);
                }
            }
        }
    }
}

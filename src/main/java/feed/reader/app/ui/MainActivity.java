/*
 * Hosts the main screen, where a navigation drawer chooses which entry-list pager fills the
 * content frame and a context menu acts on single entries. A drawer click only records the chosen
 * index, category id and category flag, then closes the drawer. The close callback compares that
 * index with the current selection and calls loadFragment only when they differ. loadFragment
 * swaps in the pager and syncs the drawer selection back into mSelectedIndex. Changing the theme
 * preference recreates the activity, and the two drawer indexes survive recreation through the
 * saved-state bundle.
 */
package feed.reader.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.youtube.player.YouTubeIntents;

import feed.reader.app.AppRater;
import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.MyDatabaseUtils;
import feed.reader.app.listeners.NavigationDrawerListener;
import feed.reader.app.listeners.TabsEventListener;
import feed.reader.app.models.Entry;
import feed.reader.app.ui.fragments.EntryListFragment;
import feed.reader.app.ui.fragments.EntryListViewPagerFragment;
import feed.reader.app.ui.fragments.NavigationDrawerFragment;
import feed.reader.app.ui.fragments.ThemeDialogFragment;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Receives drawer clicks through NavigationDrawerListener and tab reselection through
 * TabsEventListener, on top of the toolbar and layout handling supplied by BaseActivity.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerListener, TabsEventListener {

    // Navigation drawer item indexes
    public static final int ALL_ITEMS = 1;
    /**
     * Drawer index 0 is never stored as a target, because loadFragment maps 0 to ALL_ITEMS.
     */
    public static final int BOOKMARKS = 2;
    public static final int VIDEOS = 3;
    public static final int UN_CATEGORIZED = 4;

    /**
     * Taken in onCreate after super.onCreate and may be null, so every use checks for null first.
     */
    private ActionBar mActionBar;
    private DrawerLayout mDrawerLayout;
    private AppBarLayout mAppBarLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    // Drawer menu to open when user closes the drawer
    private int mItemToOpenWhenDrawerCloses = ALL_ITEMS;

    // Currently selected drawer menu item index and categoryId
    private int mSelectedIndex = ALL_ITEMS;
    /**
     * Category id passed to the pager; it defaults to 1 and is not saved in the bundle, so after
     * recreation it is 1 again.
     */
    private long mId = 1;
    /**
     * Passed to the pager and to markAboveEntriesRead; like mId, it resets to true on recreation.
     */
    private boolean mIsCategory = true;

    // Shared preferences change listener
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only the theme key is watched; a change to any other preference key is ignored.
            List<String> prefListenerKeys = Arrays.asList(new String[]{
                    "theme_app",
            });
            boolean isKeyContains = prefListenerKeys.indexOf(key) != -1;
            if (isKeyContains) {
                // Recreation lets onCreate apply the new theme through AppUtils.setAppTheme before
                // the views are built.
                restartActivity();
            }
        }
    };

    // Drawer listener
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            if (mDrawerToggle != null) {
                // Forwarded so the toggle icon finishes its closing animation; the same forwarding
                // happens in the other three callbacks.
                mDrawerToggle.onDrawerClosed(drawerView);
            }

            // Loads only when the drawer click chose a different item. Example: with
            // mSelectedIndex 1, clicking BOOKMARKS sets the target to 2, so closing the drawer
            // loads frag2. Closing without a click keeps target and selection equal, so nothing
            // reloads.
            if (mItemToOpenWhenDrawerCloses != mSelectedIndex) {
                // Reset the appBarLayout scroll
                resetAppBarLayoutScroll();

                // Load the fragment
                loadFragment(mItemToOpenWhenDrawerCloses, mId, mIsCategory);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        }

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerOpened(drawerView);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set App Theme
        AppUtils.setAppTheme(this, true);
        // The theme is set before super.onCreate so that it is in place when the base class
        // inflates the layout.
        super.onCreate(savedInstanceState);

        // Register the shared preference listener
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);

        // Get the drawer_layout from the layout
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Get the app bar from the layout
        mAppBarLayout = findViewById(R.id.appbar);

        // Set the default drawer toggle
        if (mDrawerLayout != null) {
            // The toggle is created only when the layout has a drawer, so every later toggle call
            // is null-guarded.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
            mDrawerLayout.addDrawerListener(mDrawerListener);

            // Set the drawer shadow
            if (!AppUtils.hasLollipop()) {
                // Before Lollipop the drawer has no elevation shadow, so a drawable shadow is
                // drawn on the start edge.
                mDrawerLayout.setDrawerShadow(R.drawable.drawer_list_shadow, GravityCompat.START);
            }
        }

        // Get a reference to the ActionBar
        mActionBar = getSupportActionBar();

        // Setup the action bar
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }

        // Restore the saved drawer state, if any
        if (savedInstanceState != null) {
            // The restored values replace the ALL_ITEMS defaults, so the pager loaded next matches
            // the drawer item shown before recreation.
            mSelectedIndex = savedInstanceState.getInt("selected_index");
            mItemToOpenWhenDrawerCloses = savedInstanceState.getInt("drawer_index");

            // Load the default fragment
            loadFragment(mItemToOpenWhenDrawerCloses, mId, mIsCategory);
        } else {
            // Load the default fragment
            loadFragment(mItemToOpenWhenDrawerCloses, mId, mIsCategory);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys written here must match the ones read back in onCreate.
        super.onSaveInstanceState(outState);

        // The currently selected/chosen item from the navigation drawer
        outState.putInt("selected_index", mSelectedIndex);

        // The currently selected navigation item before current fragment is destroyed
        outState.putInt("drawer_index", mItemToOpenWhenDrawerCloses);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // A null item, a missing current page or an entry that can no longer be found in the
        // database ends handling with false.
        if (menuItem == null) return false;
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        final EntryListFragment fragment = getCurrentEntryListFragmentPage();
        if (fragment == null) return false;
        final Entry entry = databaseHelper.getEntry(fragment.getContextMenuEntryId());
        if (entry == null) return false;

        switch (menuItem.getItemId()) {
            case R.id.context_selection_toggle_unread:
                // Flips the unread flag of every row with the entry's URL. Example: an unread
                // entry is written with unread=false. Lists refresh only when a row changed, but
                // the stored unread count is recomputed either way.
                if (databaseHelper.updateEntryUnreadByUrl(entry.getUrl(), !entry.isUnread(), entry.isUnread()) > 0) {
                    PrefUtils.globalRefresh(this);
                }
                MyDatabaseUtils.setLastUnreadEntriesCount(this);
                break;
            case R.id.context_selection_toggle_favorite:
                // Flips the bookmark flag by URL and refreshes lists only when at least one row
                // was updated.
                if (databaseHelper.updateEntryBookmarkByUrl(entry.getUrl(), !entry.isBookmark()) > 0) {
                    PrefUtils.globalRefresh(this);
                }
                break;
            case R.id.context_selection_toggle_above_read:
                // Uses the page's own id together with the activity's category flag to pick the
                // entries above the pressed one.
                int rowsAffected = databaseHelper.markAboveEntriesRead(this, entry.getId(), fragment.get_Id(), mIsCategory);
                if (rowsAffected > 0) {
                    MyDatabaseUtils.updateReadAndBookmarkedEntries(this);
                    PrefUtils.globalRefresh(this);
                }
                MyDatabaseUtils.setLastUnreadEntriesCount(this);
                break;
            case R.id.context_selection_share:
                // Share carries title, URL and image URL; open in browser uses the URL only.
                final Bundle bundle = AppUtils.createShareBundle(entry.getTitle(), entry.getUrl(), entry.getImageUrl());
                AppUtils.contentShare(this, getSupportFragmentManager(), bundle);
                break;
            case R.id.context_selection_open_in_browser:
                AppUtils.chromeCustomTabs(this, entry.getUrl());
                break;
        }
        // Handled items still fall through to the superclass result instead of returning true.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            AppUtils.tintMenuItemIcon(this, searchMenuItem);
        }

        // Menu mark all as read
        MenuItem menuItemMarkAllAsRead = menu.findItem(R.id.action_mark_all_as_read);
        if (menuItemMarkAllAsRead != null) {
            AppUtils.tintMenuItemIcon(this, menuItemMarkAllAsRead);
        }

        // Menu Toggle unread items
        MenuItem toggleUnreadItem = menu.findItem(R.id.action_toggle_unread);
        if (toggleUnreadItem != null) {
            AppUtils.tintMenuItemIcon(this, toggleUnreadItem);
        }

        // Menu sort by date
        MenuItem sortByDate = menu.findItem(R.id.action_sort_by_date);
        if (sortByDate != null) {
            AppUtils.tintMenuItemIcon(this, sortByDate);
        }

        // Tinting only touches items present in the current menu; a missing item is skipped.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle goes first so that it handles the home button while the drawer indicator
            // is shown.
            return true;
        }

        // Return if item is null
        if (item == null) return false;

        // Handle the back button
        if (item.getItemId() == android.R.id.home) {
            // Routes home through onBackPressed, which closes an open drawer, then clears an
            // active search, and finally goes back.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred
        if (mDrawerToggle != null) {
            // Runs after state restoration so the toggle icon matches whether the drawer is open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            // Lets the toggle rebuild its indicator for the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handle app rater
        try {
            // The flag is cleared before the disabled check, so each time it is set the rater runs
            // at most once, even when it is disabled.
            if (PrefUtils.isPopupAppRater(this)) {
                // Save the state that the dialog has been shown
                PrefUtils.setIsPopupAppRater(this, false);
                if (!PrefUtils.isDisableAppRater(this)) {
                    AppRater appRater = new AppRater(this);
                    appRater.initializeAppRater(false);
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and does not stop the resume.
            Timber.e("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // The listener registered in onCreate goes with this instance, so a later theme change
        // restarts only the live activity
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);
        // Unregistering before super keeps the destroyed instance from reacting to later
        // preference changes.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null) {
            // An open drawer takes priority over search and navigation.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer();
                return;
            }
        }

        // If we are searching
        EntryListFragment entryListFragment = getCurrentEntryListFragmentPage();
        // A non-empty search query is cleared first, and the activity is not left.
        if (entryListFragment != null && !TextUtils.isEmpty(entryListFragment.getSearchQuery())) {
            entryListFragment.resetSearchQuery();
            return;
        }

        // Reached only when the drawer is closed and no search is active.
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(int position, boolean reload) {
        // Position and reload are not used; the page that is current when the callback runs is
        // scrolled to the top.
        EntryListFragment entryListFragment = getCurrentEntryListFragmentPage();
        if (entryListFragment != null && entryListFragment.isAdded()) {
            entryListFragment.scrollToTop();
        }
    }

    public void setActionBarTitles(String title, String subTitle) {
        try {
            if (mActionBar != null) {
                // An empty or null title keeps the existing title, but the subtitle is always set,
                // so passing null clears it.
                if (!TextUtils.isEmpty(title)) {
                    mActionBar.setTitle(title);
                }
                mActionBar.setSubtitle(subTitle);
            }
        } catch (Exception e) {
            Timber.e("setActionBarTitles() error= %s", e.getMessage());
        }
    }

    /**
     * Restart activity
     */
    private void restartActivity() {
        try {
            if (mActionBar != null) {
                // The cast throws if the title is not a String; that exception is swallowed so the
                // recreate below still runs.
                if (!TextUtils.isEmpty((String) mActionBar.getTitle())) {
                    // With a title shown, the stored last drawer position becomes ALL_ITEMS before
                    // recreation.
                    PrefUtils.setLastNavDrawerPosition(this, ALL_ITEMS);
                }
            }
        } catch (Exception ignored) {
        }

        // Recreate self from scratch
        try {
            recreate();
        } catch (Exception e) {
            recreate();
        }
    }

    /**
     * Reset the appBar scroll
     */
    private void resetAppBarLayoutScroll() {
        try {
            if (mAppBarLayout != null) {
                // Expanding with animation brings back a toolbar that was scrolled away before the
                // new list loads.
                mAppBarLayout.setExpanded(true, true);
            }
        } catch (Exception e) {
            Timber.e("resetAppBarLayoutScroll(): error= %s", e.getMessage());
        }
    }

    /**
     * Click handler for drawer header and footer views, chosen by view id; an id with no matching
     * case does nothing.
     */
    public void onHeaderFooterItemClick(View view) {
        // Do a switch case on the view id and perform some function
        switch (view.getId()) {
            case R.id.settings:
                AppUtils.openSettingsActivity(this);
                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.rate:
                try {
                    // Builds a store details URI from this app's package name; if nothing can
                    // handle it, the exception is ignored.
                    String url = String.format("market://details?id=%s", getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
                break;
            case R.id.share:
                // Share the app link with friends
                final Bundle bundle = AppUtils.createShareBundle("", "https://short.example/app", "");
                // Unlike entry sharing, this goes through appShare with an empty title and image.
                AppUtils.appShare(this, getSupportFragmentManager(), bundle);
                break;
            case R.id.promote:
                AppUtils.chromeCustomTabs(this, "https://artist-music.example/promote-your-music/");
                break;
            case R.id.hulkshare:
                AppUtils.chromeCustomTabs(this, "");
                break;
            case R.id.instagram:
                // Open instagram link in an external browser
                AppUtils.openExternalBrowser(this, "https://www.instagram.com/exampleartist/");
                break;
            case R.id.facebook:
                // Open facebook link in an external browser
                AppUtils.openExternalBrowser(this, "https://web.facebook.com/exampleartist/");
                break;
            case R.id.twitter:
                // Open twitter link in an external browser
                AppUtils.openExternalBrowser(this, "https://twitter.com/exampleartist");
                break;
            case R.id.google_plus:
                // Open google plus link in an external browser
                AppUtils.openExternalBrowser(this, "https://plus.google.com/u/0/+ExampleArtist");
                break;
            case R.id.youtube:
                // Open link in Youtube app if it is available
                try {
                    // Removes either scheme's channel prefix so that only the channel id reaches
                    // createChannelIntent. Any exception falls back to opening the full channel
                    // URL in a browser.
                    startActivity(YouTubeIntents.createChannelIntent(this, "https://www.youtube.com/channel/UCexamplechannel000000000"
                            .replace("http://www.youtube.com/channel/", "")
                            .replace("https://www.youtube.com/channel/", "")));
                } catch (Exception e) {
                    AppUtils.openExternalBrowser(this, "https://www.youtube.com/channel/UCexamplechannel000000000");
                }
                break;
            case R.id.themes:
                // The dialog changes the theme preference, which mPrefListener then turns into a
                // recreate.
                new ThemeDialogFragment().show(getSupportFragmentManager(), "theme");
                break;
            case R.id.website:
                AppUtils.chromeCustomTabs(this, "https://artist-music.example/");
                break;
            case R.id.mobile:
                // Each semicolon-separated number becomes one dialog item, and the tapped index
                // picks its entry.
                final String[] CLIENT_PHONES = TextUtils.split("+10000000001;+10000000002", ";");

                AlertDialog.Builder phoneBuilder = new AlertDialog.Builder(this);
                phoneBuilder.setTitle(getString(R.string.nav_drawer_mobile));
                phoneBuilder.setItems(CLIENT_PHONES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Carrier labels are stripped so that only the number goes into the tel:
                        // URI.
                        String uri = String.format("tel:%s", CLIENT_PHONES[which]
                                .replace(" - TTCL", "")
                                .replace(" - Airtel", "")
                                .replace(" - Halotel", "")
                                .replace(" - Tigo", ""));
                        // ACTION_DIAL fills in the dialer without placing the call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                    }
                });
                phoneBuilder.show();
                break;
            case R.id.email:
                // Uses the same split as the phone list, so a single address gives a one-item
                // dialog.
                final String[] CLIENT_EMAILS = TextUtils.split("contact@artist-music.example", ";");

                AlertDialog.Builder emailBuilder = new AlertDialog.Builder(this);
                emailBuilder.setTitle(getString(R.string.nav_drawer_email));
                emailBuilder.setItems(CLIENT_EMAILS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String uri = String.format("mailto:%s", CLIENT_EMAILS[which]);
                        // ACTION_SENDTO with a mailto: URI limits the choice to email apps.
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
                    }
                });
                emailBuilder.show();
                break;
        }
    }

    @Override
    public void onDrawerItemClick(int index, long id, boolean isCategory) {
        // Set the drawer menu to open when user closes the drawer
        if (index != mSelectedIndex) {
            // Clicking the selected item leaves the target unchanged, so closing the drawer does
            // not reload it.
            mItemToOpenWhenDrawerCloses = index;
        }

        // Set the categoryId
        mId = id;
        // Id and flag are stored before closing because the close callback reads them when it
        // calls loadFragment.
        mIsCategory = isCategory;

        // Close Drawer
        closeDrawer();
    }

    /**
     * Close navigation drawer
     */
    public void closeDrawer() {
        // Closing starts the chain: onDrawerClosed runs and may call loadFragment.
        if (mDrawerLayout != null) mDrawerLayout.closeDrawers();
    }

    @Override
    protected int getLayoutResource() {
        // The base class inflates this layout, which must contain the drawer, app bar, content
        // frame and view pager ids used here.
        return R.layout.activity_main;
    }

    /**
     * Swaps fragments in the main content view
     */
    private void loadFragment(final int index, final long categoryId, final boolean isCategory) {
        // Set the entry list limit items to default number
        PrefUtils.setEntryListItemsLimit(this, EntryListFragment.ENTRY_LIST_ITEMS_LIMIT);

        // Fall back to All items when no index is set
        int position = (index == 0) ? ALL_ITEMS : index;

        // The tag is "frag" plus the position, for example "frag2" for BOOKMARKS. When a fragment
        // with that tag already exists, no transaction runs and the existing pager keeps its
        // earlier category id.
        if (getSupportFragmentManager().findFragmentByTag("frag" + position) == null) {
            // Replace the content with the entry list pager for this drawer item
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
            ft.replace(R.id.content_frame, EntryListViewPagerFragment.newInstance(position, categoryId, isCategory), "frag" + position);
            ft.commit();
        }

        // Select the list index - which involves setting selection index and updating the ui
        selectListIndex(position);

        // Close the drawer
        closeDrawer();
    }

    /**
     * select item in the drawer listView
     *
     * @param index The index of the navigation listView item
     */
    private void selectListIndex(int index) {
        // Grab drawer fragment
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        if (drawerFragment != null && drawerFragment.isAdded()) {
            // Update the listView selection index
            drawerFragment.selectListIndex(index);
            // Read back from the drawer fragment rather than set from the argument. If the drawer
            // fragment is not added, mSelectedIndex keeps its old value.
            mSelectedIndex = drawerFragment.getSelectedIndex();
        }
    }

    /**
     * Returns the entry list shown on the current pager page, or null when there is no pager, no
     * adapter or an error.
     */
    public EntryListFragment getCurrentEntryListFragmentPage() {
        // Initialize fragment
        EntryListFragment fragment = null;

        // Get the view pager from the layout
        try {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null && viewPager.getAdapter() != null) {
                int currentPagePosition = viewPager.getCurrentItem();
                // The adapter returns the fragment for the current position; if it is not an
                // EntryListFragment, the cast throws and the method returns null.
                fragment = (EntryListFragment) viewPager.getAdapter().instantiateItem(viewPager, currentPagePosition);
            }
        } catch (Exception e) {
            Timber.e("getCurrentEntryListFragmentPage(): error= %s", e.getMessage());
        }

        // Return the fragment
        return fragment;
    }
}

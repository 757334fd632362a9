package feed.reader.app.ui.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.TabsEventListener;
import feed.reader.app.models.Category;
import feed.reader.app.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The entry lists of one drawer item as pages of a ViewPager, with the activity's TabLayout as
 * their tabs: All items holds its own page plus one page per feed category; Bookmarks one page.
 */
public class EntryListViewPagerFragment extends Fragment {

    // The drawer item's index: 1 All items, 2 Bookmarks
    private int mPosition;

    private TabLayout mTabLayout;

    // Tapping the tab already shown asks the activity to scroll that list to the top
    private final TabLayout.OnTabSelectedListener mTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            if (getActivity() instanceof TabsEventListener) {
                ((TabsEventListener) getActivity()).onTabSelected(tab.getPosition(), false);
            }
        }
    };

    public static EntryListViewPagerFragment newInstance(int position, long id, boolean isCategory) {
        EntryListViewPagerFragment fragment = new EntryListViewPagerFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // A missing key means All items. With no arguments at all, mPosition stays 0, which
            // createPages also treats as All items.
            mPosition = getArguments().getInt("position", 1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager ties the page fragments to this fragment, so they are removed
        // along with it.
        EntryListPagerAdapter pagerAdapter = new EntryListPagerAdapter(getChildFragmentManager(), createPages());
        viewPager.setAdapter(pagerAdapter);

        if (getActivity() != null) {
            // The TabLayout belongs to the activity's app bar, so each new pager takes it over
            mTabLayout = getActivity().findViewById(R.id.tabs);
            if (mTabLayout != null) {
                // setupWithViewPager rebuilds the tabs from the adapter's page titles.
                mTabLayout.setupWithViewPager(viewPager);
                // The listener is removed before it is added, so a recreated view on the same
                // TabLayout never registers it twice.
                mTabLayout.removeOnTabSelectedListener(mTabListener);
                mTabLayout.addOnTabSelectedListener(mTabListener);
                // A single page needs no tab row
                mTabLayout.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
            }

            // The title names the drawer item this pager shows
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mPosition == 2 ? R.string.nav_drawer_bookmarks : R.string.nav_drawer_all_items);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Only this pager's listener is removed: the next pager may already own the tabs
        if (mTabLayout != null) {
            // Dropping the reference keeps the activity's TabLayout from being held after this
            // view is gone.
            mTabLayout.removeOnTabSelectedListener(mTabListener);
            mTabLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_entry_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || getActivity() == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_toggle_unread:
                // recent_read only keeps just-read rows in the unread view until the mode
                // changes, so it is cleared before the new mode reloads the lists.
                try {
                    ContentValues values = new ContentValues();
                    // Every row with recent_read 1 becomes 0. Other rows are untouched.
                    values.put("recent_read", 0);
                    DatabaseHelper.getInstance(getActivity()).getDatabase()
                            .update("entries", values, "recent_read = ?", new String[]{"1"});
                } catch (Exception e) {
                    Timber.e("onOptionsItemSelected() error= %s", e.getMessage());
                }
                // Toggles between "unread" and "all_entries". Any other stored value, including
                // none, becomes "unread".
                PrefUtils.setViewMode(getActivity(),
                        "unread".equals(PrefUtils.getViewMode(getActivity())) ? "all_entries" : "unread");
                return true;
            case R.id.action_sort_by_date:
                // Flips the stored order. The current lists are not touched here.
                PrefUtils.setIsOldestFirst(getActivity(), !PrefUtils.isOldestFirst(getActivity()));
                return true;
            default:
                // Mark all, refresh and search are the current list page's
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The pages' EntryListFragment arguments: All items first, then each category above the
     * two fixed ones (_id 1 and 2) under its own id. A category page's position is its id, which
     * is never 1 or 2, the positions EntryListFragment reads as All items and Bookmarks.
     */
    private List<Page> createPages() {
        List<Page> pages = new ArrayList<>();
        if (mPosition == 2) {
            // The only Bookmarks page, with position 2 and category id 2.
            pages.add(new Page(getString(R.string.nav_drawer_bookmarks), 2, 2L));
            return pages;
        }

        pages.add(new Page(getString(R.string.nav_drawer_all_items), 1, 1L));
        try {
            List<Category> categories = DatabaseHelper.getInstance(getActivity()).getCategories("SELECT * FROM category");
            // A null result or a failed query leaves just the All items page, so the tab row is
            // hidden.
            if (categories != null) {
                for (Category category : categories) {
                    // Ids 1 and 2 are All items and Bookmarks, which already have their own pages.
                    // A category with id 3 gets position 3.
                    if (category.getId() > 2) {
                        pages.add(new Page(category.getTitle(), category.getId(), category.getId()));
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("createPages() error= %s", e.getMessage());
        }
        return pages;
    }

    /**
     * One pager page: its tab title, plus the position and category id passed to
     * EntryListFragment.
     */
    private static class Page {
        final String title;
        final int position;
        final long id;

        Page(String title, int position, long id) {
            this.title = title;
            this.position = position;
            this.id = id;
        }
    }

    /**
     * Off-screen page fragments may be destroyed with their state saved. getItem then builds them
     * again from mPages, which is fixed at construction.
     */
    private static class EntryListPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Page> mPages;

        EntryListPagerAdapter(FragmentManager fm, List<Page> pages) {
            super(fm);
            mPages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            Page page = mPages.get(position);
            // Every page, Bookmarks and All items included, is created with isCategory true.
            return EntryListFragment.newInstance(page.position, page.id, true);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).title;
        }
    }
}

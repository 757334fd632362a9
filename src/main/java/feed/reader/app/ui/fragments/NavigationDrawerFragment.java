package feed.reader.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import feed.reader.app.R;
import feed.reader.app.listeners.NavigationDrawerListener;

/**
 * The drawer: a header (index 0), the rows All items (index 1) and Bookmarks (index 2), and a
 * footer of links whose clicks go to the activity's onHeaderFooterItemClick.
 */
public class NavigationDrawerFragment extends Fragment {

    // Category ids of the rows, in row order: All items and Bookmarks are seeded as 1 and 2
    private static final long[] ROW_IDS = new long[]{1L, 2L};

    private ListView mListView;
    private int mSelectedIndex;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mListView = rootView.findViewById(R.id.drawer_list);
        // Single choice means setItemChecked leaves exactly one row highlighted.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Neither header nor footer is a selectable row, so the rows keep indexes 1 and 2
        mListView.addHeaderView(inflater.inflate(R.layout.navigation_drawer_header, mListView, false), null, false);
        // The footer comes after both rows, so their indexes stay 1 and 2.
        mListView.addFooterView(inflater.inflate(R.layout.navigation_drawer_footer, mListView, false), null, false);

        String[] titles = new String[]{getString(R.string.nav_drawer_all_items), getString(R.string.nav_drawer_bookmarks)};
        mListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), R.layout.list_item_navigation_drawer, titles) {
            @Override
            public long getItemId(int position) {
                // The adapter counts from 0 without the header. Position 0 is All items with id 1,
                // and position 1 is Bookmarks with id 2.
                return ROW_IDS[position];
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position passed on is the list index with the header counted, so 1 or 2, and
                // the id is 1 or 2.
                if (getActivity() instanceof NavigationDrawerListener) {
                    ((NavigationDrawerListener) getActivity()).onDrawerItemClick(position, id, true);
                }
            }
        });

        return rootView;
    }

    /**
     * Checks the row at this list index (the header counts as index 0).
     */
    public void selectListIndex(int index) {
        // The index is kept even before the list exists, so getSelectedIndex still answers.
        mSelectedIndex = index;
        if (mListView != null) {
            mListView.setItemChecked(index, true);
        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }
}

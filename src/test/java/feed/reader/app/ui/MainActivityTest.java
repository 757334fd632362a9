/*
 * Checks MainActivity's first screen against rows stored through the shared DatabaseHelper before
 * the activity is built. Two entries go into the lowest-numbered feed and the activity is set up.
 * The test then compares three things with what the database holds: the drawer items, the tab
 * titles built from the category table, and the titles laid out in the first tab's list.
 */
package feed.reader.app.ui;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Category;
import feed.reader.app.models.Entry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity opens on the drawer, the tabs and the entries already stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDrawerTabsAndStoredEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);

        // Two entries of the first seeded feed, stored before the start
        Cursor feed = db.getDatabase().rawQuery("SELECT _id, category_id FROM feed ORDER BY _id", null);
        // The seeded data must hold at least one feed; its category goes into the entries so they
        // belong to that feed.
        assertTrue(feed.moveToFirst());
        int feedId = feed.getInt(0);
        int categoryId = feed.getInt(1);
        feed.close();
        // The posts are one and two minutes old, so the first stored post is the newer.
        long now = System.currentTimeMillis();
        db.insertEntry(app, new Entry(feedId, categoryId, "First stored post", "Ann", "", now - 60000,
                "https://example.com/1", "", "<p>one</p>", "one"));
        db.insertEntry(app, new Entry(feedId, categoryId, "Second stored post", "Ann", "", now - 120000,
                "https://example.com/2", "", "<p>two</p>", "two"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Drawer: header, then All items (checked) and Bookmarks
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Position 0 is the header, so the two fixed items sit at 1 and 2, and All items starts
        // checked.
        assertEquals("All items", drawer.getItemAtPosition(1));
        assertEquals("Bookmarks", drawer.getItemAtPosition(2));
        assertEquals(1, drawer.getCheckedItemPosition());

        // Tabs: All items, then one per seeded category after the two fixed ones
        List<String> expected = new ArrayList<>();
        expected.add("All items");
        // Categories with id 1 and 2 get no tab of their own; the rest follow in query order.
        for (Category category : db.getCategories("SELECT * FROM category")) {
            if (category.getId() > 2) {
                expected.add(category.getTitle());
            }
        }
        // Requires at least one category tab besides All items, or the tab comparison would prove
        // little.
        assertTrue(expected.size() > 1);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(expected, shown);
        // The first tab starts selected.
        assertEquals(0, tabs.getSelectedTabPosition());

        // The first tab's list: wait for its CursorLoader, then read the laid-out rows
        RecyclerView list = activity.getCurrentEntryListFragmentPage().getView().findViewById(R.id.entry_list);
        // The list fills asynchronously, so this polls up to 200 times, sleeping 20 ms and running
        // queued main-looper tasks, until two rows are laid out.
        for (int i = 0; i < 200 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString());
        }
        List<String> newestFirst = new ArrayList<>();
        newestFirst.add("First stored post");
        newestFirst.add("Second stored post");
        // Rows appear newest first.
        assertEquals(newestFirst, rows);
        // With rows present, the empty view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}

/*
 * Checks how DatabaseHelper marks entries read, counts unread ones, and copies read and bookmark
 * state between entries that share a url. Before each test setUp inserts six entries through
 * insertEntry, and rows turns a query result into one string, so a whole result can be compared in
 * a single assertion. The tests depend on the seeded categories (1 for all items, 2 for bookmarks)
 * and on the oldest-first preference, which changes what "above" means.
 */
package feed.reader.app.database;

import android.content.Context;
import android.database.Cursor;

import feed.reader.app.models.Entry;
import feed.reader.app.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Entry state as the list screens change it. Seeded feeds 1, 2, 3 are in categories
 * 3, 4, 5; entry ids 1..6 are a, b, c of feed 1, a and d of feed 2, e of feed 3.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper dh = DatabaseHelper.getInstance(context);

    @Before
    public void setUp() {
        // Feed id is used for both leading constructor arguments and the url is "u/" plus the
        // name, so the two "a" entries, ids 1 and 4, share the url u/a.
        insert(1, "a", 100);
        insert(1, "b", 200);
        insert(1, "c", 300);
        insert(2, "a", 100);
        insert(2, "d", 400);
        insert(3, "e", 500);
    }

    @Test
    public void markAboveEntriesReadInBothSortOrders() {
        // Newest first, category 3 (feed 1) lists c, b, a
        assertEquals(1, dh.markAboveEntriesRead(context, 2, 3, true));
        // Entry 2 is b, so only c (id 3) lies above it and gets marked.
        assertEquals("1, 2, 4, 5, 6, ", rows("SELECT _id FROM entries WHERE unread = 1"));
        // Oldest first, category 1 lists a (id 4), a (id 1), b, c, d, e
        PrefUtils.setIsOldestFirst(context, true);
        // In oldest-first order only id 4 lies above id 1, so one entry is marked.
        assertEquals(1, dh.markAboveEntriesRead(context, 1, 1, true));
        // Above id 5 lie ids 4, 1, 2 and 3, but 4 and 3 are already read, so the count of 2 shows
        // only newly marked rows are counted.
        assertEquals(2, dh.markAboveEntriesRead(context, 5, 1, true));
        assertEquals("5, 6, ", rows("SELECT _id FROM entries WHERE unread = 1"));
    }

    @Test
    public void markEntriesReadAgreesWithUnreadCount() {
        assertEquals(6, dh.getAllUnreadEntriesCount(false));
        // Bookmarks u/b, which only entry 2 has.
        dh.updateEntryBookmarkByUrl("u/b", true);
        // {id, isCategory, unread}: bookmarks, category 4, feed 1, then all items
        int[][] lists = {{2, 1, 1}, {4, 1, 2}, {1, 0, 2}, {1, 1, 1}};
        // Each list is counted, cleared and counted again in turn, so later lists lose what
        // earlier ones marked: bookmarks has b, category 4 has a and d, feed 1 still has a and c,
        // and all items is left with e.
        for (int[] list : lists) {
            assertEquals(list[2], dh.getUnreadEntriesCount(list[0], list[1] == 1));
            assertEquals(list[2], dh.markEntriesRead(list[0], list[1] == 1));
            assertEquals(0, dh.getUnreadEntriesCount(list[0], list[1] == 1));
        }
        assertEquals(0, dh.getAllUnreadEntriesCount(false));
    }

    @Test
    public void duplicateUrlsAcrossFeedsShareReadAndBookmark() throws Exception {
        // Entry 1 becomes read and bookmarked directly in the table, so the two u/a rows differ
        // only in state.
        dh.getDatabase().execSQL("UPDATE entries SET unread = 0, bookmark = 1 WHERE _id = 1");
        insert(1, "a", 100);
        // Inserting an entry with the same feed and url again adds no row and keeps entry 1's
        // state.
        assertEquals("1 0 1, 4 1 0, ", rows("SELECT _id, unread, bookmark FROM entries WHERE url = 'u/a'"));
        MyDatabaseUtils.updateReadAndBookmarkedEntries(context);
        // The copy may finish after the call returns, so the test polls up to 50 times every 100
        // ms, about 5 seconds, until id 4 is bookmarked.
        for (int i = 0; i < 50 && !rows("SELECT bookmark FROM entries WHERE _id = 4").equals("1, "); i++) {
            Thread.sleep(100);
        }
        assertEquals("1 0 1, 4 0 1, ", rows("SELECT _id, unread, bookmark FROM entries WHERE url = 'u/a'"));
    }

    private void insert(int feedId, String name, long millis) {
        dh.insertEntry(context, new Entry(feedId, feedId, name, "", "", millis, "u/" + name, "", "", ""));
    }

    /**
     * Columns are joined by spaces and each row ends with ", ", so two rows read "1 0 1, 4 1 0, ".
     */
    private String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = dh.getDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? " " : ", ");
                }
            }
        }
        return rows.toString();
    }
}

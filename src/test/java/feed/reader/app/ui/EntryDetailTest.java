/*
 * Robolectric tests of opening EntryDetailActivity from MainActivity's entry list. They cover the
 * pager title, read marking, related posts, a searched list, volume-key paging and font size. put
 * inserts an entry into a seeded feed picked by position, dated a number of minutes before now.
 * rows waits for the list adapter to reach a count and returns the item ids. tap clicks a row and
 * builds the detail activity from the intent MainActivity started. One MainActivity controller is
 * shared across the helpers within a test.
 */
package feed.reader.app.ui;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.ui.fragments.EntryDetailViewPagerFrag;
import feed.reader.app.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A tapped row opens the entry detail pager of its list */
@RunWith(RobolectricTestRunner.class)
public class EntryDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    /**
     * Fixed once per test, so the minute offsets give a stable date order.
     */
    private final long now = System.currentTimeMillis();
    private ActivityController<MainActivity> main;

    /**
     * Each pass sleeps 20 ms of real time for background work and then runs every task posted to
     * the main looper.
     */
    private static void idle(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Seeded feed f (one category each) */
    private void put(int f, String title, int min, String url) {
        // f is a row position in _id order, not a feed _id.
        Cursor feed = db.getDatabase().rawQuery("SELECT _id, category_id FROM feed ORDER BY _id", null);
        feed.moveToPosition(f);
        // The entry is dated min minutes before now, and its content is "<p>" + title + "
        // body</p>".
        db.insertEntry(app, new Entry(feed.getInt(0), feed.getInt(1), title, "Ann", "", now - min * 60000L, url,
                "", "<p>" + title + " body</p>", title));
        feed.close();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private RecyclerView list() {
        return main.get().getCurrentEntryListFragmentPage().getView().findViewById(R.id.entry_list);
    }

    private List<Long> rows(int n) throws Exception {
        RecyclerView.Adapter rows = list().getAdapter();
        // Polls up to 200 times, about 4 s, until the count reaches n, then settles with three
        // more passes. It returns whatever ids are there even if n was never reached.
        for (int i = 0; i < 200 && rows.getItemCount() != n; i++) {
            idle(1);
        }
        idle(3);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            ids.add(rows.getItemId(i));
        }
        return ids;
    }

    private EntryDetailActivity tap(int row) throws Exception {
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null.
        list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.viewRoot).performClick();
        return start(shadowOf(main.get()).getNextStartedActivity());
    }

    private static EntryDetailActivity start(Intent intent) throws Exception {
        EntryDetailActivity d = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup().get();
        idle(3);
        return d;
    }

    private static ViewPager pager(EntryDetailActivity d) {
        return d.findViewById(R.id.view_pager);
    }

    private static View shown(EntryDetailActivity d) {
        // For a position the adapter already holds, instantiateItem returns the existing fragment,
        // so this reads the page on screen.
        return ((Fragment) pager(d).getAdapter().instantiateItem(pager(d), pager(d).getCurrentItem())).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String title(EntryDetailActivity d) {
        return ((Toolbar) d.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void tapOpensListPagerMarksReadAndPages() throws Exception {
        // Unread entries only, oldest first.
        prefs().putString("view_mode", "unread").putBoolean("oldest_first", true).commit();
        // Feed 0 gets A1, A2 and A3 at 3, 2 and 1 minutes ago. Feed 1 gets two entries, one
        // sharing A2's URL.
        put(0, "A1", 3, "u:1");
        put(0, "A2", 2, "u:2");
        put(1, "A2 too", 2, "u:2");
        put(1, "B", 2, "u:b");
        put(0, "A3", 1, "u:3");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        List<Long> ids = rows(3);
        // Tapping the second of three rows must open the pager at position 2 of 3.
        EntryDetailActivity d = tap(1);
        assertEquals("2 of 3", title(d));
        EntryDetailViewPagerFrag frag = (EntryDetailViewPagerFrag) d.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 3; i++) {
            // Each list id maps to its pager position in list order.
            assertEquals(i, frag.getEntryIdPosition(ids.get(i).intValue()));
        }
        View page = shown(d);
        assertTrue(text(page, R.id.entry_title).startsWith("A2"));
        // The entry was put two minutes before now.
        assertEquals("2 minutes ago", text(page, R.id.entry_date));
        assertEquals("Ann", text(page, R.id.entry_author));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.entry_content)).getLastLoadDataWithBaseURL().data
                .contains(text(page, R.id.entry_title) + " body</p>"));
        assertEquals(3, db.getAllUnreadEntriesCount(false));
        pager(d).setCurrentItem(2);
        idle(3);
        assertEquals("3 of 3", title(d));
        // Showing the third page marks one more entry read, so the unread count drops from 3 to 2.
        assertEquals(2, db.getAllUnreadEntriesCount(false));
        // Read rows stay in the unread-only list until the view mode changes
        main.pause().resume();
        idle(25);
        assertEquals(ids, rows(3));
        // Toggling twice returns to unread-only with a fresh query. Only the first id is left,
        // since the second and third were read.
        shadowOf(main.get()).clickMenuItem(R.id.action_toggle_unread);
        shadowOf(main.get()).clickMenuItem(R.id.action_toggle_unread);
        assertEquals(ids.subList(0, 1), rows(1));
    }

    @Test
    public void relatedPostsShowNewestThreeOfCategoryAndOpen() throws Exception {
        // Feed 1 gets "Alone" at 9 minutes ago, and feed 0 gets R0 to R4 at 0 to 4 minutes ago.
        // Newest first, the list is R0, R1, R2, R3, R4, Alone.
        put(1, "Alone", 9, "r:x");
        for (int i = 0; i <= 4; i++) {
            put(0, "R" + i, i, "r:" + i);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        rows(6);
        EntryDetailActivity d = tap(0);
        assertEquals("1 of 6", title(d));
        ViewPager related = shown(d).findViewById(R.id.related_posts_pager);
        String titles = "";
        for (int i = 0; i < related.getAdapter().getCount(); i++) {
            // This adapter builds views rather than fragments, each inflated into a throwaway
            // FrameLayout.
            titles += text((View) related.getAdapter().instantiateItem(new FrameLayout(d), i), R.id.titleTextView);
        }
        // R0 is the entry on screen, so the three newest others in its category are R1, R2 and R3.
        assertEquals("R1R2R3", titles);
        related.getChildAt(0).findViewById(R.id.viewRoot).performClick();
        Intent next = shadowOf(d).getNextStartedActivity();
        // A new task would hand the host a cancelled result at once
        assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        EntryDetailActivity r1 = start(next);
        assertEquals("R1", text(shown(r1), R.id.entry_title));
        // Alone in its category: no related posts
        pager(r1).setCurrentItem(5);
        idle(3);
        assertEquals("Alone", text(shown(r1), R.id.entry_title));
        assertEquals(View.GONE, shown(r1).findViewById(R.id.related_posts_pager).getVisibility());
    }

    @Test
    @Config(application = SearchTest.SearchApp.class)
    public void searchedListPagesByVolumeKeysAndTakesFontSize() throws Exception {
        // The search is answered by a local server, with no posts
        MockWebServer server = ((SearchTest.SearchApp) app).server;
        // The only queued reply is an empty result, and the single request counted at the end
        // shows the search asked once.
        server.enqueue(new MockResponse().setBody("{\"items\":[]}"));
        for (int i = 1; i <= 3; i++) {
            put(0, "Vol " + i, i, "v:" + i);
        }
        // "Other" does not match the query, so the search leaves 3 of the 4 rows.
        put(0, "Other", 0, "v:o");
        prefs().putBoolean("use_volume_keys", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        rows(4);
        Toolbar bar = main.get().findViewById(R.id.toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Vol", true);
        assertEquals(3, rows(3).size());
        EntryDetailActivity d = tap(1);
        assertEquals("2 of 3", title(d));
        // Volume down pages forward and volume up pages back.
        key(d, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("3 of 3", title(d));
        key(d, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("2 of 3", title(d));
        // The preference is read at each key press, so turning it off stops the paging at once.
        prefs().putBoolean("use_volume_keys", false).commit();
        key(d, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("2 of 3", title(d));

        for (int pick = 0; pick < 2; pick++) {
            shadowOf(d).clickMenuItem(R.id.menu_font_size);
            ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(5, sizes.getCount());
            // The default size is checked at index 2, and after the first pick it is index 4.
            assertEquals(pick == 0 ? 2 : 4, sizes.getCheckedItemPosition());
            View before = shown(d);
            sizes.performItemClick(null, 4, 4);
            idle(3);
            assertEquals("4", PrefUtils.getEntryDetailFontSize(app));
            // The first pick changes the size and rebuilds the page's view. The second picks the
            // same size and keeps the view.
            assertEquals(pick == 1, before == shown(d));
            // Size index 4 gives a WebView text zoom of 130.
            assertEquals(130, ((WebView) shown(d).findViewById(R.id.entry_content)).getSettings().getTextZoom());
        }
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    private static void key(EntryDetailActivity d, int code) throws Exception {
        // Only the key-down event is sent.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }
}

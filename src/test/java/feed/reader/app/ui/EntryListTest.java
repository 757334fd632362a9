/*
 * Drives MainActivity under Robolectric against the shared DatabaseHelper. It checks how the entry
 * list draws its rows, when FetcherService syncs are started, and how paging, filters, sort order
 * and scroll-to-top behave. Each test seeds rows through sql() and add(), builds a fresh activity
 * with start(), and reads the current page's RecyclerView through list(). List loads and service
 * starts happen asynchronously, so assertions go through expect(), which polls while advancing the
 * main looper, and through started(), which drains the recorded service starts. started() must run
 * before run(), because run() replays the intent that started() saved in mStarted.
 */
package feed.reader.app.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.services.FetcherService;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.PrefUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The entry list. */
@RunWith(RobolectricTestRunner.class)
public class EntryListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    /**
     * Holds the first service intent seen by the latest started() call, or null when that call
     * found none; run() starts FetcherService with it.
     */
    private Intent mStarted;

    @Test
    public void rowsInCompactAndLargeLayouts() throws Exception {
        long now = System.currentTimeMillis();
        String iso = "2018-03-05T10:00:00Z";
        MockWebServer images = new MockWebServer();
        QueueDispatcher notFound = new QueueDispatcher();
        // With fail-fast on and nothing queued, each image request gets an error at once instead
        // of waiting, so thumbnails stay unloaded without stalling the test.
        notFound.setFailFast(true);
        images.setDispatcher(notFound);
        // Feed 2 hides thumbnails, so the "Read" row shows no image even though it has an image
        // URL.
        sql("UPDATE feed SET show_thumbnails = 0 WHERE _id = 2");
        // Rows get _id 1, 2 and 3 in insert order; the HTML title is expected to show as the plain
        // text "A & B".
        add(1, "<b>A &amp; B</b>", "", now - 120000, images.url("/a").toString());
        add(2, "Read", "", now - 180000, images.url("/b").toString());
        // This row has millis 0 and a date string, so the expected row shows that string formatted
        // by MyDateUtils instead of a relative time.
        add(1, "Old", iso, 0, "");
        // _id 2 is the "Read" row, so it must draw in the secondary color with the bookmark icon.
        sql("UPDATE entries SET unread = 0, bookmark = 1 WHERE _id = 2");
        // %1$s is the gap rows() writes between title and feed: a space for the horizontal compact
        // row, a newline for the vertical large one. %2$s is the first row's thumbnail marker.
        String rows = "[A & B|%1$sNews|2 minutes ago|primary|%2$s, Read|%1$sBlog|3 minutes ago|secondary|bookmark, Old|%1$sNews|"
                + MyDateUtils.parseTimestampToString(iso) + "|primary|]";

        PrefUtils.setCompactLayout(app, true);
        RecyclerView list = list(start());
        // In the compact layout only the first row shows "img", because its feed keeps thumbnails.
        expect(String.format(rows, " ", "img"), () -> rows(list));

        // Large, no thumbnails
        PrefUtils.setCompactLayout(app, false);
        // Turning the item thumbnail preference off hides the image in the large layout, so %2$s
        // becomes empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_item_thumbnail", false).apply();
        RecyclerView large = list(start());
        expect(String.format(rows, "\n", ""), () -> rows(large));
        images.shutdown();
    }

    @Test
    public void refreshAndSyncOnStartup() throws Exception {
        MockWebServer server = new MockWebServer();
        QueueDispatcher feed = new QueueDispatcher();
        // Given a response, fail-fast makes it the answer to every request once the queue is
        // empty, so each sync gets the same one-item feed.
        feed.setFailFast(new MockResponse().setBody("<rss><channel><item><title>Synced</title><link>s</link></item></channel></rss>"));
        server.setDispatcher(feed);
        // Points every feed at the local server.
        sql("UPDATE feed SET url = ?", server.url("/rss").toString());
        // Category 4 stops auto-updating, so selecting its tab below must not start a sync for it.
        sql("UPDATE category SET auto_update = 0 WHERE _id = 4");

        // First start: All items and the next tab (auto-updating) sync; empty list
        MainActivity activity = start();
        RecyclerView list = list(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // The ids come from the "id" extra: 1 is All items and 3 is the first category. started()
        // saved the All items intent for run().
        assertEquals("[1, 3]", started());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Runs only the saved sync for id 1, which is enough for the All items list to show the
        // fetched item.
        run();
        // The row is compact, with no date, drawn as unread, and has no image or bookmark.
        expect("[Synced| News||primary|]", () -> rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        // Pull to refresh (Robolectric skips the layout's animation that calls its listener), then the menu
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // A pull refresh syncs only the current tab's id.
        assertEquals("[1]", started());
        run();
        // Finishing the sync must stop the spinner.
        expect(false, swipe::isRefreshing);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The menu refresh starts the same one-id sync.
        assertEquals("[1]", started());

        // Category 4 does not auto-update, 5 does
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Only 5 appears: 4 has auto-update off, and 1 and 3 already synced during this app start.
        assertEquals("[5]", started());

        // Once per app start
        start();
        // A second activity in the same app start triggers no startup sync.
        assertEquals("[]", started());
        // Calling onCreate again counts as a new app start, so the startup sync runs again.
        app.onCreate();
        start();
        assertEquals("[1, 3]", started());
        server.shutdown();
    }

    @Test
    public void loadMoreViewOptionsAndScrollToTop() throws Exception {
        // Creates ids 1 to 60 in feed 1, one minute apart, with Post 1 the newest.
        for (int i = 1; i <= 60; i++) {
            add(1, "Post " + i, "", System.currentTimeMillis() - i * 60000L, "");
        }
        // Even ids are marked read, leaving 30 unread odd ids from 1 to 59.
        sql("UPDATE entries SET unread = 0 WHERE _id % 2 = 0");
        MainActivity activity = start();
        RecyclerView list = list(activity);
        // span() gives the item count, first id and last id: the first load stops at 50 rows,
        // newest first.
        expect("50: 1-50", () -> span(list));

        // Nearing the end loads the rest, after which the stored item limit reads 100.
        list.scrollToPosition(48);
        expect("60: 1-60", () -> span(list));
        assertEquals(100, PrefUtils.getEntryListItemsLimit(app));

        // Scroll to top: tab reselected, toolbar tapped
        list.scrollToPosition(59);
        expect(true, () -> list.canScrollVertically(-1));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        // Tab 0 was already selected, so this select is a reselect, which scrolls the list back to
        // the top.
        expect(false, () -> list.canScrollVertically(-1));
        list.scrollToPosition(59);
        expect(true, () -> list.canScrollVertically(-1));
        // A tap on the toolbar scrolls to the top as well.
        activity.findViewById(R.id.toolbar).performClick();
        expect(false, () -> list.canScrollVertically(-1));

        // Unread only (keeps a row read a moment ago), oldest first, all again
        shadowOf(activity).clickMenuItem(R.id.action_toggle_unread);
        // Unread only shows the 30 odd ids, newest first.
        expect("30: 1-59", () -> span(list));
        // Marks id 1 read while the unread view is open. The next reload still keeps it, so the
        // count stays 30.
        db.updateEntryUnreadByUrl("http://e.example/Post 1", false, true);
        shadowOf(activity).clickMenuItem(R.id.action_sort_by_date);
        // Oldest first reverses the order, giving 59 down to 1.
        expect("30: 59-1", () -> span(list));
        shadowOf(activity).clickMenuItem(R.id.action_toggle_unread);
        // Showing all again keeps oldest first: 60 down to 1.
        expect("60: 60-1", () -> span(list));
    }

    private void sql(String sql, Object... args) {
        db.getDatabase().execSQL(sql, args);
    }

    /**
     * Category is feed + 2, so feed 1 goes to category 3 and feed 2 to category 4. The URL is
     * built from the title, which is how the unread update finds Post 1.
     */
    private void add(int feed, String title, String date, long millis, String image) {
        db.insertEntry(app, new Entry(feed, feed + 2, title, "", date, millis,
                "http://e.example/" + title, image, "", ""));
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its first list
        // page exists on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.getCurrentEntryListFragmentPage().getView().findViewById(R.id.entry_list);
    }

    /** Each row: title, layout (large: \n), feed, date, style, thumbnail, bookmark. */
    private static String rows(RecyclerView list) {
        TypedValue primary = new TypedValue();
        // Resolves the theme's primary text color so unread titles can be told from read ones.
        list.getContext().getTheme().resolveAttribute(R.attr.appTextColorPrimary, primary, true);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so rows off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.titleTextView);
            // Orientation 1 is vertical, which is the large layout. isShown is false if the view
            // or any ancestor is hidden.
            rows.add(title.getText() + (((LinearLayout) row.findViewById(R.id.viewRoot)).getOrientation() == 1 ? "|\n" : "| ")
                    + ((TextView) row.findViewById(R.id.feedTitleTextView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.dateTextView)).getText() + "|"
                    + (title.getCurrentTextColor() == primary.data ? "primary|" : "secondary|")
                    + (row.findViewById(R.id.imageView).isShown() ? "img" : "") + (row.findViewById(R.id.bookmark).isShown() ? "bookmark" : ""));
        }
        return rows.toString();
    }

    private static String span(RecyclerView list) {
        // Item ids are the entries' _id values, so "50: 1-50" means 50 rows running from id 1 to
        // id 50.
        int n = list.getAdapter().getItemCount();
        return n + ": " + list.getAdapter().getItemId(0) + "-" + list.getAdapter().getItemId(n - 1);
    }

    /** Ids of the services started since the last call; run() takes the first */
    private String started() {
        // Lets pending main-looper work post its service starts before they are read.
        idle();
        List<Long> ids = new ArrayList<>();
        // Peeking keeps the first intent for run() without taking it off the queue. The loop then
        // drains the queue, so the next call sees only newer starts.
        mStarted = shadowOf(app).peekNextStartedService();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // -1 marks an intent that has no id extra.
            ids.add(i.getLongExtra("id", -1));
        }
        return ids.toString();
    }

    private void run() {
        // Builds the service with the saved intent and calls its start command with flags 0 and
        // start id 1.
        Robolectric.buildService(FetcherService.class, mStarted).create().startCommand(0, 1);
    }

    private static void idle() {
        // Advances the main looper's clock by 20 ms, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void expect(Object expected, Supplier<Object> actual) throws Exception {
        // Polls up to 200 times, sleeping 20 ms and idling each round so background loads can
        // finish. The final assertEquals then reports the last value seen.
        for (int i = 0; i < 200 && !expected.equals(actual.get()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, actual.get());
    }
}

/*
 * Tests the toolbar search in MainActivity against a local MockWebServer held by SearchApp, whose
 * HTTP client sends every request there. Each test stores entries, starts the activity and submits
 * a query through submit(). It then waits with waitFor() until titles(), which binds every adapter
 * position, shows the expected list. The shared server is shut down after each test, and its
 * queued responses are consumed in order by the searches that reach the network.
 */
package feed.reader.app.ui;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.TestApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.utils.PrefUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar's SearchView fetches matching posts into the list; Back clears it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SearchTest.SearchApp.class)
public class SearchTest {

    /** The app with its shared client sent to a local server, path and query kept. */
    public static class SearchApp extends TestApplication {
        /**
         * Shared through the application by both tests; tearDown shuts it down.
         */
        final MockWebServer server = new MockWebServer();

        @Override
        public OkHttpClient getOkHttpClient() {
            // Each call wraps the parent client with an interceptor that rewrites only scheme,
            // host and port, so the test can assert the path and query the app built.
            return super.getOkHttpClient().newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().scheme("http").host(server.getHostName())
                            .port(server.getPort()).build()).build())).build();
        }
    }

    private final SearchApp app = (SearchApp) RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);

    @After
    public void tearDown() throws Exception {
        app.server.shutdown();
    }

    @Test
    public void searchFetchesFiltersAndBackClears() throws Exception {
        // Holds three posts: two contain "guitar" (one in the title, one only in the content) and
        // one does not.
        MockResponse ok = new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody("{\"items\":["
                + post("Guitar tour dates", "s1", "05", "Dates") + "," + post("Studio diary", "s2", "04", "New guitar strings")
                + "," + post("Piano night", "s3", "03", "Keys") + "]}");
        app.server.enqueue(ok);
        // A second copy serves the Bookmarks search later, since a queued response is used once.
        app.server.enqueue(ok.clone());
        // Arguments are title, minutes ago, read and bookmark. Old guitar is unread and
        // bookmarked, Guitar lesson is read, and Drum news is unread and bookmarked.
        store("Old guitar", 1, false, true);
        store("Guitar lesson", 2, true, false);
        store("Drum news", 3, false, true);
        // The unread view hides the read Guitar lesson before the search.
        PrefUtils.setViewMode(app, "unread");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity);
        waitFor(() -> titles(list).size() == 2);
        assertEquals(Arrays.asList("Old guitar", "Drum news"), titles(list));

        submit(activity, "guitar");
        // The query shows as the toolbar subtitle.
        assertEquals("guitar", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        RecordedRequest request = app.server.takeRequest(10, TimeUnit.SECONDS);
        // The interceptor leaves the path exactly as the app built it.
        assertEquals("/blogger/v3/blogs/1000000000000000000/posts/search", request.getRequestUrl().encodedPath());
        assertEquals("guitar", request.getRequestUrl().queryParameter("q"));
        // Stored matches come first, including the read one that the unread view otherwise hides,
        // then the fetched matches. Piano night is left out.
        List<String> found = Arrays.asList("Old guitar", "Guitar lesson", "Guitar tour dates", "Studio diary");
        waitFor(() -> titles(list).equals(found) && !swipe(activity).isRefreshing());
        assertEquals(found, titles(list));
        // Looks the post up by the URL that post() gave it.
        android.database.Cursor stored = db.getDatabase().rawQuery("SELECT _id FROM entries WHERE url = 'http://e.example/s3'", null);
        assertEquals(1, stored.getCount()); // stored, though it does not hold the query
        stored.close();

        submit(activity, "guitar");
        // Repeating the same query sends no second request.
        assertEquals(1, app.server.getRequestCount());

        // Back closes the search instead of leaving the activity.
        activity.onBackPressed();
        assertTrue(TextUtils.isEmpty(activity.getSupportActionBar().getSubtitle()));
        // The unread view returns, now with the three fetched posts, which were stored unread.
        List<String> unread = Arrays.asList("Old guitar", "Drum news", "Guitar tour dates", "Studio diary", "Piano night");
        waitFor(() -> titles(list).equals(unread));
        assertEquals(unread, titles(list));
        assertFalse(activity.isFinishing());

        // Bookmarks: only the bookmarked rows that hold the query
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        ListView drawerList = activity.findViewById(R.id.drawer_list);
        // Position 2 is Bookmarks, because position 0 is the drawer header.
        drawerList.performItemClick(null, 2, 2);
        drawer.closeDrawer(GravityCompat.START, false); // the close animation's end, not drawn here
        // The page swap is done once the fragment tagged frag2 exists and the drawer reports
        // closed.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("frag2") != null && !drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView bookmarks = list(activity);
        // The two bookmarked rows are Old guitar and Drum news.
        waitFor(() -> titles(bookmarks).size() == 2);
        submit(activity, "guitar");
        // The same query on this page does go to the server and takes the second response. The
        // fetched posts are not bookmarked, so only Old guitar stays.
        waitFor(() -> app.server.getRequestCount() == 2 && titles(bookmarks).size() == 1 && !swipe(activity).isRefreshing());
        assertEquals(Arrays.asList("Old guitar"), titles(bookmarks));
    }

    @Test
    public void searchServerErrorKeepsRowsAndStopsSpinner() throws Exception {
        // The 2-second header delay keeps the request open long enough to see the spinner.
        app.server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(2, TimeUnit.SECONDS));
        // Neither row is bookmarked and no view mode is set, so both show at first even though one
        // is read.
        store("Guitar lesson", 1, true, false);
        store("Drum news", 2, false, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity);
        waitFor(() -> titles(list).size() == 2);

        submit(activity, "guitar");
        // The spinner turns on while the request is pending.
        waitFor(() -> swipe(activity).isRefreshing());
        assertTrue(swipe(activity).isRefreshing());
        // The spinner turns off after the 500 response, with no second try.
        waitFor(() -> !swipe(activity).isRefreshing());
        assertFalse(swipe(activity).isRefreshing());
        assertEquals(1, app.server.getRequestCount());
        // Only the stored match remains, since the error adds nothing.
        assertEquals(Arrays.asList("Guitar lesson"), titles(list));
    }

    private static String post(String title, String path, String day, String text) {
        // Builds one item of the search JSON: title, URL under the fixed host, a day in a fixed
        // month, and HTML content.
        return "{\"title\":\"" + title + "\",\"url\":\"http://e.example/" + path + "\",\"published\":\"2018-03-" + day
                + "T10:00:00.000+00:00\",\"content\":\"<p>" + text + "</p>\"}";
    }

    private void store(String title, int minutesAgo, boolean read, boolean bookmark) {
        // The title's hash gives each title a distinct URL, which the two updates below use to
        // find the row.
        String url = "https://example.com/" + title.hashCode();
        db.insertEntry(app, new Entry(1, 3, title, "Ann", "", System.currentTimeMillis() - minutesAgo * 60000L, url, "",
                "<p>" + title + "</p>", title));
        // The row is stored unread unless read is true.
        db.updateEntryUnreadByUrl(url, !read, false);
        db.updateEntryBookmarkByUrl(url, bookmark);
    }

    private static void submit(MainActivity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // The SearchView exists only once the item is expanded. Passing true to setQuery fires the
        // query listener as a user's submit would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // Runs the main-looper work that the submit posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.getCurrentEntryListFragmentPage().getView().findViewById(R.id.entry_list);
    }

    private static SwipeRefreshLayout swipe(MainActivity activity) {
        return activity.getCurrentEntryListFragmentPage().getView().findViewById(R.id.swipe_refresh_layout);
    }

    /** Bound from the adapter, so rows off screen count too. */
    private static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position binds every row, not just the laid-out ones, so the full
            // order is read.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 250 rounds of a 20 ms sleep plus 50 ms of looper time. It returns without
        // failing, so each caller asserts afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

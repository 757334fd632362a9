/*
 * Robolectric tests of the first-start seed and of FetcherService syncing. A MockWebServer answers
 * by path with six canned feeds: RSS, Atom, RDF, two JSON shapes and an RSS whose XML prolog
 * declares VISCII. Each test points feed rows at server URLs and runs onHandleIntent on the test
 * thread through sync. It then compares entries, flattened to space-joined strings by rows, and
 * the broadcasts Robolectric recorded. All database access goes through the DatabaseHelper
 * singleton, and the seed rows are already present when each test begins.
 */
package feed.reader.app.services;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The first start's seed and the sync of every feed format. */
@RunWith(RobolectricTestRunner.class)
public class FetcherServiceTest {

    /**
     * Every format must yield this image URL and the same date_millis.
     */
    private static final String IMG = "http://e.example/i.jpg";
    private static final String ISO = "2018-03-05T10:00:00Z";
    /**
     * 2018-03-05 00:00 UTC is 1520208000 s, adding 10 h (36000 s) gives 1520244000 s, and that
     * times 1000 gives this value. Every feed's date names that instant.
     */
    private static final long MILLIS = 1520244000000L;
    /**
     * Each row is request path, Content-Type header, body. The RSS image src is relative yet must
     * come out as IMG, the WordPress JSON is sent as text/html, and the last feed names its
     * charset only in the prolog.
     */
    private static final String[][] FEEDS = {
            {"/rss", "application/rss+xml; charset=UTF-8", "<rss version=\"2.0\"><channel><item><title>Rss</title>"
                    + "<link>http://e.example/rss</link><pubDate>Mon, 05 Mar 2018 10:00:00 +0000</pubDate>"
                    + "<description>&lt;p&gt;Rss text&lt;img src=\"/i.jpg\"&gt;&lt;/p&gt;</description></item></channel></rss>"},
            {"/atom", "application/atom+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" "
                    + "xmlns:media=\"http://search.yahoo.com/mrss/\"><entry><title>Atom</title><link rel=\"alternate\" "
                    + "href=\"http://e.example/atom\"/><updated>" + ISO + "</updated><content type=\"html\">Atom text</content>"
                    + "<media:thumbnail url=\"" + IMG + "\"/></entry></feed>"},
            {"/rdf", "text/xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item><title>Rdf</title><link>http://e.example/rdf</link>"
                    + "<dc:date>2018-03-05T10:00:00+00:00</dc:date><description>Rdf text</description>"
                    + "<enclosure url=\"" + IMG + "\" type=\"image/jpeg\"/></item></rdf:RDF>"},
            {"/blogger", "application/json; charset=UTF-8", "{\"items\":[{\"title\":\"Blogger\",\"url\":\"http://e.example/blogger\","
                    + "\"published\":\"2018-03-05T10:00:00.000+00:00\",\"content\":\"<p>Blogger text</p><img src='" + IMG + "'>\"}]}"},
            {"/wp", "text/html", "{\"posts\":[{\"id\":7,\"title\":\"Wp\",\"url\":\"http://e.example/wp\",\"date\":\"" + ISO
                    + "\",\"content\":\"<p>Wp text</p>\",\"attachments\":[{\"url\":\"" + IMG + "\"}]}]}"},
            {"/viscii", "text/xml", "<?xml version=\"1.0\" encoding=\"VISCII\"?><rss><channel><item><title>Viscii</title>"
                    + "<link>http://e.example/viscii</link><pubDate>Mon, 05 Mar 2018 10:00:00 +0000</pubDate>"
                    + "<description>Viscii text</description><enclosure url=\"" + IMG + "\" type=\"image/jpeg\"/></item></channel></rss>"}};

    /**
     * JUnit makes a new instance per test, so each test gets its own server, and tearDown shuts it
     * down.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void firstStartSeedsOnce() {
        // The seed holds five categories and three feeds, and the feeds sit under categories 3, 4
        // and 5.
        assertEquals("[1 All items, 2 Bookmarks, 3 News, 4 Blog, 5 Videos]", rows("SELECT _id, title FROM category").toString());
        assertEquals("[3 News, 4 Blog, 5 Videos]", rows("SELECT category_id, title FROM feed").toString());
        // Running onCreate a second time must add no rows: the counts stay at 5 and 3.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(5, rows("SELECT _id FROM category").size());
        assertEquals(3, rows("SELECT _id FROM feed").size());
    }

    @Test
    @Config(qualifiers = "sw")
    public void firstStartSeedsDeviceLanguage() {
        // With the sw qualifier the seed uses the Swahili titles, and there are only two feeds.
        assertEquals("[3 Habari, 4 Video]", rows("SELECT category_id, title FROM feed").toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void firstStartFallsBackToFirstLanguage() {
        // A language with no list of its own gets the same feeds as the default.
        assertEquals("[3 News, 4 Blog, 5 Videos]", rows("SELECT category_id, title FROM feed").toString());
    }

    @Test
    public void syncStoresEveryFormatOnce() throws Exception {
        // Passing 200 means a path outside FEEDS would get an empty 200 reply, though every path
        // here matches.
        serve(200);
        for (int i = 0; i < FEEDS.length; i++) {
            // This overwrites seed feeds 1 to 3 and adds 4 to 6, all under category 3. Feed _id
            // i+1 serves FEEDS[i], so ORDER BY feed_id lists the formats in FEEDS order.
            db().execSQL("INSERT OR REPLACE INTO feed (_id, category_id, url) VALUES (?, 3, ?)",
                    new Object[]{i + 1, server.url(FEEDS[i][0]).toString()});
        }
        // Id 1 is the seeded "All items" category, and syncing it fetches all six feeds.
        sync(FetcherService.ACTION_FETCH_CATEGORY_ENTRIES, 1);
        List<String> expected = new ArrayList<>();
        for (String name : new String[]{"Rss", "Atom", "Rdf", "Blogger", "Wp", "Viscii"}) {
            expected.add(name + " http://e.example/" + name.toLowerCase() + " " + MILLIS + " " + IMG + " " + name + " text");
        }
        String query = "SELECT title, url, date_millis, image_url, excerpt FROM entries ORDER BY feed_id";
        assertEquals(expected.toString(), rows(query).toString());

        // The second sync of feed 1 must neither duplicate its entry nor reset these flags.
        db().execSQL("UPDATE entries SET unread = 0, bookmark = 1 WHERE feed_id = 1");
        sync(FetcherService.ACTION_FETCH_FEED_ENTRIES, 1);
        assertEquals(expected.toString(), rows(query).toString());
        assertEquals("[0 1]", rows("SELECT unread, bookmark FROM entries WHERE feed_id = 1").toString());
        // Each sync sends one start and one finish broadcast, each carrying the id it was asked
        // for.
        assertEquals("[SYNC_START 1, SYNC_FINISH 1, SYNC_START 1, SYNC_FINISH 1]", broadcasts().toString());
    }

    @Test
    public void failingFeedIsSkipped() throws Exception {
        // With 500, the path /500 matches nothing in FEEDS and gets an error reply.
        serve(500);
        db().execSQL("UPDATE feed SET url = ? WHERE _id = 1", new Object[]{server.url("/500").toString()});
        // Category 3 now holds feed 1, which fails, and feed 2, which serves RSS. The failure must
        // not stop feed 2, and the finish broadcast must still be sent.
        db().execSQL("UPDATE feed SET url = ?, category_id = 3 WHERE _id = 2", new Object[]{server.url("/rss").toString()});
        sync(FetcherService.ACTION_FETCH_CATEGORY_ENTRIES, 3);
        assertEquals("[Rss]", rows("SELECT title FROM entries").toString());
        assertEquals("[SYNC_START 3, SYNC_FINISH 3]", broadcasts().toString());
    }

    @Test
    public void syncReadsHeaderCharsetPodcastAndUnknownDate() throws Exception {
        // An unparseable pubDate must be stored as date_millis 0.
        String rss = "<rss><channel><item><title>Caf\u00e9</title><link>http://e.example/p</link><pubDate>yesterday</pubDate>"
                + "<description>Talk</description><enclosure url=\"http://e.example/p.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
        // The charset appears only in the header, since the body has no prolog, and é is written
        // as a single Latin-1 byte.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/xml; charset=iso-8859-1")
                .setBody(new Buffer().writeString(rss, Charset.forName("ISO-8859-1"))));
        db().execSQL("UPDATE feed SET url = ? WHERE _id = 1", new Object[]{server.url("/latin").toString()});
        sync(FetcherService.ACTION_FETCH_FEED_ENTRIES, 1);
        // The content is the description, a newline, and then an audio element built from the
        // audio/mpeg enclosure.
        assertEquals("[Caf\u00e9 0 Talk\n<audio controls=\"controls\" src=\"http://e.example/p.mp3\"></audio>]",
                rows("SELECT title, date_millis, content FROM entries").toString());
    }

    private void serve(final int failCode) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path must equal a FEEDS path exactly, and anything else gets
                // failCode.
                for (String[] feed : FEEDS) {
                    if (feed[0].equals(request.getPath())) {
                        return new MockResponse().setHeader("Content-Type", feed[1]).setBody(feed[2]);
                    }
                }
                return new MockResponse().setResponseCode(failCode);
            }
        });
        server.start();
    }

    private static void sync(String action, long id) throws InterruptedException {
        Intent intent = new Intent(action).putExtra("id", id);
        // create builds the service, and onHandleIntent is then called directly, so the fetch
        // finishes before this returns.
        Robolectric.buildService(FetcherService.class, intent).create().get().onHandleIntent(intent);
        // updateReadAndBookmarkedEntries works on a thread of its own
        Thread.sleep(300);
    }

    private static List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        // Lists every broadcast the application has sent during the test as "action id", using -1
        // when there is no id extra.
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getAction() + " " + intent.getLongExtra("id", -1));
        }
        return sent;
    }

    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(MyApplication.getInstance()).getDatabase();
    }

    /**
     * Each row's columns are read as strings and joined by single spaces, and try-with-resources
     * closes the cursor.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append(' ').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}

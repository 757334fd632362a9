package feed.reader.app.parser;

import android.content.Context;
import android.database.Cursor;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.MyDateUtils;

import java.io.ByteArrayInputStream;

import okhttp3.Headers;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void dateFormats() {
        long millis = 1520244000000L;
        assertEquals(millis, MyDateUtils.parseTimestampToMillis("Mon, 05 Mar 2018 10:00:00 +0000"));
        assertEquals(millis, MyDateUtils.parseTimestampToMillis("Mon, 5 Mar 2018 10:00:00 GMT"));
        assertEquals(millis, MyDateUtils.parseTimestampToMillis("2018-03-05T10:00:00Z"));
        assertEquals(millis, MyDateUtils.parseTimestampToMillis("2018-03-05T11:00:00.123+01:00"));
        assertEquals(0, MyDateUtils.parseTimestampToMillis(""));
        assertEquals(0, MyDateUtils.parseTimestampToMillis("yesterday"));
        assertEquals("", MyDateUtils.parseTimestampToString("yesterday"));
    }

    @Test
    public void charsetFromHeaders() {
        assertEquals("ISO-8859-1", AppUtils.getCharset(Headers.of("Content-Type", "text/xml; charset=iso-8859-1")));
        assertEquals("", AppUtils.getCharset(Headers.of("Content-Type", "text/xml")));
        assertEquals("", AppUtils.getCharset(Headers.of()));
    }

    @Test
    public void imageAndPodcastExtraction() {
        String link = "http://e.example/news/post";
        assertEquals("http://e.example/news/a.jpg", FeedParserHelper.imageParser(Jsoup.parse("<img src='a.jpg'>").select("img"), link));
        assertEquals("", FeedParserHelper.imageParser(Jsoup.parse("<p>no image</p>").select("img"), link));
        Element item = Jsoup.parse("<item><media:content url='/m.jpg' medium='image'/>"
                + "<enclosure url='http://e.example/p.mp3' type='audio/mpeg'/></item>", "", Parser.xmlParser()).child(0);
        assertEquals("http://e.example/m.jpg", FeedParserHelper.getImageFromRssAtomXml(item, link));
        assertTrue(FeedParserHelper.getPodCasts(item).matches("<audio controls.* src=\"http://e.example/p.mp3\"></audio>"));
        assertEquals("", FeedParserHelper.getPodCasts(Jsoup.parse("<item/>", "", Parser.xmlParser()).child(0)));
    }

    @Test
    public void excerptIsCutAndCharsetIsUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String text = new String(new char[200]).replace('\0', 'x');
        String rss = "<rss><channel><item><title>Caf\u00e9</title><link>http://e.example/1</link>"
                + "<description>" + text + "</description></item></channel></rss>";
        new FeedParser().parseXml(context, 1, "", new ByteArrayInputStream(rss.getBytes("ISO-8859-1")), "ISO-8859-1", false);
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT title, excerpt FROM entries", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Caf\u00e9", cursor.getString(0));
            assertEquals(text.substring(0, 156) + "\u2026", cursor.getString(1));
        }
    }
}

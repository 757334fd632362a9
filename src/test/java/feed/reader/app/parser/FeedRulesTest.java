/*
 * Runs a 200-character Latin-1 RSS item through FeedParser.parseXml with the charset named, then
 * reads the stored row back from the entries table. It checks that the accented title decodes
 * correctly and that the excerpt is cut.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.database.Cursor;

import feed.reader.app.database.DatabaseHelper;

import java.io.ByteArrayInputStream;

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
    public void excerptIsCutAndCharsetIsUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The char array starts out as 200 NUL characters, and replace turns each of them into
        // 'x'.
        String text = new String(new char[200]).replace('\0', 'x');
        String rss = "<rss><channel><item><title>Caf\u00e9</title><link>http://e.example/1</link>"
                + "<description>" + text + "</description></item></channel></rss>";
        new FeedParser().parseXml(context, 1, "", new ByteArrayInputStream(rss.getBytes("ISO-8859-1")), "ISO-8859-1", false);
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT title, excerpt FROM entries", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Caf\u00e9", cursor.getString(0));
            // The expected excerpt is the first 156 characters plus one ellipsis character, 157 in
            // all.
            assertEquals(text.substring(0, 156) + "\u2026", cursor.getString(1));
        }
    }
}

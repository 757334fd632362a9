package feed.reader.app.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Feed dates: RSS uses RFC 822 ("Mon, 05 Mar 2018 10:00:00 +0000"), Atom and the JSON APIs ISO
 * 8601 ("2018-03-05T10:00:00.000+01:00").
 */
public class MyDateUtils {

    // Most specific first: a pattern must use up the whole text to count as a match.
    private static final String[] PATTERNS = new String[]{
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private MyDateUtils() {
    }

    /**
     * Returns 0 when no pattern fits.
     */
    public static long parseTimestampToMillis(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return 0;
        }
        // ISO 8601 zones ("Z", "+01:00") and fractions of a second are brought to the "Z"
        // pattern's "+0100" form, which every Android version parses.
        String text = timestamp.trim()
                .replaceAll("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
                .replaceAll("(T[\\d:]+)Z$", "$1+0000")
                .replaceAll("(T[\\d:]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        // "2018-03-05T10:00:00.000+01:00" becomes "2018-03-05T10:00:00+0100", and the
        // "yyyy-MM-ddTHH:mm:ssZ" pattern then matches it.
        for (String pattern : PATTERNS) {
            try {
                ParsePosition position = new ParsePosition(0);
                // Locale.US lets English day and month names parse on any device language. A new
                // instance is made each time because SimpleDateFormat is not thread-safe.
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
                // Without the length check, "yyyy-MM-dd" would accept "2018-03-05 10:00" by its
                // prefix alone and drop the time.
                if (date != null && position.getIndex() == text.length()) {
                    return date.getTime();
                }
            } catch (Exception e) {
                Timber.e("parseTimestampToMillis() error= %s", e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Returns "" when the timestamp cannot be parsed.
     */
    public static String parseTimestampToString(String timestamp) {
        long millis = parseTimestampToMillis(timestamp);
        // 0 also means the epoch itself, so "1970-01-01T00:00:00Z" is treated as unparsed.
        if (millis == 0) {
            return "";
        }
        // Formatted in the device's locale and time zone, with a medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }
}

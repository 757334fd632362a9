package feed.reader.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import feed.reader.app.MyApplication;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.MyDatabaseUtils;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Downloads feeds into the database, one request at a time on the service's worker thread.
 */
public class FetcherService extends IntentService {

    public static final String ACTION_FETCH_CATEGORY_ENTRIES = "feed.reader.app.service.action.FETCH_CATEGORY_ENTRIES";
    public static final String ACTION_FETCH_FEED_ENTRIES = "feed.reader.app.service.action.FETCH_FEED_ENTRIES";

    public FetcherService() {
        super("FetcherService");
    }

    /**
     * FETCH_CATEGORY_ENTRIES fetches every feed for id 1, else the feeds of category id;
     * FETCH_FEED_ENTRIES the feed id. SYNC_FINISH is sent even when a feed fails.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Defaults to 1, so a category request without an id fetches every feed.
        long id = intent.getLongExtra("id", 1L);
        String where = null;
        // For a feed request, id is the feed's _id, even when it is 1.
        if (ACTION_FETCH_FEED_ENTRIES.equals(intent.getAction())) {
            where = "_id = ?";
        } else if (!ACTION_FETCH_CATEGORY_ENTRIES.equals(intent.getAction())) {
            return;
        } else if (id != 1L) {
            where = "category_id = ?";
        }
        // No where clause takes no arguments.
        String[] whereArgs = (where == null) ? null : new String[]{String.valueOf(id)};

        // Sent only for a known action. SYNC_FINISH is sent in the finally block, so every start
        // gets its finish.
        sendSyncBroadcast("SYNC_START", id);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(this).getDatabase().query("feed",
                    new String[]{"_id", "url"}, where, whereArgs, null, null, "_id");
            while (cursor.moveToNext()) {
                // fetchFeed catches its own errors, so one failing feed doesn't stop the loop.
                fetchFeed(cursor.getInt(0), cursor.getString(1));
            }
            // A post stored again for another feed takes the read and bookmark state it has
            // elsewhere.
            MyDatabaseUtils.updateReadAndBookmarkedEntries(this);
        } catch (Exception e) {
            Timber.e("onHandleIntent() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sendSyncBroadcast("SYNC_FINISH", id);
        }
    }

    /**
     * A feed that cannot be fetched is logged and skipped, so the others still sync.
     */
    private void fetchFeed(int feedId, String feedUrl) {
        Response response = null;
        try {
            Request request = new Request.Builder().url(feedUrl).build();
            // execute blocks; this runs on the IntentService worker thread.
            response = MyApplication.getInstance().getOkHttpClient().newCall(request).execute();
            // A non-2xx response is logged and not parsed; finally still closes it.
            if (!response.isSuccessful()) {
                Timber.e("fetchFeed() error= HTTP %s feedUrl= %s", response.code(), feedUrl);
                return;
            }
            String charset = AppUtils.getCharset(response.headers());
            String contentType = response.header("Content-Type", "");
            // The whole body is read into memory, so it can be checked for '{' and then read by
            // the parser.
            byte[] body = response.body().bytes();
            InputStream inputStream = new ByteArrayInputStream(body);
            // With no charset given, the parser finds it from the document itself.
            FeedParser parser = new FeedParser();
            if (contentType.contains("json") || isJsonObject(body)) {
                parser.parseJson(this, feedId, feedUrl, inputStream, charset, TextUtils.isEmpty(charset));
            } else {
                parser.parseXml(this, feedId, feedUrl, inputStream, charset, TextUtils.isEmpty(charset));
            }
        } catch (Exception e) {
            Timber.e("fetchFeed() error= %s feedUrl= %s", e.getMessage(), feedUrl);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Some servers send JSON as text/html or text/plain: the body then starts with '{'.
     */
    private static boolean isJsonObject(byte[] body) {
        for (byte b : body) {
            // Skip white space and a UTF-8 byte order mark
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == (byte) 0xEF || b == (byte) 0xBB || b == (byte) 0xBF) {
                continue;
            }
            return b == '{';
        }
        return false;
    }

    private void sendSyncBroadcast(String action, long id) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("id", id));
    }
}

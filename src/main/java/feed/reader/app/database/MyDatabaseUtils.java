/*
 * Seeds the app database on first run and starts background refreshes of entry state.
 * initializeDatabase runs only while a first-time preference flag is set: it inserts two fixed
 * categories, then reads default_feeds.json from the assets, picks the feed block for the device
 * language, and stores each feed under its own new category. Feeds are matched by url, so a url
 * already present is updated instead of inserted again. setLastUnreadEntriesCount and
 * updateReadAndBookmarkedEntries each start a thread that works through the DatabaseHelper
 * singleton. Errors are logged through Timber and not rethrown.
 */
package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import feed.reader.app.R;
import feed.reader.app.models.Entry;
import feed.reader.app.utils.AppUtils;
import feed.reader.app.utils.PrefUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MyDatabaseUtils {

    /**
     * Only static helpers, so the class cannot be instantiated.
     */
    private MyDatabaseUtils() {
    }

    /**
     * If seeding throws, it is tried once more and a second failure is ignored; the message logged
     * is the one from the first attempt.
     */
    public static void initializeDatabase(Context context) {
        if (PrefUtils.isAppFirstTimeDatabase(context)) {
            // retry once if the first attempt fails
            try {
                insertDefaultCategoriesAndFeeds(context, DatabaseHelper.getInstance(context));
            } catch (Exception e) {
                try {
                    insertDefaultCategoriesAndFeeds(context, DatabaseHelper.getInstance(context));
                } catch (Exception e1) {
                }
                Timber.e("initializeDatabase() error= %s", e.getMessage());
            }
        }
    }

    /**
     * Categories go first because their result alone sets the first-time flag, so how feed loading
     * turns out does not decide whether seeding runs again.
     */
    private static void insertDefaultCategoriesAndFeeds(Context context, DatabaseHelper databaseHandler) {
        insertCategories(context, databaseHandler);
        insertDefaults(context, databaseHandler);
    }

    private static void insertCategories(Context context, DatabaseHelper databaseHandler) {
        // The row id is -1 when the insert fails; only a non-negative id counts as success.
        long newCategoryId = insertCategory(context.getString(R.string.nav_drawer_all_items), databaseHandler);
        boolean isDefaultCategory = newCategoryId != -1;
        boolean isBookmarksCategory = insertCategory(context.getString(R.string.nav_drawer_bookmarks), databaseHandler) != -1;
        // stays "first time" unless both categories were inserted
        PrefUtils.setAppFirstTimeDatabase(context, !(isDefaultCategory && isBookmarksCategory));
    }

    /**
     * Returns the new row id from insertOrThrow, or -1 when any exception is caught, which matches
     * the failure value of SQLiteDatabase.insert.
     */
    private static long insertCategory(String categoryTitle, DatabaseHelper databaseHandler) {
        try {
            ContentValues values = new ContentValues();
            values.put("title", categoryTitle);
            values.put("isExpanded", false);
            return databaseHandler.getDatabase().insertOrThrow("category", null, values);
        } catch (Exception e) {
            Timber.e("insertCategory() error= %s", e.getMessage());
        }
        return -1;
    }

    private static void insertDefaults(Context context, DatabaseHelper databaseHandler) {
        InputStream inputStream = null;
        String jsonFile = null;
        try {
            // Load default feeds
            inputStream = context.getAssets().open("default_feeds.json");
            // If the asset cannot be opened or read, jsonFile stays null, parsing below fails and
            // is caught, and no feeds are inserted.
            jsonFile = IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
            Timber.e("insertDefaults() error= %s", e.getMessage());
        } finally {
            try {
                IOUtils.closeQuietly(inputStream);
            } catch (Exception ignored) {
            }
        }
        try {
            JSONObject obj = new JSONObject(jsonFile);

            JSONArray defaultsArray = obj.getJSONArray("defaults");

            // isNull(0) is already true for an empty array, so both an empty list and a null first
            // element skip seeding.
            if (!defaultsArray.isNull(0) && defaultsArray.length() > 0) {
                List<String> ids = new ArrayList<>();
                // check if phone language is matched
                for (int i = 0; i < defaultsArray.length(); i++) {
                    JSONObject jsonObject = defaultsArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    ids.add(id);
                }
                String languageCode = AppUtils.getLanguageCode();
                // Example: with ids ["en", "de"], a language code "de" selects position 1, while
                // "fr" is not found and falls back to position 0.
                int position = ids.contains(languageCode) ? ids.indexOf(languageCode) : 0;
                JSONArray feedsArray = defaultsArray.getJSONObject(position).getJSONArray("feeds");
                // A language block with no feeds ends seeding here without inserting anything.
                if (feedsArray.isNull(0) || feedsArray.length() <= 0)
                    return;
                for (int i = 0; i < feedsArray.length(); i++) {
                    // Each feed has its own try block, so a malformed item is logged and skipped
                    // while the remaining items are still inserted.
                    try {
                        JSONObject jsonObject = feedsArray.getJSONObject(i);
                        String title = jsonObject.getString("name");
                        String feedUrl = jsonObject.getString("url");
                        String siteUrl = jsonObject.getString("web");
                        if (!siteUrl.startsWith("http"))
                            siteUrl = "http://goo.gl/" + siteUrl;

                        // insert feed
                        long category_id = insertCategory(title, databaseHandler);
                        // The category made just above is named after the feed; if its insert
                        // failed, -1 is passed on as the category id.
                        insertFeed(databaseHandler, (int) category_id, title, feedUrl, siteUrl);
                    } catch (Exception e) {
                        Timber.e("feedsArray error= %s", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("insertDefaults(1) error= %s", e.getMessage());
        }
    }

    /**
     * Performs an insert-or-update keyed on the feed url. When the url already exists, only title,
     * url and site_url are rewritten and the stored category_id stays as it was.
     */
    private static synchronized void insertFeed(DatabaseHelper databaseHandler, int category_id, String title, String feed_url, String site_url) {
        try {
            ContentValues values = new ContentValues();
            values.put("category_id", category_id);
            values.put("title", title);
            values.put("url", feed_url);
            values.put("site_url", site_url);
            if (!isFeedExists(databaseHandler, feed_url))
                databaseHandler.getDatabase().insertOrThrow("feed", null, values);
            else
                updateFeed(databaseHandler.getDatabase(), title, feed_url, site_url);
        } catch (Exception e) {
            Timber.e("insertFeed() error= %s", e.getMessage());
        }
    }

    private static synchronized void updateFeed(SQLiteDatabase db, String title, String feed_url, String site_url) {
        try {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("url", feed_url);
            values.put("site_url", site_url);
            // The url is both the match key and a written value, so it is rewritten with the same
            // text.
            db.update("feed", values, "url = ?", new String[]{feed_url});
        } catch (Exception e) {
            Timber.e("updateFeed() error= %s", e.getMessage());
        }
    }

    /* feeds table */
    private static synchronized boolean isFeedExists(DatabaseHelper databaseHandler, String feedUrl) {
        long count = 0;
        try {
            // If the count query throws, count stays 0, the feed is treated as missing and
            // insertFeed tries an insert.
            count = DatabaseUtils.queryNumEntries(databaseHandler.getDatabase(), "feed", "url = ?", new String[]{feedUrl});
        } catch (Exception e) {
            Timber.e("isFeedExists() error= %s", e.getMessage());
        }
        return count > 0;
    }

    public static void setLastUnreadEntriesCount(final Context context) {
        try {
            // Returns at once; the preference is written later from the worker thread, so callers
            // cannot rely on it being current right after this call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int unreadEntriesCount = DatabaseHelper.getInstance(context).getAllUnreadEntriesCount(false);
                        PrefUtils.setLastUnreadEntriesCount(context, unreadEntriesCount);
                    } catch (Exception e) {
                        Timber.e("setLastUnreadEntriesCount(0) error= %s", e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.e("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    /**
     * The synchronized lock is held only while the thread is started, so two calls can run their
     * workers at the same time.
     */
    public static synchronized void updateReadAndBookmarkedEntries(final Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DatabaseHelper databaseHandler = DatabaseHelper.getInstance(context);
                        // get read entries
                        List<Entry> readEntries = getReadAndBookmarkedEntriesUrls(databaseHandler, false);
                        if (readEntries != null)
                            for (Entry readEntry : readEntries)
                                databaseHandler.updateEntryUnreadByUrl(readEntry.getUrl(), false, false);

                        // get bookmarked entries
                        List<Entry> bookmarkedEntries = getReadAndBookmarkedEntriesUrls(databaseHandler, true);
                        if (bookmarkedEntries != null)
                            for (Entry bookmarkedEntry : bookmarkedEntries) {
                                databaseHandler.updateEntryBookmarkByUrl(bookmarkedEntry.getUrl(), true);
                            }
                    } catch (Exception e) {
                        Timber.e("updateReadAndBookmarkedEntries(0) error= %s", e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.e("updateReadAndBookmarkedEntries() error= %s", e.getMessage());
        }

    }

    /**
     * Returns an empty list when no row matches and null when the query throws. Each Entry carries
     * only id and url, and the cursor is closed in both cases.
     */
    private static synchronized List<Entry> getReadAndBookmarkedEntriesUrls(DatabaseHelper databaseHandler, boolean isBookmarked) {
        List<Entry> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            // isBookmarked chooses between bookmarked rows and rows already marked read.
            String selectQuery = isBookmarked ? "bookmark = 1" : "unread = 0";
            cursor = databaseHandler.getDatabase().query("entries", new String[]{"_id", "url"}, selectQuery, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Entry entry = new Entry();
                    entry.setId(cursor.getInt(0));
                    entry.setUrl(cursor.getString(1));
                    entries.add(entry);
                } while (cursor.moveToNext());
            }
            return entries;
        } catch (Exception e) {
            Timber.e("getReadAndBookmarkedEntriesUrls() error= %s", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

}

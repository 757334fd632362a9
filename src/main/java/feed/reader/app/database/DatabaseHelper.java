package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import feed.reader.app.models.Category;
import feed.reader.app.models.Entry;
import feed.reader.app.models.Feed;
import feed.reader.app.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The app's SQLite database: categories, their feeds and the feeds' entries.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "feeds.db";
    /**
     * Raising this runs onUpgrade on existing databases, and onUpgrade changes no table.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * One helper for the whole app, on the application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context, so the static helper holds no activity.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                + "isExpanded INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 1)");
        // No feed column may be named like an unqualified entries column (content, unread,
        // bookmark, recent_read): the list queries join the two tables.
        db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, "
                + "title TEXT, url TEXT, site_url TEXT, show_thumbnails INTEGER DEFAULT 1, "
                + "auto_update INTEGER DEFAULT 1)");
        // An entry keeps its own _cat_id. unread defaults to 1 and bookmark to 0, as a new Entry
        // does.
        db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER, "
                + "_cat_id INTEGER, title TEXT, author TEXT, date TEXT, date_millis INTEGER DEFAULT 0, "
                + "url TEXT, image_url TEXT, content TEXT, excerpt TEXT, unread INTEGER DEFAULT 1, "
                + "bookmark INTEGER DEFAULT 0, recent_read INTEGER DEFAULT 0)");
        // One row per url and feed; url first so the updates by url use it too.
        db.execSQL("CREATE UNIQUE INDEX entries_url_feed ON entries (url, feed_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper creates the database on the first call, running onCreate, and returns
        // the same open database after that.
        return getWritableDatabase();
    }

    /**
     * Returns null when no row has this id or the query fails. recent_read is not read.
     */
    public Entry getEntry(int entryId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query("entries", null, "_id = ?",
                    new String[]{String.valueOf(entryId)}, null, null, null);
            if (cursor.moveToFirst()) {
                Entry entry = new Entry(
                        cursor.getInt(cursor.getColumnIndexOrThrow("feed_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("_cat_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        cursor.getString(cursor.getColumnIndexOrThrow("author")),
                        cursor.getString(cursor.getColumnIndexOrThrow("date")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("date_millis")),
                        cursor.getString(cursor.getColumnIndexOrThrow("url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("content")),
                        cursor.getString(cursor.getColumnIndexOrThrow("excerpt")));
                entry.setId(entryId);
                // Flags are stored as 0 or 1; only 1 reads as true.
                entry.setUnread(cursor.getInt(cursor.getColumnIndexOrThrow("unread")) == 1);
                entry.setBookmark(cursor.getInt(cursor.getColumnIndexOrThrow("bookmark")) == 1);
                return entry;
            }
        } catch (Exception e) {
            Timber.e("getEntry() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public Category getCategory(long categoryId) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query("category", null, "_id = ?",
                    new String[]{String.valueOf(categoryId)}, null, null, null);
            List<Category> categories = readCategories(cursor);
            return categories.isEmpty() ? null : categories.get(0);
        } catch (Exception e) {
            Timber.e("getCategory() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The sql runs with no bind arguments and must select _id, title and auto_update. Returns null
     * on error and an empty list when no row matches.
     */
    public List<Category> getCategories(String sql) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            return readCategories(cursor);
        } catch (Exception e) {
            Timber.e("getCategories() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The caller closes the cursor. A missing column throws, and the callers catch it.
     */
    private static List<Category> readCategories(Cursor cursor) {
        List<Category> categories = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                categories.add(new Category(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("auto_update")) == 1));
            } while (cursor.moveToNext());
        }
        return categories;
    }

    public Feed getFeed(long feedId) {
        Cursor cursor = null;
        try {
            // The projection order fixes the indexes 0 and 1 below.
            cursor = getDatabase().query("feed", new String[]{"title", "auto_update"}, "_id = ?",
                    new String[]{String.valueOf(feedId)}, null, null, null);
            if (cursor.moveToFirst()) {
                return new Feed(cursor.getString(0), cursor.getInt(1) == 1);
            }
        } catch (Exception e) {
            Timber.e("getFeed() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A url already stored for this feed only gets its text fields refreshed, so a re-sync adds
     * no duplicate and keeps the row's unread and bookmark flags.
     */
    public synchronized void insertEntry(Context context, Entry entry) {
        try {
            // A null url is stored as "". "url = ?" never matches NULL, and the unique index lets
            // NULLs repeat, so every sync would add the entry again.
            String url = entry.getUrl() == null ? "" : entry.getUrl();
            ContentValues values = new ContentValues();
            values.put("_cat_id", entry.getCategoryId());
            values.put("title", entry.getTitle());
            values.put("author", entry.getAuthor());
            values.put("date", entry.getDate());
            values.put("date_millis", entry.getDateMillis());
            values.put("image_url", entry.getImageUrl());
            values.put("content", entry.getContent());
            values.put("excerpt", entry.getExcerpt());
            // unread and bookmark are not in values: an update keeps them and an insert takes the
            // table's defaults. Zero rows changed means the url is new for this feed.
            if (getDatabase().update("entries", values, "url = ? AND feed_id = ?",
                    new String[]{url, String.valueOf(entry.getFeedId())}) == 0) {
                values.put("feed_id", entry.getFeedId());
                values.put("url", url);
                // Any failure is logged and this entry is skipped.
                getDatabase().insertOrThrow("entries", null, values);
            }
        } catch (Exception e) {
            Timber.e("insertEntry() error= %s", e.getMessage());
        }
    }

    /**
     * Every row of the url changes: the same post may be stored for several feeds.
     */
    public int updateEntryUnreadByUrl(String url, boolean unread, boolean recentRead) {
        try {
            ContentValues values = new ContentValues();
            values.put("unread", unread ? 1 : 0);
            values.put("recent_read", recentRead ? 1 : 0);
            // Returns the number of rows changed, or 0 on error.
            return getDatabase().update("entries", values, "url = ?", new String[]{url});
        } catch (Exception e) {
            Timber.e("updateEntryUnreadByUrl() error= %s", e.getMessage());
        }
        return 0;
    }

    public int updateEntryBookmarkByUrl(String url, boolean bookmark) {
        try {
            ContentValues values = new ContentValues();
            values.put("bookmark", bookmark ? 1 : 0);
            return getDatabase().update("entries", values, "url = ?", new String[]{url});
        } catch (Exception e) {
            Timber.e("updateEntryBookmarkByUrl() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * Marks read the rows listed above the entry, in the list's sort order (EntryListFragment:
     * newest first "date_millis DESC, entries._id", oldest first "date_millis, entries._id DESC").
     */
    public int markAboveEntriesRead(Context context, int entryId, long id, boolean isCategory) {
        try {
            Entry entry = getEntry(entryId);
            if (entry == null) {
                return 0;
            }
            // listWhere's placeholders come first in the where string, so its args go in first.
            List<String> args = new ArrayList<>();
            String where = listWhere(id, isCategory, args);
            if (PrefUtils.isOldestFirst(context)) {
                where += " AND (date_millis < ? OR (date_millis = ? AND _id > ?))";
            } else {
                where += " AND (date_millis > ? OR (date_millis = ? AND _id < ?))";
            }
            // Example, newest first, entry with date_millis 500 and _id 7: rows with date_millis >
            // 500, or 500 and _id < 7, are the ones above it.
            String dateMillis = String.valueOf(entry.getDateMillis());
            args.add(dateMillis);
            args.add(dateMillis);
            args.add(String.valueOf(entryId));
            return markRead(where, args);
        } catch (Exception e) {
            Timber.e("markAboveEntriesRead() error= %s", e.getMessage());
        }
        return 0;
    }

    public int markEntriesRead(long id, boolean isCategory) {
        try {
            List<String> args = new ArrayList<>();
            return markRead(listWhere(id, isCategory, args), args);
        } catch (Exception e) {
            Timber.e("markEntriesRead() error= %s", e.getMessage());
        }
        return 0;
    }

    private int markRead(String where, List<String> args) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // unread = 1 makes the return value the number of rows that actually changed.
        return getDatabase().update("entries", values, where + " AND unread = 1",
                args.toArray(new String[0]));
    }

    public int getUnreadEntriesCount(long id, boolean isCategory) {
        try {
            List<String> args = new ArrayList<>();
            String where = listWhere(id, isCategory, args) + " AND unread = 1";
            // queryNumEntries returns a long; it is cast to int.
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), "entries", where,
                    args.toArray(new String[0]));
        } catch (Exception e) {
            Timber.e("getUnreadEntriesCount() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * Every unread row; the callers pass false.
     */
    public int getAllUnreadEntriesCount(boolean distinctUrls) {
        try {
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), "entries", "unread = 1");
        } catch (Exception e) {
            Timber.e("getAllUnreadEntriesCount() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * The rows of the list EntryListFragment shows for this id: category 1 all entries, category 2
     * the bookmarks, another category the entries of its feeds, otherwise one feed's.
     */
    private static String listWhere(long id, boolean isCategory, List<String> args) {
        if (isCategory && id == 1) {
            // "1" matches every row and takes no argument, so callers can always append " AND
            // ...".
            return "1";
        }
        if (isCategory && id == 2) {
            return "bookmark = 1";
        }
        args.add(String.valueOf(id));
        // Goes by the feed's current category_id, not the entries' _cat_id.
        return isCategory ? "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)" : "feed_id = ?";
    }
}

package feed.reader.app;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.MyDatabaseUtils;
import feed.reader.app.models.Category;
import feed.reader.app.utils.PrefUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class MyApplication extends Application {

    /**
     * Set in onCreate, which Android runs before the app's activities and services are created;
     * getInstance returns null before that.
     */
    private static MyApplication sInstance;
    // Loading a font from assets is slow, and each load keeps its own copy in memory.
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private OkHttpClient mOkHttpClient;

    public static MyApplication getInstance() {
        return sInstance;
    }

    /**
     * One client for the whole app, so its connection pool and threads are shared.
     */
    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Synchronized on the cache so two threads asking for the same path load it once. The key is
     * the path string as given, so two spellings of one file load it twice.
     */
    public static Typeface getOrCreateTypeface(Context context, String assetPath) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sTypefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // FetcherService reaches this client through getInstance for every feed request.
        mOkHttpClient = new OkHttpClient();

        // Seeds the categories and default feeds on the first start only.
        MyDatabaseUtils.initializeDatabase(this);

        // Counts this start for AppRater: MainActivity.onResume clears the flag once per start.
        PrefUtils.setIsPopupAppRater(this, true);

        // The refreshed flags are only ever set true, so each start clears them; otherwise sync on
        // startup and the categories' auto update would run on the first start only.
        resetRefreshedFlags();
    }

    private void resetRefreshedFlags() {
        List<Category> categories = DatabaseHelper.getInstance(this).getCategories("SELECT * FROM category");
        // getCategories returns null when its query fails.
        if (categories != null) {
            for (Category category : categories) {
                PrefUtils.setIsCategoryRefreshed(this, category.getId(), false);
            }
        }
        Cursor cursor = null;
        try {
            // A failed query is logged and the start goes on, with the feeds' flags left as they
            // were.
            cursor = DatabaseHelper.getInstance(this).getDatabase().query("feed", new String[]{"_id"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                PrefUtils.setIsFeedRefreshed(this, cursor.getLong(0), false);
            }
        } catch (Exception e) {
            Timber.e("resetRefreshedFlags() error= %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

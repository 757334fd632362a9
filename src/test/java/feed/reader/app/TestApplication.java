package feed.reader.app;

import feed.reader.app.database.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * The app as every test starts it (robolectric.properties): the app keeps one database helper, so
 * each test's new Application closes and drops the one an earlier test left.
 */
public class TestApplication extends MyApplication {

    public TestApplication() {
        try {
            // Reads the private static singleton by name, so renaming that field makes every test
            // fail here.
            Field helper = DatabaseHelper.class.getDeclaredField("sInstance");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((DatabaseHelper) helper.get(null)).close();
            }
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

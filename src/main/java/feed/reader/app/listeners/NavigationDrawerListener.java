package feed.reader.app.listeners;

/**
 * Passes both list position and row id, plus whether the id is a category id.
 */
public interface NavigationDrawerListener {
    void onDrawerItemClick(int position, long id, boolean isCategory);
}

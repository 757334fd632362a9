package feed.reader.app.listeners;

/**
 * Passes both list position and nav_id, plus whether the click came from the drawer.
 */
public interface NavigationDrawerListener {
    void onDrawerItemClick(int position, long nav_id, boolean fromDrawer);
}

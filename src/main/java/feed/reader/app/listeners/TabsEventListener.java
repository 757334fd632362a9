/*
 * Callback that receives the selected tab position and a fling flag.
 */
package feed.reader.app.listeners;

public interface TabsEventListener {
    void onTabSelected(int tabPosition, boolean fling);
}

package feed.reader.app.listeners;

/**
 * Reports the selected page position together with the number of pages.
 */
public interface EntryDetailPagerListener {
    void onPageSelected(int position, int count);
}

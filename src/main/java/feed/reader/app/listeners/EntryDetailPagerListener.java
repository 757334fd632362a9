package feed.reader.app.listeners;

/**
 * Reports the selected entry position together with a status id.
 */
public interface EntryDetailPagerListener {
    void onPageSelected(int entryPosition, int statusId);
}

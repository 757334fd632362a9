package feed.reader.app.listeners;

public interface EntryEventListener {
    void onEntryContextMenuCreated(int position);

    void onEntrySelected(int position);

    /**
     * This form also says whether the selection came from a fling.
     */
    void onEntrySelected(int position, boolean fling);
}

package feed.reader.app.listeners;

public interface EntryEventListener {
    void onEntryContextMenuCreated(int entryId);

    void onEntrySelected(int entryId);

    /**
     * This form also says whether the entry is only to be shown, without marking it read.
     */
    void onEntrySelected(int entryId, boolean displayOnly);
}

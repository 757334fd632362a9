package feed.reader.app.models;

/**
 * One row of the feed table, with the fields the screens read.
 */
public class Feed {

    private final String title;
    private final boolean autoUpdate;

    /**
     * Built from the title and auto_update columns only. auto_update 1 reads as true.
     */
    public Feed(String title, boolean autoUpdate) {
        this.title = title;
        this.autoUpdate = autoUpdate;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }
}

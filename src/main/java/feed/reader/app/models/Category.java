package feed.reader.app.models;

/**
 * One row of the category table. Ids 1 and 2 are the fixed "All items" and "Bookmarks".
 */
public class Category {

    private final int id;
    private final String title;
    private final boolean autoUpdate;

    /**
     * autoUpdate is the auto_update column, where 1 reads as true.
     */
    public Category(int id, String title, boolean autoUpdate) {
        this.id = id;
        this.title = title;
        this.autoUpdate = autoUpdate;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }
}

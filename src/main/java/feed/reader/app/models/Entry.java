/*
 * A mutable holder for one entry's fields. The ten-argument constructor takes what a parser reads
 * from a feed item and leaves id at 0, unread true and bookmark false until the setters change
 * them. The no-argument constructor leaves every field at its default. Only some fields have
 * setters, so feedId, categoryId, author, content and excerpt can be set only through the
 * constructor.
 */
package feed.reader.app.models;

/**
 * One row of the entries table.
 */
public class Entry {

    /**
     * 0 until setId is called, so an entry built with the ten-argument constructor has no row id
     * yet.
     */
    private int id;
    private int feedId;
    private int categoryId;
    private String title;
    private String author;
    private String date;
    /**
     * 0 means no millisecond time is known; EntryDetailFragment then formats the date string
     * instead.
     */
    private long dateMillis;
    private String url;
    private String imageUrl;
    private String content;
    private String excerpt;
    // New entries start unread and not bookmarked, as the table's defaults do.
    private boolean unread = true;
    private boolean bookmark;

    /**
     * Without setters for them, feedId, categoryId, author, content and excerpt stay 0 or null on
     * an entry built this way.
     */
    public Entry() {
    }

    /**
     * It does not take id, unread or bookmark, so those keep their initial values.
     */
    public Entry(int feedId, int categoryId, String title, String author, String date,
                 long dateMillis, String url, String imageUrl, String content, String excerpt) {
        this.feedId = feedId;
        this.categoryId = categoryId;
        this.title = title;
        this.author = author;
        this.date = date;
        this.dateMillis = dateMillis;
        this.url = url;
        this.imageUrl = imageUrl;
        this.content = content;
        this.excerpt = excerpt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFeedId() {
        return feedId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContent() {
        return content;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }
}

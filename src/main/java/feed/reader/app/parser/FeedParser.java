/*
 * Turns downloaded feed bodies into Entry rows in the local database. parseJson and parseXml are
 * the entry points: each reads the InputStream into text, picks a layout, and walks every item in
 * it. JSON uses either a "posts" (WordPress-style) or an "items"/"labels" layout; XML uses RSS
 * channel items, Atom feed entries, RDF items or feed items. For each item the code pulls title,
 * date, author, link and HTML body, cleans the body with FeedParserHelper.parseDocHTML, maps label
 * names to a stored category id, picks an image, and inserts an Entry with a plain-text excerpt.
 * Errors are logged or swallowed, so nothing is returned to the caller and a bad item skips only
 * itself.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.text.TextUtils;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Category;
import feed.reader.app.models.Entry;
import feed.reader.app.utils.MyDateUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import timber.log.Timber;

/**
 * Keeps no per-feed state; everything an item needs is passed through method parameters, and
 * results go straight to DatabaseHelper.
 */
public class FeedParser {

    /**
     * Cap on how much raw HTML is handed to Jsoup when building an excerpt, so long bodies are not
     * parsed in full just to take their opening text.
     */
    private static final int EXCERPT_MAX_QUERY_LENGTH = 2048;
    /**
     * Visible excerpt length in characters, before the ellipsis that extractExcerpt appends.
     */
    private static final int EXCERPT_MAX_LENGTH = 156;


    /**
     * Reads the whole stream into a String, then dispatches on the JSON layout. When reEncodeJson
     * is true the given charset is ignored and the bytes are read as UTF-8. A null stream returns
     * at once; any read or JSON error is logged with the feed URL and ends the call without
     * inserting anything.
     */
    public void parseJson(Context context, int feedId, String feedUrl, InputStream inputStream,
                          String charset, boolean reEncodeJson) {
        if (inputStream == null) {
            return;
        }

        String jsonIn;
        try {

            if (reEncodeJson) {
                jsonIn = IOUtils.toString(inputStream, "UTF-8");

            } else {
                jsonIn = IOUtils.toString(inputStream, charset);
            }

            // A document with a "posts" array is parsed with the WordPress layout, any other
            // with the "items" / "labels" layout.
            JSONObject jsonObject = new JSONObject(jsonIn);
            if (jsonObject.optJSONArray("posts") != null) {
                parseWordPressJsonObject(context, jsonObject, feedId, feedUrl);
            } else {
                parseGoogleJsonObject(context, jsonObject, feedId, feedUrl);
            }

        } catch (Exception e) {
            // Catches failures from reading the stream and from building the top-level JSONObject;
            // per-item errors are handled inside the two layout parsers.
            Timber.e("parseJson() error= %s feedUrl= %s", e.getMessage(), feedUrl);
        }
    }

    /**
     * Parses the "items" layout, where each item carries title, updated/published,
     * author.displayName, url, content and a "labels" string array. A missing "items" array throws
     * into the outer catch, so the call inserts nothing.
     */
    private void parseGoogleJsonObject(Context context, JSONObject googleBlogItems,
                                       int feedId, String feedUrl) {
        try {
            JSONArray itemsArray = googleBlogItems.getJSONArray("items");

            for (int i = 0; i < itemsArray.length(); i++) {

                try {
                    JSONObject itemObject = itemsArray.getJSONObject(i);

                    // Title
                    String title = "";
                    if (!itemObject.isNull("title")) {
                        title = itemObject.getString("title");
                    }

                    // Date
                    String date = "";
                    // "updated" is preferred; "published" is used only when "updated" is absent,
                    // null or empty.
                    if (!itemObject.isNull("updated")) {
                        date = itemObject.getString("updated");
                    }
                    if (TextUtils.isEmpty(date) && !itemObject.isNull("published")) {
                        date = itemObject.getString("published");
                    }

                    // Millis
                    long timestamp = 0;
                    // An item without any date keeps timestamp 0 and an empty date string rather
                    // than being skipped.
                    if (!TextUtils.isEmpty(date)) {
                        timestamp = MyDateUtils.parseTimestampToMillis(date);
                    }

                    // Author
                    String author = "";
                    if (!itemObject.isNull("author")) {
                        JSONObject authorObj = itemObject.getJSONObject("author");
                        if (!authorObj.isNull("displayName")) {
                            author = authorObj.getString("displayName");
                        }
                    }

                    // Link
                    String link = "";
                    if (!itemObject.isNull("url")) {
                        link = itemObject.getString("url");
                    }

                    // Text
                    String text = "";
                    if (!itemObject.isNull("content")) {
                        text = itemObject.getString("content");
                    }

                    // doc content
                    Document doc = Jsoup.parse(text, "", Parser.htmlParser());
                    Element rootElement = doc.body();
                    Element element = FeedParserHelper.parseDocHTML(rootElement);
                    String content = element.html();

                    // Starts at feedId and is replaced only when a label matches a stored category
                    // title ignoring case. The inner break stops at the first matching category,
                    // but the outer loop continues, so the last matching label wins. For example,
                    // labels ["News","Tech"] with both stored give Tech's id.
                    int categoryId = feedId;
                    if (!itemObject.isNull("labels")) {
                        JSONArray categoryArray = itemObject.getJSONArray("labels");
                        for (int y = 0; y < categoryArray.length(); y++) {
                            String category = categoryArray.getString(y);

                            // The category table is re-read for every label, so categories added
                            // during the same run are matched too.
                            List<Category> categories = DatabaseHelper.getInstance(context)
                                    .getCategories("SELECT * FROM category");
                            if (categories != null && !categories.isEmpty()) {
                                for (Category cat : categories) {

                                    if (category.equalsIgnoreCase(cat.getTitle())) {
                                        categoryId = cat.getId();
                                        break;
                                    }

                                }
                            }

                        }
                    }

                    // Image
                    Elements imgSources = element.select("img");
                    // The image is taken from the cleaned content's img tags; the item link is
                    // passed along with them.
                    String image =
                            FeedParserHelper.imageParser(imgSources, link);

                    // An item is stored only if it has a title or non-empty cleaned content; an
                    // item with neither is dropped without logging.
                    if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                        Entry entry = new Entry(
                                feedId,
                                categoryId,
                                title,
                                author, date, timestamp, link, image, content,
                                extractExcerpt(content));
                        insertEntryIntoDatabase(context, entry);
                    }

                } catch (Exception ignored) {

                }
            }

        } catch (Exception e) { /* Do nothing */ }
    }

    /**
     * Parses the "posts" layout with an integer id, title, date/modified, author.name, url,
     * content, category objects with "title", and image sources in "image" or "attachments".
     * Unlike the other layout, "date" is preferred over "modified" here.
     */
    private void parseWordPressJsonObject(Context context, JSONObject wordPressItems,
                                          int feedId, String feedUrl) {
        try {
            JSONArray itemsArray = wordPressItems.getJSONArray("posts");

            for (int i = 0; i < itemsArray.length(); i++) {

                try {
                    JSONObject itemObject = itemsArray.getJSONObject(i);

                    // Post Id
                    String postId = "";
                    if (!itemObject.isNull("id")) {
                        // getInt means a non-numeric id throws and skips the whole post through
                        // the per-item catch.
                        postId = String.valueOf(itemObject.getInt("id"));
                    }

                    // Title
                    String title = "";
                    if (!itemObject.isNull("title")) {
                        title = itemObject.getString("title");
                    }

                    // Date
                    String date = "";
                    if (!itemObject.isNull("date")) {
                        date = itemObject.getString("date");
                    }
                    if (TextUtils.isEmpty(date) && !itemObject.isNull("modified")) {
                        date = itemObject.getString("modified");
                    }

                    // Millis
                    long timestamp = 0;
                    if (!TextUtils.isEmpty(date)) {
                        timestamp = MyDateUtils.parseTimestampToMillis(date);
                    }

                    // Author
                    String author = "";
                    if (!itemObject.isNull("author")) {
                        JSONObject authorObj = itemObject.getJSONObject("author");
                        if (!authorObj.isNull("name")) {
                            author = authorObj.getString("name");
                        }
                    }

                    // Link
                    String link = "";
                    if (!itemObject.isNull("url")) {
                        link = itemObject.getString("url");
                    }

                    // With no "url", the link is built from the post id using a fixed query-string
                    // template. If the id was missing too, the template is filled with an empty
                    // string.
                    if (TextUtils.isEmpty(link)) {
                        link = String.format("https://music-site.example/?p=%s", postId);
                    }

                    // Text
                    String text = "";
                    if (!itemObject.isNull("content")) {
                        text = itemObject.getString("content");
                    }

                    // doc content
                    Document doc = Jsoup.parse(text, "", Parser.htmlParser());
                    Element rootElement = doc.body();
                    Element element = FeedParserHelper.parseDocHTML(rootElement);
                    String content = element.html();

                    // Same last-match-wins rule as the other layout, but each category is an
                    // object and entries without a "title" are ignored.
                    int categoryId = feedId;
                    if (!itemObject.isNull("categories")) {
                        JSONArray categoryArray = itemObject.getJSONArray("categories");

                        for (int y = 0; y < categoryArray.length(); y++) {
                            JSONObject catObj = categoryArray.getJSONObject(y);

                            if (!catObj.isNull("title")) {
                                String catTitle =  catObj.getString("title");

                                List<Category> categories = DatabaseHelper.getInstance(context)
                                        .getCategories("SELECT * FROM category");
                                if (categories != null && !categories.isEmpty()) {
                                    for (Category cat : categories) {

                                        if (catTitle.equalsIgnoreCase(cat.getTitle())) {
                                            categoryId = cat.getId();
                                            break;
                                        }


                                    }
                                }

                            }

                        }
                    }

                    // Image
                    String image = "";
                    // Image priority is: first string in "image", then the first attachment's
                    // "url", then the first usable img in the content.
                    if (!itemObject.isNull("image")) {
                        JSONArray imgSources = itemObject.getJSONArray("image");
                        if (imgSources.length() > 0) {
                            image = imgSources.getString(0);
                        }
                    }

                    if (TextUtils.isEmpty(image)) {
                        try {
                            // A missing or empty "attachments" array, or a first attachment
                            // without "url", throws and leaves image empty for the next fallback.
                            JSONArray attachArr = itemObject.getJSONArray("attachments");
                            image = attachArr.getJSONObject(0).getString("url");

                        } catch (Exception ignored) {

                        }
                    }

                    Elements imgSources = element.select("img");
                    // When the JSON gave an image, the content is checked for an img whose src
                    // contains that URL. If there is none, or no img at all, an image tag is
                    // prepended so the picture also appears in the body.
                    if (TextUtils.isEmpty(image)) {
                        image = FeedParserHelper.imageParser(imgSources, link);

                    } else {

                        Elements imgSourcesC = element.select("img[src*=" + image + "]");
                        if (imgSources.isEmpty() || imgSourcesC.isEmpty()) {
                            content = FeedParserHelper.imageTag(image) + content;
                        }

                    }

                    if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                        Entry entry = new Entry(feedId, categoryId, title, author, date,
                                timestamp, link, image, content, extractExcerpt(content));
                        insertEntryIntoDatabase(context, entry);
                    }

                } catch (Exception ignored) {

                }
            }

        } catch (Exception e) { /* Do nothing */ }
    }

    /**
     * Builds a Jsoup XML document from the stream and hands it to parseDocXmlElements. With
     * reEncodeXmlText the bytes are decoded by reEncodeInputStream, which honours an XML encoding
     * declaration or falls back to detection. Otherwise Jsoup decodes them with the given charset.
     * Errors are logged with the feed URL.
     */
    public void parseXml(Context context, int feedId, String feedUrl, InputStream inputStream,
                         String charset, boolean reEncodeXmlText) {
        if (inputStream == null) {
            return;
        }

        Document doc;

        try {

            if (reEncodeXmlText) {
                String converted = reEncodeInputStream(inputStream, feedUrl);
                if (TextUtils.isEmpty(converted)) {
                    converted = IOUtils.toString(inputStream, "UTF-8");
                }

                doc = Jsoup.parse(converted, "", Parser.xmlParser());

            } else {
                doc = Jsoup.parse(inputStream, charset, "", Parser.xmlParser());
            }

            parseDocXmlElements(context, doc, feedId, feedUrl);

        } catch (Exception e) {
            Timber.e("parseXml() error= %s feedUrl= %s", e.getMessage(), feedUrl);
        }
    }

    /**
     * Chooses the item list by trying, in order, channel>item, feed>entry, rdf:rdf>item and
     * feed>item. The flag passed on as isRss is false only for Atom feed/entry and true for the
     * other three layouts. When none match, a warning is logged and nothing is inserted.
     */
    private void parseDocXmlElements(Context context, Document doc, int feedId, String feedUrl) {
        try {
            boolean itemsTag;

            Elements items = doc.select("channel").select("item");
            if (items.isEmpty()) {
                items = doc.select("feed").select("entry");

                if (!items.isEmpty()) {
                    itemsTag = false;
                } else {
                    // "rdf|rdf" is Jsoup's namespace syntax for the rdf:RDF root element of RSS
                    // 1.0 documents.
                    items = doc.select("rdf|rdf").select("item");

                    if (items.isEmpty()){
                        items = doc.select("feed").select("item");
                    }

                    itemsTag = true;
                }

            } else {
                itemsTag = true;
            }

            if (!items.isEmpty()) {
                parseXmlItems(context, feedId, items, itemsTag);
            } else {
                Timber.w("parseDocXmlElements() error= %s feedUrl= %s",
                        "channelItems, feedEntries, rdfItems & feedItems not found.", feedUrl);
            }

        } catch (Exception e) { /* Do nothing */ }
    }

    /**
     * Handles each item on its own; isRss selects RSS or Atom tag names for author, link and
     * content. Title and date are looked up the same way for both.
     */
    private void parseXmlItems(Context context, int feedId, Elements items, boolean isRss) {
        for (Element item : items) {

            try {
                // Title
                String title = getText(feedId, item, "title");

                // Date
                String date = getXmlDate(feedId, item);

                // Millis
                long timestamp = 0;
                if (!TextUtils.isEmpty(date)) {
                    timestamp = MyDateUtils.parseTimestampToMillis(date);
                }

                // Author
                String author = getXmlAuthor(feedId, item, isRss);

                // Link
                String link = getXmlLink(feedId, item, isRss);

                // Content
                String text = getXmlContent(feedId, item, isRss);

                // doc content
                Document doc = Jsoup.parse(text, "", Parser.htmlParser());
                Element rootElement = doc.body();
                Element element = FeedParserHelper.parseDocHTML(rootElement);
                String content = element.html();

                int categoryId = feedId;
                // Only Atom-style category elements with a "term" attribute are matched here; RSS
                // category text is not used. Terms are matched with the same last-match-wins rule
                // as the JSON parsers.
                Elements catTerm = item.select("category[term]");

                for (Element categoryTerm : catTerm) {
                    // The parent check skips category elements nested deeper than the item level,
                    // for example inside an embedded source element.
                    if (categoryTerm != null && categoryTerm.parent().tagName().equals(item.tagName())) {
                        List<Category> categories = DatabaseHelper.getInstance(context)
                                .getCategories("SELECT * FROM category");
                        if (categories != null && !categories.isEmpty()) {

                            for (Category cat : categories) {

                                if (categoryTerm.attr("term").equalsIgnoreCase(cat.getTitle())) {
                                    categoryId = cat.getId();
                                    break;
                                }
                            }
                        }
                    }

                }

                // Image
                Elements imgSources = element.select("img");
                String image =
                        FeedParserHelper.imageParser(imgSources, link);

                // When the content has no usable img, an image is looked up in the item's own XML
                // (by FeedParserHelper) and, if found, prepended as a tag. This way the stored
                // content and the image field agree.
                if (TextUtils.isEmpty(image)) {
                    try {
                        image = FeedParserHelper.getImageFromRssAtomXml(item, link);
                        if (!TextUtils.isEmpty(image)) {
                            content = FeedParserHelper.imageTag(image) + content;
                        }

                    } catch (Exception ignored) {

                    }
                }

                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                    Entry entry =
                            new Entry(feedId, categoryId, title, author, date,
                                    timestamp, link, image, content,
                                    extractExcerpt(content));
                    insertEntryIntoDatabase(context, entry);
                }

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the first non-empty date text in a fixed priority list covering RSS pubDate, Dublin
     * Core, Atom and other namespaced or plain date tags. It returns an empty string when none is
     * present, which leaves the timestamp at 0.
     */
    private String getXmlDate(int feedId, Element item) {
        String date = getText(feedId, item, "pubDate");

        // Fallback date tags of other feed formats
        if (TextUtils.isEmpty(date)) {
            date = getText(feedId, item, "dc|date");
            if (TextUtils.isEmpty(date)) {
                date = getText(feedId, item, "updated");
                if (TextUtils.isEmpty(date)) {
                    date = getText(feedId, item, "published");
                    if (TextUtils.isEmpty(date)) {
                        date = getText(feedId, item, "atom|updated");
                        if (TextUtils.isEmpty(date)) {
                            date = getText(feedId, item, "atom|published");
                            if (TextUtils.isEmpty(date)) {
                                date = getText(feedId, item, "a10|updated");
                                if (TextUtils.isEmpty(date)) {
                                    date = getText(feedId, item, "date");
                                    if (TextUtils.isEmpty(date)) {
                                        date = getText(feedId, item, "publishedDate");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return date;
    }

    /**
     * RSS items use dc:creator and Atom entries use the name inside author. Either way, an empty
     * result falls back to the whole text of a direct author element. For Atom that text can
     * include everything inside author, such as name and email together.
     */
    private String getXmlAuthor(int feedId, Element item, boolean isRss) {
        String author = "";

        // Author RSS
        if (isRss) {
            author = getText(feedId, item, "dc|creator");
            // Author Atom
        } else {
            // getElementsByTag searches all descendants, so this author is not limited to direct
            // children of the entry.
            Element feedAuthor = item.getElementsByTag("author").first();
            if (feedAuthor != null) {
                Element feedAuthorName = feedAuthor.getElementsByTag("name").first();
                if (feedAuthorName != null) {
                    author = feedAuthorName.text();
                }
            }
        }

        if (TextUtils.isEmpty(author)) {
            author = getText(feedId, item, "author");
        }

        return author;
    }

    /**
     * RSS takes the link element's text. Atom prefers link[rel=alternate], then
     * link[type=text/html], then any link with href, and uses the first one whose parent is at
     * item level. If still empty, feedburner:origLink is tried, then guid or id, but only when it
     * looks like an http(s) URL.
     */
    private String getXmlLink(int feedId, Element item, boolean isRss) {
        String link = "";

        if (isRss) {
            link = getText(feedId, item, "link");

        } else {
            Elements atomLink = item.select("link[rel=alternate]");
            if (atomLink.isEmpty()) {
                atomLink = item.select("link[type=text/html]");
                if (atomLink.isEmpty()) {
                    atomLink = item.select("link[href]");
                }
            }

            if (!atomLink.isEmpty()) {
                for (Element feedLink : atomLink) {
                    if (feedLink != null && feedLink.parent().tagName().equals(item.tagName())) {
                        link = feedLink.attr("href");
                        break;
                    }
                }
            }
        }

        // Feedburner/Feedproxy
        if (TextUtils.isEmpty(link)) {
            link = getText(feedId, item, "feedburner|origLink");

            if (TextUtils.isEmpty(link)) {
                try {
                    String guid = getText(feedId, item, "guid");
                    if (TextUtils.isEmpty(guid)) {
                        guid = getText(feedId, item, "id");
                    }

                    // matches() must consume the whole string, so a guid with spaces or a non-http
                    // scheme such as a tag: URI is not used as the link.
                    if (guid.matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
                        link = guid;
                    }
                } catch (Exception e) { /* Do nothing. */ }
            }
        }

        return link;
    }

    /**
     * Prefers a "fulltext" element, then content:encoded (RSS) or content (Atom), then description
     * (RSS) or summary (Atom). Podcast markup from FeedParserHelper is always appended, even when
     * no body text was found.
     */
    private String getXmlContent(int feedId, Element item, boolean isRss) {
        String content = getText(feedId, item, "fulltext");

        if (TextUtils.isEmpty(content)) {
            content = getText(feedId, item, isRss ? "content|encoded" : "content");
            if (TextUtils.isEmpty(content)) {
                content = getText(feedId, item, isRss ? "description" : "summary");
            }
        }

        return content + FeedParserHelper.getPodCasts(item);
    }


    /**
     * Create a brief excerpt from a given body of text. Text will be stripped of any HTML.
     *
     * @param query Body of text from which to create excerpt.
     */
    private String extractExcerpt(String query) {
        // Truncation happens twice. The raw HTML is cut to 2048 characters before parsing, which
        // can split a tag; Jsoup tolerates the broken markup. The extracted text is then cut to
        // 156 characters. For example, text of 300 characters becomes its first 156 characters
        // plus an ellipsis, 157 in all. Null or empty input gives an empty excerpt.
        String excerpt = "";

        if (!TextUtils.isEmpty(query)) {
            try {
                String safeHtml = query.length() > EXCERPT_MAX_QUERY_LENGTH ?
                        query.substring(0, EXCERPT_MAX_QUERY_LENGTH) : query;
                Document document = Jsoup.parse(safeHtml, "", Parser.htmlParser());
                excerpt = document.text();

            } catch (Exception e) {
                return excerpt;
            }

            try {
                if (excerpt.length() > EXCERPT_MAX_LENGTH) {
                    return excerpt.substring(0, EXCERPT_MAX_LENGTH) + "\u2026";
                }

            } catch (Exception e) {
            }
        }

        return excerpt;
    }

    /**
     * Returns the text of the first element matching the selector whose parent has the item's tag
     * name, and an empty string otherwise. Selector errors, such as an unknown namespace form,
     * also return an empty string. Most field lookups in the XML path go through here, so it fixes
     * the "direct child" rule for all of them.
     */
    private String getText(int feedId, Element item, String rssCategory) {
        try {
            Elements elements = item.select(rssCategory);

            if (!elements.isEmpty()) {
                for (Element element : elements) {
                    if (element != null && element.parent().tagName().equals(item.tagName())) {
                        return element.text();
                    }
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Each Entry is inserted as soon as it is built, so the items of one feed are written one by
     * one rather than in a batch.
     */
    private void insertEntryIntoDatabase(Context context, Entry entry) {
        if (entry != null) {
            DatabaseHelper.getInstance(context).insertEntry(context, entry);
        }
    }

    /**
     * Buffers the entire stream, then searches the text for an XML declaration's encoding
     * attribute in double or single quotes. For example, encoding="ISO-8859-1" starts at indexS,
     * and the value begins 10 characters later, where the quote ends. A found charset is used to
     * decode the buffered bytes. Without one, decoding goes to ICU detection.
     */
    private String reEncodeInputStream(InputStream inputStream, String feedUrl) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            String charset = null;

            byte[] buf = new byte[4096];
            int n;
            while ((n = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, n);
            }

            // This decode uses the platform default charset and serves only to locate the encoding
            // declaration; the final text is decoded again from the raw bytes.
            String utf8 = outputStream.toString();
            int indexS = -1;
            if (!TextUtils.isEmpty(utf8)) {
                indexS = utf8.indexOf("encoding=\"");
            }

            if (indexS > -1) {
                int indexE = utf8.indexOf('"', indexS + 11);
                charset = utf8.substring(indexS + 10, indexE);
            } else {
                if (!TextUtils.isEmpty(utf8)) {
                    indexS = utf8.indexOf("encoding='");
                }

                if (indexS > -1) {
                    int indexE = utf8.indexOf("'", indexS + 11);
                    charset = utf8.substring(indexS + 10, indexE);
                }
            }

            if (!TextUtils.isEmpty(charset)) {
                String text = new String(outputStream.toByteArray(), charset);
                Reader reader = new StringReader(text);
                return IOUtils.toString(reader);

            } else {
                return detectEncoding(outputStream, feedUrl);
            }

        } catch (Exception e) {
            Timber.e("reEncodeInputStream() error= %s feedUrl= %s", e.getMessage(), feedUrl);

        }

        // This is reached only after an exception, such as a declared charset the platform does
        // not support. The bytes already read are then decoded as if no charset was declared.
        return detectEncoding(outputStream, feedUrl);
    }

    /**
     * Uses ICU's CharsetDetector on the buffered bytes and trusts its best guess only at
     * confidence 85 or higher on its 0 to 100 scale. Otherwise, or when detection or decoding
     * fails, the bytes are decoded as UTF-8.
     */
    private String detectEncoding(ByteArrayOutputStream outputStream, String feedUrl) throws Exception {
        try {
            CharsetDetector detector = new CharsetDetector();
            detector.setText(outputStream.toByteArray());

            CharsetMatch match = detector.detect();
            if (match != null) {
                if (match.getConfidence() >= 85) {
                    String charset = match.getName().trim();

                    String text = new String(outputStream.toByteArray(), charset);
                    Reader reader = new StringReader(text);

                    return IOUtils.toString(reader);
                }
            }

        } catch (Exception e) {
            Timber.e("detectEncoding() error= %s feedUrl= %s", e.getMessage(), feedUrl);
        }

        // The UTF-8 fallback also covers a detected charset name the platform cannot decode, since
        // that error is caught above.
        String text = new String(outputStream.toByteArray(), "UTF-8");
        Reader reader = new StringReader(text);

        return IOUtils.toString(reader);
    }

}

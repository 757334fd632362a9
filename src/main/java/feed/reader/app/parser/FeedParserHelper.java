package feed.reader.app.parser;

import android.text.TextUtils;

import java.net.URL;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Static helpers of FeedParser for an entry's content, image and podcast markup.
 */
public class FeedParserHelper {

    private FeedParserHelper() {
    }

    /**
     * The content to keep: scripts and styles would run or show as text in the detail WebView,
     * and 1x1 tracking pixels would be taken for the entry's image.
     */
    public static Element parseDocHTML(Element body) {
        // Removes the nodes from the given element itself and returns that same element.
        body.select("script, style, noscript").remove();
        // Only images with width and height attributes of exactly 1 go; a pixel sized by CSS
        // stays.
        body.select("img[width=1][height=1]").remove();
        return body;
    }

    /**
     * The first image with a src, a relative src resolved against the entry's link; "" if none.
     */
    public static String imageParser(Elements imgs, String link) {
        for (Element img : imgs) {
            // Trimmed so a src of only white space is skipped.
            String src = img.attr("src").trim();
            if (!TextUtils.isEmpty(src)) {
                return resolve(src, link);
            }
        }
        return "";
    }

    public static String imageTag(String url) {
        // outerHtml escapes the url as an attribute value.
        return new Element("img").attr("src", url).outerHtml();
    }

    /**
     * An image given beside the content: media:content, media:thumbnail, then an image enclosure.
     */
    public static String getImageFromRssAtomXml(Element item, String link) {
        // "media|content" is jsoup's syntax for the namespaced media:content tag.
        for (Element media : item.select("media|content[url]")) {
            String medium = media.attr("medium");
            String type = media.attr("type");
            // A media:content with neither medium nor type is taken as an image; one typed as
            // video is skipped.
            if ("image".equals(medium) || type.startsWith("image/") || (medium.isEmpty() && type.isEmpty())) {
                return resolve(media.attr("url"), link);
            }
        }
        Element thumbnail = item.select("media|thumbnail[url]").first();
        if (thumbnail != null) {
            return resolve(thumbnail.attr("url"), link);
        }
        Element enclosure = item.select("enclosure[url][type^=image]").first();
        if (enclosure != null) {
            return resolve(enclosure.attr("url"), link);
        }
        return "";
    }

    /**
     * An audio player per audio enclosure (RSS enclosure, Atom link rel="enclosure"); "" if none.
     */
    public static String getPodCasts(Element item) {
        StringBuilder podcasts = new StringBuilder();
        for (Element enclosure : item.select("enclosure[url][type^=audio], link[rel=enclosure][href][type^=audio]")) {
            // RSS enclosures carry url, Atom enclosure links carry href.
            String url = enclosure.hasAttr("url") ? enclosure.attr("url") : enclosure.attr("href");
            // Unlike images, the url is used as given, not resolved against the entry's link.
            podcasts.append(new Element("audio").attr("controls", "controls").attr("src", url).outerHtml());
        }
        return podcasts.toString();
    }

    private static String resolve(String src, String link) {
        try {
            // An absolute src comes back unchanged; a relative one is resolved against link.
            return new URL(new URL(link), src).toString();
        } catch (Exception e) {
            // No usable link: keep the src as given.
            return src;
        }
    }
}

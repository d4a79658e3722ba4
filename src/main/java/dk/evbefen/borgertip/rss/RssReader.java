package dk.evbefen.borgertip.rss;

import android.util.Xml;

import dk.evbefen.borgertip.GlobalState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches an RSS 2.0 feed and reads its items. The constructor does the network call, so it must
 * run off the main thread.
 */
public class RssReader {

    private static final String FEATURE_RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed";
    private static final Pattern IMG_SRC = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ArrayList<RssItem> mItems;

    /**
     * Fetches and parses the feed.
     *
     * @param url the feed's address
     * @throws IOException            when the feed can't be fetched
     * @throws XmlPullParserException when the feed is not readable XML
     */
    public RssReader(String url) throws IOException, XmlPullParserException {
        Request request = new Request.Builder().url(url).build();
        Response response = getClient().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Feed " + url + " answered " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Feed " + url + " is empty");
            }
            mItems = parse(body.byteStream());
        } finally {
            response.close();
        }
    }

    /**
     * @return the feed's items in the feed's order
     */
    public List<RssItem> getItems() {
        return mItems;
    }

    private static OkHttpClient getClient() {
        GlobalState app = GlobalState.getInstance();
        return app != null ? app.buildOkHttpClient() : new OkHttpClient();
    }

    private static ArrayList<RssItem> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        try {
            // feeds often hold HTML entities such as &nbsp; outside CDATA
            parser.setFeature(FEATURE_RELAXED, true);
        } catch (XmlPullParserException e) {
            // not supported by this parser: read strictly
        }
        // the encoding comes from the XML declaration (UTF-8 if none)
        parser.setInput(in, null);

        ArrayList<RssItem> items = new ArrayList<>();
        ItemParts item = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new ItemParts();
                } else if (item != null) {
                    readItemElement(parser, name, item);
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                items.add(item.toRssItem());
                item = null;
            }
            event = parser.next();
        }
        return items;
    }

    /**
     * Reads one element inside an item. Text elements are read up to their end tag.
     */
    private static void readItemElement(XmlPullParser parser, String name, ItemParts item) throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
                item.title = readText(parser);
                break;
            case "link":
                item.link = readText(parser);
                break;
            case "description":
                item.description = readText(parser);
                break;
            case "content:encoded":
                item.content = readText(parser);
                break;
            case "guid":
                boolean permaLink = !"false".equalsIgnoreCase(parser.getAttributeValue(null, "isPermaLink"));
                String guid = readText(parser);
                if (permaLink && guid.startsWith("http")) {
                    item.guidLink = guid;
                }
                break;
            case "enclosure":
                if (item.image == null && isImage(parser.getAttributeValue(null, "type"), null)) {
                    item.image = emptyToNull(parser.getAttributeValue(null, "url"));
                }
                break;
            case "media:content":
                if (item.image == null && isImage(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "medium"))) {
                    item.image = emptyToNull(parser.getAttributeValue(null, "url"));
                }
                break;
            case "media:thumbnail":
                if (item.thumbnail == null) {
                    item.thumbnail = emptyToNull(parser.getAttributeValue(null, "url"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return true unless the MIME type or the media kind names something other than an image
     */
    private static boolean isImage(String type, String medium) {
        if (type != null && !type.isEmpty() && !type.toLowerCase(Locale.ROOT).startsWith("image/")) {
            return false;
        }
        return medium == null || medium.isEmpty() || "image".equalsIgnoreCase(medium);
    }

    /**
     * Reads the text of the current element, nested markup included, and leaves the parser on its
     * end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString().trim();
    }

    /**
     * @return the first image address in an HTML text, or null
     */
    private static String findImageInHtml(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        if (matcher.find()) {
            return emptyToNull(matcher.group(1).replace("&amp;", "&").trim());
        }
        return null;
    }

    private static String emptyToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    /**
     * The parts of an item while it is read.
     */
    private static class ItemParts {
        String title;
        String link;
        String guidLink;
        String description;
        String content;
        String image;
        String thumbnail;

        RssItem toRssItem() {
            String imageUrl = image;
            if (imageUrl == null) {
                imageUrl = thumbnail;
            }
            if (imageUrl == null) {
                imageUrl = findImageInHtml(description);
            }
            if (imageUrl == null) {
                imageUrl = findImageInHtml(content);
            }
            String itemLink = emptyToNull(link) != null ? link : guidLink;
            return new RssItem(title, description, itemLink, imageUrl);
        }
    }
}

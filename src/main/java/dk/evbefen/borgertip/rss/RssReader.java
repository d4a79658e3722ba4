/*
 * A single pass over the feed fills the item list inside the constructor, using the app's shared
 * OkHttp client and a pull parser; getItems only hands that list out. A reply with a status that
 * is not successful becomes an IOException, and malformed XML propagates as
 * XmlPullParserException, so the caller gets either every item or an exception.
 */
package dk.evbefen.borgertip.rss;

import android.util.Xml;

import dk.evbefen.borgertip.GlobalState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches an RSS 2.0 feed and reads its items (title, description, link and the enclosure's image
 * address). The constructor does the network call, so it must run off the main thread.
 */
public class RssReader {

    private final ArrayList<RssItem> mItems = new ArrayList<>();

    public RssReader(String url) throws IOException, XmlPullParserException {
        Request request = new Request.Builder().url(url).build();
        // The try-with-resources closes the response and its body stream when parsing ends or
        // fails.
        try (Response response = GlobalState.getInstance().buildOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Feed " + url + " answered " + response.code());
            }
            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding the parser works out the charset from the XML declaration of
            // the feed.
            parser.setInput(response.body().byteStream(), null);
            String title = null, description = null, link = null, image = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    // The parts are cleared at each item start so no value leaks from one item
                    // into the next; tags outside an item, such as the channel's own title, are
                    // skipped because inItem is false.
                    title = description = link = image = null;
                } else if (event == XmlPullParser.START_TAG && inItem) {
                    if ("title".equals(name)) {
                        title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if ("link".equals(name)) {
                        link = parser.nextText().trim();
                    } else if ("enclosure".equals(name)) {
                        // Only the enclosure's url attribute is read; when it is missing, image
                        // stays null.
                        image = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // The item is stored at its closing tag with null for any part it lacked,
                    // which RssItem turns into "".
                    mItems.add(new RssItem(title, description, link, image));
                }
            }
        }
    }

    /**
     * @return the feed's items in the feed's order
     */
    public List<RssItem> getItems() {
        return mItems;
    }
}

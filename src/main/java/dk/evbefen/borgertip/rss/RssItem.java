package dk.evbefen.borgertip.rss;

/**
 * One item of an RSS feed. Missing parts are "" rather than null.
 */
public class RssItem {

    private final String mTitle;
    private final String mDescription;
    private final String mLink;
    private final String mImageUrl;

    public RssItem(String title, String description, String link, String imageUrl) {
        mTitle = title == null ? "" : title;
        mDescription = description == null ? "" : description;
        mLink = link == null ? "" : link;
        mImageUrl = imageUrl == null ? "" : imageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the item's description as the feed gives it (it may hold HTML)
     */
    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * @return the item's picture: its enclosure, media:content or media:thumbnail, else the first
     * image in its description; "" if none
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}

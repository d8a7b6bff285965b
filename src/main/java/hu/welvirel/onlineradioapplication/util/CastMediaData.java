package hu.welvirel.onlineradioapplication.util;

/**
 * What to play on a cast device: the stream address and its display texts and art.
 */
public class CastMediaData {

    private final String url;

    private final String title;

    private final String subTitle;

    private final String artUrl;

    public CastMediaData(String url, String title, String subTitle, String artUrl) {
        this.url = url;
        this.title = title;
        this.subTitle = subTitle;
        this.artUrl = artUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getArtUrl() {
        return artUrl;
    }
}
